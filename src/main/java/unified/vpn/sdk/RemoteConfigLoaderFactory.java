/*
 * Dependency factory that builds a RemoteConfigLoader for the client passed in the args map, or
 * returns null when no client is given. It pulls the access token repository, carrier backend and
 * remote config access from DepsLocator. It wires them into an inline RemoteConfigSource and a
 * RemoteConfigRepository, and shares one Gson, key-value storage and event bus across every loader
 * it creates.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import bolts.Task;

import java.util.Map;

class RemoteConfigLoaderFactory implements DepsLocator.DepsFactory<RemoteConfigLoader> {

    @NonNull
    private final Gson gson;

    @NonNull
    private final KeyValueStorage keyValueStorage;

    @NonNull
    private final EventBus eventBus;

    public RemoteConfigLoaderFactory(@NonNull Gson gson, @NonNull KeyValueStorage keyValueStorage, @NonNull EventBus eventBus) {
        this.gson = gson;
        this.keyValueStorage = keyValueStorage;
        this.eventBus = eventBus;
    }

    @Nullable
    @Override
    public RemoteConfigLoader create(@Nullable Map<String, Object> args) {
        // Without args there is no client to configure, so no loader is built.
        if (args == null) {
            return null;
        }
        // A missing or null "client" entry also yields no loader.
        ClientInfo clientInfo = (ClientInfo) args.get("client");
        if (clientInfo == null) {
            return null;
        }
        // The same args are forwarded to the locator for the token repository and backend, while
        // RemoteConfigAccess is provided without args.
        final AccessTokenRepository accessTokenRepository = DepsLocator.instance()
                .provide(AccessTokenRepository.class, args);
        final CarrierBackend carrierBackend = DepsLocator.instance().provide(CarrierBackend.class, args);
        final RemoteConfigAccess remoteConfigAccess = DepsLocator.instance().provide(RemoteConfigAccess.class);
        return new RemoteConfigLoader(
                keyValueStorage,
                new RemoteConfigSource() {
                    @NonNull
                    @Override
                    public Task canLoad() {
                        // canLoad runs an AccessTokenCall on a Bolts background thread and returns
                        // that task.
                        return Task.callInBackground(new AccessTokenCall(accessTokenRepository, 0));
                    }

                    @NonNull
                    @Override
                    public Task load(@NonNull Bundle authData) {
                        // load hands the auth data straight to the carrier backend's remote config
                        // request.
                        return carrierBackend.remoteConfig(authData);
                    }
                },
                clientInfo.getCarrierId(),
                new RemoteConfigRepository(
                        gson,
                        remoteConfigAccess,
                        clientInfo.getCarrierId()
                ),
                eventBus
        );
    }
}
