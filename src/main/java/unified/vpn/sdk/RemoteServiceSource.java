/*
 * Turns Android service binding into a Bolts Task that holds the mapped service interface. bind
 * starts one binding and creates a shared completion source. The connection callbacks fill that
 * source on connect and cancel and clear it on disconnect. doIfServiceAvailable and
 * getIfServiceAvailable act only when the current task already holds a result; otherwise they do
 * nothing or return the default.
 */
package unified.vpn.sdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.Task;
import bolts.TaskCompletionSource;

class RemoteServiceSource<T> {
    @NonNull
    private final Logger logger = Logger.create("RemoteServiceSource");
    @NonNull
    private final Consumer<T> actionOnDisconnect;
    @NonNull
    private final Consumer<T> actionOnConnect;
    @NonNull
    private final RemoteServiceMapper<T> mapper;
    /**
     * Null means no binding is active; otherwise it is pending or holds the connected service.
     */
    @Nullable
    private TaskCompletionSource<T> serviceSource;
    /**
     * Callbacks compare against this reference so that events from a connection that is no longer
     * current are ignored.
     */
    @Nullable
    private HydraServiceConnection serviceConnection;

    @NonNull
    public static <T> Builder<T> newBuilder(@NonNull RemoteServiceMapper<T> mapper) {
        return new Builder<>(mapper);
    }

    /**
     * Synchronized so that two calls at the same time start only one binding; while a source
     * exists, later calls return its same task.
     */
    @NonNull
    public synchronized Task<T> bind(@NonNull Context context,
                                                @NonNull android.os.Bundle options) {
        if (serviceSource == null) {
            serviceSource = new TaskCompletionSource<>();
            serviceConnection = new HydraServiceConnection();
            Intent intent = new Intent(context, mapper.getService());
            intent.putExtras(options);
            // If bindService returns false, the returned task is already faulted and the field is
            // cleared so that the next bind tries again.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                serviceSource.trySetError(new ServiceBindFailedException());
                TaskCompletionSource<T> oldServiceSource = this.serviceSource;
                this.serviceSource = null;
                return oldServiceSource.getTask();
            }
        }
        return serviceSource.getTask();
    }

    public void doIfServiceAvailable(@NonNull Consumer<T> action) {
        final TaskCompletionSource<T> taskCompletionSource = serviceSource;
        if (taskCompletionSource == null) {
            return;
        }
        // getResult is null while the task is pending, faulted or cancelled, so the action is
        // skipped in those states.
        final T service = taskCompletionSource.getTask().getResult();
        if (service != null) {
            try {
                action.accept(service);
            } catch (Exception e) {
                // Exceptions from the action are logged and not rethrown, so connection callbacks
                // that go through here cannot throw.
                logger.error(e, "doIfServiceAvailable");
            }
        }
    }

    @NonNull
    public <K> K getIfServiceAvailable(@NonNull K defaultValue, @NonNull Function<T, K> mapper) {
        final TaskCompletionSource<T> taskCompletionSource = serviceSource;
        if (taskCompletionSource == null) {
            return defaultValue;
        }
        // The same rules as doIfServiceAvailable apply, but each case without a usable service
        // returns defaultValue.
        final T service = taskCompletionSource.getTask().getResult();
        if (service != null) {
            try {
                return mapper.apply(service);
            } catch (Exception e) {
                logger.error(e, "getIfServiceAvailable");
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private RemoteServiceSource(@NonNull Builder<T> builder) {
        actionOnDisconnect = builder.actionOnDisconnect;
        actionOnConnect = builder.actionOnConnect;
        mapper = builder.mapper;
    }

    public class HydraServiceConnection implements ServiceConnection {

        private HydraServiceConnection() {
        }

        @Override
        public void onServiceConnected(@NonNull ComponentName name, @NonNull IBinder service) {
            if (serviceConnection == this
                    && serviceSource != null) {
                T mappedService = mapper.map(service);

                // trySetResult fails when this source already finished, for example on a second
                // connect event; a new completed source is then put in its place, while tasks
                // handed out earlier keep the old value.
                if (!serviceSource.trySetResult(mappedService)) {
                    serviceSource = new TaskCompletionSource<>();
                    serviceSource.setResult(mappedService);
                }
                // The connect action runs through doIfServiceAvailable, so it sees the service
                // just stored and its exceptions are only logged.
                doIfServiceAvailable(actionOnConnect);
            }
        }

        @Override
        public void onServiceDisconnected(@NonNull ComponentName componentName) {
            if (serviceConnection == this
                    && serviceSource != null) {
                // The disconnect action must run before the field is cleared, because once it is
                // null doIfServiceAvailable returns at once.
                doIfServiceAvailable(actionOnDisconnect);
                // Has no effect on a task that already holds the service; clearing the field is
                // what makes later lookups find nothing and makes the next bind start over.
                serviceSource.trySetCancelled();
                serviceSource = null;
            }
        }
    }

    public interface RemoteServiceMapper<T> {
        Class<? extends Service> getService();

        T map(@NonNull IBinder binder);
    }

    /**
     * Both actions default to the empty consumer, so a source built without them just skips those
     * events.
     */
    public static final class Builder<T> {
        @NonNull
        private Consumer<T> actionOnDisconnect;
        @NonNull
        private Consumer<T> actionOnConnect;
        @NonNull
        private final RemoteServiceMapper<T> mapper;

        private Builder(@NonNull RemoteServiceMapper<T> mapper) {
            actionOnDisconnect = EmptyConsumer.getEmptyConsumer();
            actionOnConnect = EmptyConsumer.getEmptyConsumer();
            this.mapper = mapper;
        }

        @NonNull
        public Builder<T> actionOnConnect(@NonNull Consumer<T> action) {
            this.actionOnConnect = action;
            return this;
        }

        @NonNull
        public Builder<T> actionOnDisconnect(@NonNull Consumer<T> action) {
            this.actionOnDisconnect = action;
            return this;
        }

        @NonNull
        public RemoteServiceSource<T> build() {
            return new RemoteServiceSource<>(this);

        }
    }

}
