/*
 * Gives the app process a handle on the VPN service behind IVpnControlService. Each start, stop
 * and query first goes through service(), which asks the binding helper to bind and then waits on
 * the ready source. onConnected completes that source only after the three remote listeners are
 * registered, and onDisconnected swaps in a fresh one, so calls made while unbound wait for the
 * next connection. Queries answer on the Bolts background executor. Start and stop outcomes and
 * all listener events are posted to the callback executor chosen by the Builder, which is the main
 * thread by default.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Client of the VPN service (AFVpnService) over IVpnControlService. Binds on first use; on each
 * connection registers its state, traffic and VPN-call listeners with the service and hands what
 * they receive to the listeners added here, on the callback executor.
 */
public class RemoteVpn {

    @NonNull
    private static final Logger LOGGER = Logger.create("RemoteVpn");

    @NonNull
    private final Context context;
    /**
     * In UI mode this is the main-thread executor; in BACKGROUND mode it is one dedicated thread,
     * so events still arrive one at a time in the order they were posted.
     */
    @NonNull
    private final Executor callbackExecutor;
    @NonNull
    private final Listener listener;
    /**
     * Owns the binding. The constructor hands it onConnected and onDisconnected, and service()
     * asks it to bind when a call needs the service.
     */
    @NonNull
    private final RemoteService remoteService = new RemoteServiceImpl();
    /**
     * Copy-on-write lists let listeners be added from any thread while the callback executor is
     * iterating over them; a listener added twice is called twice.
     */
    @NonNull
    private final List<VpnStateListener> vpnListeners = new CopyOnWriteArrayList<>();
    @NonNull
    private final List<VpnCallback> vpnCallbacks = new CopyOnWriteArrayList<>();
    @NonNull
    private final List<TrafficListener> trafficListeners = new CopyOnWriteArrayList<>();
    /**
     * Completes with the service once the listeners are registered on the current connection.
     */
    @NonNull
    private TaskCompletionSource<IVpnControlService> ready = new TaskCompletionSource<>();

    /**
     * The service calls this on a binder thread. Each event is re-posted to the callback executor,
     * so listeners never run on the binder thread.
     */
    @NonNull
    private final IRemoteVpnStateListener.Stub remoteStateListener = new IRemoteVpnStateListener.Stub() {
        @Override
        public void vpnStateChanged(VpnState vpnState) {
            callbackExecutor.execute(() -> notifyState(vpnState));
        }

        @Override
        public void vpnError(ExceptionContainer exceptionContainer) {
            // The exception is unpacked here, on the binder thread, before the hand-off.
            VpnException e = exceptionContainer.getException();
            callbackExecutor.execute(() -> {
                for (VpnStateListener l : vpnListeners) {
                    l.vpnError(e);
                }
            });
        }
    };

    @NonNull
    private final IRemoteTrafficListener.Stub remoteTrafficListener = new IRemoteTrafficListener.Stub() {
        @Override
        public void onTrafficUpdate(long bytesTx, long bytesRx) {
            callbackExecutor.execute(() -> {
                for (TrafficListener l : trafficListeners) {
                    l.onTrafficUpdate(bytesTx, bytesRx);
                }
            });
        }
    };

    @NonNull
    private final IRemoteVpnDataCallback.Stub remoteVpnCallback = new IRemoteVpnDataCallback.Stub() {
        @Override
        @SuppressWarnings({"unchecked", "deprecation"})
        public void onVpnCall(Bundle args) {
            // Without the app's class loader, the Bundle cannot unmarshal Parcelable classes
            // defined in this package.
            args.setClassLoader(RemoteVpn.class.getClassLoader());
            Parcelable arg = args.getParcelable("arg");
            // A call without an "arg" entry is dropped and reaches no callback.
            if (arg == null) {
                return;
            }
            callbackExecutor.execute(() -> {
                for (VpnCallback callback : vpnCallbacks) {
                    callback.onVpnCall(arg);
                }
            });
        }
    };

