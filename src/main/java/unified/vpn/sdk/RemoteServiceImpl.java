/*
 * Connects the RemoteService calls to a RemoteServiceSource that binds AFVpnService. It turns the
 * binder into IVpnControlService through the AIDL Stub. The callbacks set by configure are read at
 * each connect or disconnect event. So configure may be called before or after bind, and events
 * that come before it do nothing.
 */
package unified.vpn.sdk;

import android.app.Service;
import android.content.Context;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bolts.Task;

class RemoteServiceImpl implements RemoteService {

    @Nullable
    private Consumer<IVpnControlService> onConnectAction;
    @Nullable
    private Consumer<IVpnControlService> onDisConnectAction;
    /**
     * Built at construction time with method references to this object, so every connect and
     * disconnect from the source is routed to the callbacks stored by configure.
     */
    @NonNull
    private final RemoteServiceSource<IVpnControlService> remoteServiceSource = RemoteServiceSource
            .newBuilder(new RemoteServiceSource.RemoteServiceMapper<IVpnControlService>() {
                @Override
                public Class<? extends Service> getService() {
                    return AFVpnService.class;
                }

                @Override
                public IVpnControlService map(@NonNull IBinder service) {
                    return IVpnControlService.Stub.asInterface(service);
                }
            })
            .actionOnConnect(this::onConnectedToService)
            .actionOnDisconnect(this::onServiceDisconnected)
            .build();

    @NonNull
    @Override
    public Task<IVpnControlService> bind(@NonNull Context context, @NonNull android.os.Bundle options) {
        return remoteServiceSource.bind(context, options);
    }

    @Override
    public void configure(@NonNull Consumer<IVpnControlService> onConnect,
                          @NonNull Consumer<IVpnControlService> onDisconnect) {
        // Plain fields with no synchronization; later events use whichever pair was stored last.
        onConnectAction = onConnect;
        onDisConnectAction = onDisconnect;
    }

    @Override
    public void doIfServiceAvailable(@NonNull Consumer<IVpnControlService> action) {
        remoteServiceSource.doIfServiceAvailable(action);
    }

    @NonNull
    @Override
    public <K> K getIfServiceAvailable(@NonNull K defaultValue, @NonNull Function<IVpnControlService, K> mapper) {
        return remoteServiceSource.getIfServiceAvailable(defaultValue, mapper);
    }

    /**
     * The field is copied to a local once, so a configure call in between cannot swap the callback
     * after the null check.
     */
    private void onConnectedToService(@NonNull IVpnControlService service) throws Exception {
        Consumer<IVpnControlService> action = this.onConnectAction;
        if (action != null) {
            action.accept(service);
        }
    }

    private void onServiceDisconnected(@NonNull IVpnControlService service) throws Exception {
        Consumer<IVpnControlService> action = this.onDisConnectAction;
        if (action != null) {
            action.accept(service);
        }
    }
}
