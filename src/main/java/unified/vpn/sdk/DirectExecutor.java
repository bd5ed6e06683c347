package unified.vpn.sdk;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Runs each task at once on the calling thread.
 */
public class DirectExecutor implements Executor {
    @Override
    public void execute(@NonNull Runnable command) {
        // The task runs before execute returns, and anything it throws reaches the caller.
        command.run();
    }
}
