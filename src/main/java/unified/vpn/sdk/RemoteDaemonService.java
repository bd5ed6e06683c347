package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import bolts.Task;

/**
 * Init connection and send messages to daemons service
 */
public class RemoteDaemonService  {
    @NonNull
    private final DaemonsServiceSource daemonsServiceSource;

    public RemoteDaemonService(@NonNull Context context) {
        this.daemonsServiceSource = new DaemonsServiceSource(context);
    }

    @NonNull
    public Task<Boolean> bind() {
        // Maps a successful bind to TRUE; a failed bind keeps its error. The bound service itself
        // is not exposed.
        return daemonsServiceSource.bindService()
                .onSuccess(it -> Boolean.TRUE);

    }

    /**
     * Binds on each call before sending.
     */
    public void sendMessageToDaemon(int what, @NonNull Bundle bundle, @NonNull DaemonCallback callback) {
        daemonsServiceSource.bindService()
                .continueWith(it -> {
                    IDaemonsService service = it.getResult();
                    // If the bound result holds no service, the message is dropped silently and
                    // the callback is not invoked.
                    if (service == null) {
                        return null;
                    }
                    service.sendMessage(what, bundle, callback);
                    return null;
                });
    }
}