    /**
     * Asks the service to let a socket bypass the VPN; false while the service is not bound.
     */
    @NonNull
    private final VpnRouter vpnRouter = new VpnRouter() {
        @Override
        public boolean bypassSocket(int socket) {
            try {
                // fromFd duplicates the raw descriptor, so the caller's socket stays open when the
                // service closes its copy.
                return bypass(ParcelFileDescriptor.fromFd(socket));
            } catch (Exception e) {
                // Failing to make the copy or to reach the service ends in false rather than an
                // exception to the caller.
                LOGGER.error(e, "bypassSocket");
                return false;
            }
        }

        @Override
        public boolean bypassSocket(@NonNull ParcelFileDescriptor fileDescriptor) {
            try {
                // dup() gives the service its own descriptor, and the caller keeps the original.
                return bypass(fileDescriptor.dup());
            } catch (Exception e) {
                LOGGER.error(e, "bypassSocket");
                return false;
            }
        }

        private boolean bypass(@NonNull ParcelFileDescriptor copy) {
            // The service closes the descriptor it gets, so it is handed a copy.
            return remoteService.getIfServiceAvailable(false, service -> service.bypassSocket(copy));
        }
    };

    private RemoteVpn(@NonNull Builder builder) {
        this.context = builder.context;
        this.listener = builder.listener;
        this.callbackExecutor = builder.callbackMode == Builder.CallbackMode.UI
                ? Task.UI_THREAD_EXECUTOR
                : Executors.newSingleThreadExecutor();
        // This only registers the callbacks; nothing binds until the first start, stop or query
        // calls service().
        remoteService.configure(this::onConnected, this::onDisconnected);
    }

    public void addVpnListener(@NonNull VpnStateListener vpnStateListener) {
        vpnListeners.add(vpnStateListener);
    }

    public void addVpnCallback(@NonNull VpnCallback vpnCallback) {
        vpnCallbacks.add(vpnCallback);
    }

    public void addTrafficListener(@NonNull TrafficListener trafficListener) {
        trafficListeners.add(trafficListener);
    }

    @NonNull
    public VpnRouter getVpnRouter() {
        return vpnRouter;
    }

    public void start(@NonNull String virtualLocation,
                      @NonNull @TrackingConstants.GprReason String reason,
                      @NonNull AppPolicy appPolicy,
                      @NonNull Bundle extra,
                      @NonNull CompletableCallback callback) {
        perform(callback, (service, remote) -> service.start(virtualLocation, reason, appPolicy, extra, remote));
    }

    public void stop(@NonNull @TrackingConstants.GprReason String reason, @NonNull CompletableCallback callback) {
        perform(callback, (service, remote) -> service.stop(reason, remote));
    }

    public void getState(@NonNull Callback<VpnState> callback) {
        query(callback, IVpnControlService::getState);
    }

    public void getTrafficStats(@NonNull Callback<TrafficStats> callback) {
        query(callback, IVpnControlService::getTrafficStats);
    }

    public void getConnectionStatus(@NonNull Callback<ConnectionStatus> callback) {
        query(callback, IVpnControlService::getConnectionStatus);
    }

    /**
     * Gives null before the first start.
     */
    public void getLastCredentials(@NonNull Callback<VpnServiceCredentials> callback) {
        query(callback, IVpnControlService::getLastStartCredentials);
    }

    public void transportBundleOperation(int operation, @NonNull Bundle params, @NonNull Callback<Bundle> callback) {
        query(callback, service -> service.callBundleOperation(operation, params));
    }

    /**
     * Synchronized with the ready swaps in onConnected and onDisconnected, so the returned task
     * belongs to whichever source is current. Binding is requested on every call. Only a bind that
     * has already failed is reported at once; otherwise the caller waits until a connection has
     * registered the listeners.
     */
    @NonNull
    private synchronized Task<IVpnControlService> service() {
        @SuppressWarnings("unchecked")
        Task<IVpnControlService> bind = remoteService.bind(context, new Bundle());
        if (bind.isFaulted()) {
            return Task.forError(bind.getError());
        }
        return ready.getTask();
    }

