/*
 * Starts and stops the VPN for one client through the delegate of RemoteVpnBolts, and clears that
 * client's stored credentials. start first saves the session config as the last start. It then
 * builds the start extras from the client and session with SwitcherParametersReader, and passes
 * location, reason, app policy and extras to the delegate. Each caller's callback is wrapped so
 * that its result runs on the callback executor.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * The VPN of one carrier's client: a start remembers the session as the last start, sends the
 * client and session to the VPN service in the start extras, and reports on the callback executor.
 */
class CarrierVpn {

    @NonNull
    private static final Logger LOGGER = Logger.create("CarrierVpn");

    @NonNull
    private final RemoteVpnBolts remoteVpn;
    @NonNull
    private final CredentialsRepository credentialsRepository;
    @NonNull
    private final ClientInfo client;
    @NonNull
    private final UnifiedSdkConfigSource configSource;
    @NonNull
    private final SwitcherParametersReader switcherParametersReader;
    @NonNull
    private final Executor callbackExecutor;

    CarrierVpn(@NonNull Context context,
               @NonNull RemoteVpnBolts remoteVpn,
               @NonNull CredentialsRepository credentialsRepository,
               @NonNull ClientInfo client,
               @NonNull UnifiedSdkConfigSource configSource,
               @NonNull EventBus bus,
               @NonNull SwitcherParametersReader switcherParametersReader,
               @NonNull Executor callbackExecutor) {
        this.remoteVpn = remoteVpn;
        this.credentialsRepository = credentialsRepository;
        this.client = client;
        this.configSource = configSource;
        this.switcherParametersReader = switcherParametersReader;
        this.callbackExecutor = callbackExecutor;
    }

    void start(@NonNull SessionConfig sessionConfig, @NonNull CompletableCallback callback) {
        LOGGER.debug("Start %s for %s", sessionConfig, client.getCarrierId());
        // continueWith runs the start once the save task has finished, whether the save succeeded
        // or failed, so a failed save never stops the connection from being attempted.
        configSource.saveLastStart(sessionConfig).continueWith(task -> {
            Bundle extra = switcherParametersReader.startExtras(client, sessionConfig);
            remoteVpn.delegate.start(
                    sessionConfig.getLocation(),
                    sessionConfig.getReason(),
                    sessionConfig.getAppPolicy(),
                    extra,
                    onCallbackExecutor(callback)
            );
            return null;
        });
    }

    /**
     * Stop leaves the saved last start and the stored credentials as they are.
     */
    void stop(@NonNull String reason, @NonNull CompletableCallback callback) {
        LOGGER.debug("Stop with reason %s", reason);
        remoteVpn.delegate.stop(reason, onCallbackExecutor(callback));
    }

    /**
     * Drops the server credentials kept for this carrier.
     */
    void clear() {
        credentialsRepository.reset();
    }

    /**
     * Wraps the callback so that complete and error are re-posted to callbackExecutor instead of
     * running on the thread that reported the result; the wrapper adds no other behaviour.
     */
    @NonNull
    private CompletableCallback onCallbackExecutor(@NonNull CompletableCallback callback) {
        return new CompletableCallback() {
            @Override
            public void complete() {
                callbackExecutor.execute(callback::complete);
            }

            @Override
            public void error(@NonNull VpnException e) {
                callbackExecutor.execute(() -> callback.error(e));
            }
        };
    }
}