    /**
     * Answers on a background thread, not on the ordered listener thread, so a caller that waits
     * for one answer inside another cannot block it.
     */
    private <T> void query(@NonNull Callback<T> callback, @NonNull Function<IVpnControlService, T> call) {
        // A bind failure, a RemoteException or any other exception from the call reaches failure
        // as a VpnException. success is called outside the try, so an exception thrown by the
        // callback itself does not turn into a failure call.
        service().continueWith(task -> {
            if (task.isFaulted()) {
                callback.failure(VpnException.cast(task.getError()));
                return null;
            }
            T result;
            try {
                result = call.apply(task.getResult());
            } catch (Exception e) {
                callback.failure(VpnException.cast(e));
                return null;
            }
            callback.success(result);
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * The service reports the outcome through the remote stub. Errors that stop the call from
     * being made at all, such as a failed bind or a RemoteException, are posted to the same
     * callback executor, so whichever of complete or error runs, it runs there.
     */
    private void perform(@NonNull CompletableCallback callback, @NonNull RemoteCall call) {
        IRemoteCompletableCallback remote = new IRemoteCompletableCallback.Stub() {
            @Override
            public void onComplete() {
                callbackExecutor.execute(callback::complete);
            }

            @Override
            public void onError(ExceptionContainer exceptionContainer) {
                VpnException e = exceptionContainer.getException();
                callbackExecutor.execute(() -> callback.error(e));
            }
        };
        service().continueWith(task -> {
            if (task.isFaulted()) {
                callbackExecutor.execute(() -> callback.error(VpnException.cast(task.getError())));
                return null;
            }
            try {
                call.call(task.getResult(), remote);
            } catch (Exception e) {
                callbackExecutor.execute(() -> callback.error(VpnException.cast(e)));
            }
            return null;
        }, Task.BACKGROUND_EXECUTOR);
    }

    /**
     * Listeners are registered before ready completes, so a start from a waiting caller cannot
     * produce state events that no one receives. A RemoteException from any registration leaves
     * ready untouched and skips the Listener notice.
     */
    private void onConnected(@NonNull IVpnControlService service) throws RemoteException {
        service.listenVpnState(remoteStateListener);
        service.listenTraffic(remoteTrafficListener);
        service.listenVpnCallback(remoteVpnCallback);
        synchronized (this) {
            // trySetResult fails when ready already holds an earlier service, as when a new
            // connection arrives with no disconnect in between. A new, completed source then makes
            // later calls use the new service.
            if (!ready.trySetResult(service)) {
                ready = new TaskCompletionSource<>();
                ready.setResult(service);
            }
        }
        listener.onServiceConnected();
    }

    /**
     * The service is gone, and its VPN with it: listeners learn the VPN is idle.
     */
    private void onDisconnected(@NonNull IVpnControlService service) {
        synchronized (this) {
            // Calls made from now on wait for the next onConnected instead of getting the lost
            // service.
            ready = new TaskCompletionSource<>();
        }
        // IDLE is posted like any other state event, so it stays in order behind events already
        // queued. The Listener, by contrast, is called directly on the current thread.
        callbackExecutor.execute(() -> notifyState(VpnState.IDLE));
        listener.onServiceDisconnected();
    }

    private void notifyState(@NonNull VpnState vpnState) {
        for (VpnStateListener l : vpnListeners) {
            l.vpnStateChanged(vpnState);
        }
    }

    /**
     * One start or stop invocation; perform supplies the service and the completion stub.
     */
    private interface RemoteCall {
        void call(@NonNull IVpnControlService service, @NonNull IRemoteCompletableCallback callback) throws RemoteException;
    }

    /**
     * Told when the connection to the VPN service is made or lost.
     */
    public interface Listener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    /**
     * By default, callbacks run on the main thread and the Listener only logs.
     */
    public static class Builder {
        @NonNull
        private final Context context;
        @NonNull
        private CallbackMode callbackMode = CallbackMode.UI;
        @NonNull
        private Listener listener = new RemoteVpnListenerImpl();

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        public Builder runCallbacksOn(@NonNull CallbackMode callbackMode) {
            this.callbackMode = callbackMode;
            return this;
        }

        @NonNull
        public Builder withListener(@NonNull Listener listener) {
            this.listener = listener;
            return this;
        }

        @NonNull
        public RemoteVpn build() {
            return new RemoteVpn(this);
        }

        /**
         * Where listener callbacks run: the main thread, or one background thread in order.
         */
        public enum CallbackMode {
            UI,
            BACKGROUND
        }
    }
}
