/*
 * Builds the SDK's shared object graph once and registers it with DepsLocator, so later code
 * obtains these objects by type instead of constructing them. configure reads DepsData from
 * resources and resolves the key-value storage first, because remote config, report URL prefs, the
 * CNL repositories, device IDs and the credential factories all take it. It then registers
 * singletons and on-demand factories, creating each object before the ones that consume it.
 * Pluggable pieces (the HTTP configurer, the URL rotator factory, the key-value storage and the
 * notification delegate) are inflated from class specs in DepsData through safeInflate and paired
 * with built-in defaults.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import bolts.Task;
import inflate.Inflator;
import inflate.DelegateConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds only static members; the public no-argument constructor keeps no state.
 */
class UnifiedSdkDeps {

    public UnifiedSdkDeps() {
    }

    @NonNull
    private static RemoteVpn buildRemoteVpn(@NonNull Context context) {
        return new RemoteVpn.Builder(context)
                .runCallbacksOn(RemoteVpn.Builder.CallbackMode.BACKGROUND)
                .withListener(new RemoteVpnListenerImpl())
                .build();
    }

    /**
     * Must run before anything asks DepsLocator for these types, such as the UnifiedSdkGlobal
     * constructor. Objects are created before the ones that take them, and the ConnectionObserver
     * lookup near the end only works because that type is registered earlier in this method.
     */
    public static void configure(@NonNull Context context) {
        ResourceReader resourceReader = new ResourceReader(context);
        // The same Gson instance reads the deps file and is registered for the rest of the SDK, so
        // JSON handling matches on both sides.
        Gson gson = SwitchableCredentialsSource.getGson();
        ExternalDepsProvider depsProvider = new ExternalDepsProvider(resourceReader, gson);
        DepsData data = depsProvider.read();

        // Resolved before any registration because many objects below take the storage; it may be
        // an external implementation named in DepsData rather than KeyValueStorageImpl.
        KeyValueStorage keyValueStorage = getKeyValueStorage(context, data);


        DepsLocator.instance().registerSingleton(
                CarrierDepsHolder.class, new CarrierDepsHolder()
        );

        DepsLocator.instance().registerSingleton(
                DepsData.class, data
        );
        DepsLocator.instance().registerSingleton(
                ServerIpsRotator.class, new RoundRobinIpsRotator()
        );

        // Null when DepsData names no configurer or its class cannot be built;
        // HttpClientConfigurer.EMPTY is passed alongside as the fallback.
        HttpClientConfigurer okHttpConfigurer = safeInflate(data.getOkHttpConfigurer());
        DepsLocator.instance().registerSingletonOr(
                HttpClientConfigurer.class,
                okHttpConfigurer,
                HttpClientConfigurer.EMPTY
        );
        RemoteConfigAccess remoteConfigAccess = new RemoteConfigAccess(keyValueStorage);
        DepsLocator.instance().registerSingleton(RemoteConfigAccess.class,
                remoteConfigAccess);

        DepsLocator.instance().registerSingleton(
                Gson.class, gson
        );

        EventBus eventBus = new EventBus(context);
        DepsLocator.instance().registerSingleton(EventBus.class, eventBus);

        // Created here but registered further down, after the URL rotator factory that takes it;
        // it gets its own single-thread executor.
        UnifiedSdkConfigSource configSource = new UnifiedSdkConfigSource(
                Executors.newSingleThreadExecutor(),
                resourceReader
        );
        ReportUrlPrefs reportUrlPrefs = new ReportUrlPrefs(keyValueStorage);
        DepsLocator.instance().registerSingleton(ReportUrlPrefs.class, reportUrlPrefs);

        // An externally named rotator factory is offered first; the DefaultUrlRotatorFactory
        // fallback is built from the report prefs, Gson, remote config, resources and config
        // source created above.
        DepsLocator
                .instance()
                .registerSingletonOr(
                        UrlRotatorFactory.class,
                        safeInflate(data.getRotatorFactoryClassSpec()),
                        new DefaultUrlRotatorFactory(
                                reportUrlPrefs, gson, remoteConfigAccess, resourceReader,
                                configSource
                        )
                );
        DepsLocator.instance().registerSingleton(
                RetryService.class,
                new RetryService()
        );
        RemoteVpnBolts remoteVpn = new RemoteVpnBolts(buildRemoteVpn(context));

        DepsLocator.instance().registerSingleton(
                RemoteVpnBolts.class, remoteVpn
        );
        DepsLocator.instance().registerSingleton(
                UnifiedSdkConfigSource.class, configSource
        );
        DepsLocator.instance().registerSingleton(
                ResourceReader.class, resourceReader
        );
        DepsLocator.instance().registerSingleton(
                ReconnectTransportConfigReader.class,
                new ReconnectTransportConfigReader(resourceReader)
        );

        // Kept in a local because NetworkTypeSourceFactory below takes the same factory.
        ConnectionObserverFactory connectionObserverFactory = ConnectionObserverFactory.DEFAULT;
        ConnectionObserver connectionObserver = connectionObserverFactory
                .create(context, Executors.newSingleThreadScheduledExecutor());

        DepsLocator.instance().registerSingleton(
                ConnectionObserver.class, connectionObserver
        );
        // The local repository is added before the remote one, and CombinedCnlRepository receives
        // them in that order.
        List<CnlRepository> cnlRepositories = new ArrayList<>();
        cnlRepositories.add(new CnlLocalRepository(gson, keyValueStorage));
        cnlRepositories.add(new CnlRemoteRepository(resourceReader, keyValueStorage));
        CombinedCnlRepository cnlRepository = new CombinedCnlRepository(cnlRepositories);

        BaseNetworkStatusProvider networkStatusProvider = BaseNetworkStatusProvider
                .create(context, eventBus, connectionObserver);

        CnlConfigService cnlConfigService = new CnlConfigService(
                networkStatusProvider,
                cnlRepository
        );

        DepsLocator.instance().registerSingleton(
                CnlConfigService.class, cnlConfigService
        );
        DepsLocator.instance().registerSingleton(
                BaseNetworkStatusProvider.class, networkStatusProvider
        );
        SwitcherParametersReader switcherParametersReader = new SwitcherParametersReader(gson);
        DepsLocator.instance().registerSingleton(
                SwitcherParametersReader.class,
                switcherParametersReader
        );
        DepsLocator.instance().registerSingleton(
                TransportFallbackHandler.class,
                new TransportFallbackHandler(switcherParametersReader)
        );

        DepsLocator.instance().registerSingleton(
                CaptivePortalReconnectionHandler.class,
                new CaptivePortalReconnectionHandler(
                        3
                )
        );

        DepsLocator.instance().registerSingleton(
                SdkConfigRotatorExceptionHandler.class,
                new SdkConfigRotatorExceptionHandler(
                        3
                )
        );

        NetworkTypeSourceFactory networkTypeSourceFactory = new NetworkTypeSourceFactory(
                context, new ManagerProvider(context), connectionObserverFactory);

        DepsLocator.instance().registerSingleton(
                NetworkTypeSourceFactory.class,
                networkTypeSourceFactory
        );

        DeviceIdStorage idStorage = new DeviceIdStorage(keyValueStorage);
        DeviceIDProvider idProvider = new DeviceIDProvider(context, idStorage);
        SwitchableSourceFactory switchableSourceFactory = new SwitchableSourceFactory(context, networkTypeSourceFactory);
        DepsLocator.instance().registerSingleton(
                SwitchableSourceFactory.class,
                switchableSourceFactory
        );
        DepsLocator.instance().registerSingleton(
                DeviceIDProvider.class,
                idProvider
        );

        CredsSourcePicker credsSourcePicker = new CredsSourcePicker(configSource, switchableSourceFactory);
        DepsLocator.instance().registerSingleton(
                CredsSourcePicker.class,
                credsSourcePicker
        );

        // Registered as a factory rather than a singleton, like SdkNetworkLayer and the
        // repositories and APIs at the end, so the locator builds instances from the captured
        // dependencies when asked.
        DepsLocator.instance().registerFactory(
                RemoteConfigLoader.class,
                new RemoteConfigLoaderFactory(
                        gson,
                        keyValueStorage,
                        eventBus
                )
        );
        RemoteDaemonService remoteDaemonService = new RemoteDaemonService(context);
        UcrTrackerFactory ucrTrackerFactory = new UcrTrackerFactory(remoteDaemonService);

        DepsLocator.instance().registerSingleton(RemoteDaemonService.class, remoteDaemonService);
        DepsLocator.instance().registerSingleton(UcrTrackerFactory.class, ucrTrackerFactory);
        DepsLocator.instance().registerFactory(SdkNetworkLayer.class,
                new SdkNetworkLayerFactory(context));

        // Reads back the observer registered above through the locator.
        ConnectionObserver co = DepsLocator.instance().provide(ConnectionObserver.class);
        CnlSwitchHandler cnlSwitchHandler = new CnlSwitchHandler(
                cnlConfigService,
                co,
                eventBus,
                configSource,
                Executors.newSingleThreadExecutor()
        );

        DepsLocator.instance().registerSingleton(
                CnlSwitchHandler.class, cnlSwitchHandler
        );

        // The external delegate may be null. The default is also registered under its own type, so
        // UnifiedSdkGlobal can reach it even when an external delegate is chosen for
        // NotificationDelegate.
        NotificationDelegate notificationDelegate = safeInflate(data.getNotificationDelegate());
        DefaultNotificationDelegate defaultNotificationDelegate = new DefaultNotificationDelegate(
                cnlSwitchHandler
        );

        DepsLocator.instance().registerSingleton(
                DefaultNotificationDelegate.class,
                defaultNotificationDelegate
        );

        DepsLocator
                .instance()
                .registerSingletonOr(
                        NotificationDelegate.class,
                        notificationDelegate,
                        defaultNotificationDelegate
                );

        DepsLocator.instance().registerSingleton(
                Tracker.class,
                Tracker.Companion.getINSTANCE()
        );

        DepsLocator.instance().registerSingleton(
                PartnerCelpher.class,
                new PartnerCelpher(context)
        );
        DepsLocator.instance().registerFactory(
                AccessTokenRepository.class, new AccessTokenRepositoryFactory(keyValueStorage)
        );
        DepsLocator.instance().registerFactory(
                CredentialsRepository.class, new CredentialsRepositoryFactory(keyValueStorage)
        );
        DepsLocator.instance().registerFactory(
                SdkApi.class, new SdkApiFactory(context)
        );
        DepsLocator.instance().registerFactory(
                CarrierBackend.class, new CarrierBackendFactory()
        );

        // The pair's first element, cast to String, goes to PartnerApiFactory together with a
        // fixed SDK version string.
        Pair version = AndroidExtensions.getAppVersion(context);
        DepsLocator.instance().registerFactory(
                PartnerApi.class,
                new PartnerApiFactory(context, (String) version.first, "5.0.8")
        );
    }

    @NonNull
    public static Executor executor(@NonNull UnifiedSdkConfig.CallbackMode mode) {
        switch (mode) {
            case BACKGROUND:
                return Task.BACKGROUND_EXECUTOR;
            case BINDER:
                return new DirectExecutor();
            default:
                return Task.UI_THREAD_EXECUTOR;
        }
    }

    @NonNull
    private static KeyValueStorage getKeyValueStorage(@NonNull Context context, @NonNull DepsData data) {
        KeyValueStorageImpl keyValueStorage = new KeyValueStorageImpl(context);
        return DepsLocator.instance().registerSingletonOr(
                KeyValueStorage.class,
                safeInflate(data.getKeyValueStorageClassSpec()),
                keyValueStorage
        );
    }

    @Nullable
    public static <T> T safeInflate(@Nullable DelegateConfig<T> config) {
        if (config == null) {
            return null;
        }
        try {
            return Inflator.INSTANCE.inflate(config);
        } catch (Throwable t) {
            return null;
        }
    }

    @Nullable
    public static <T> T safeInflateWithContextOptional(@NonNull Context context, @Nullable DelegateConfig<T> config) {
        if (config == null) {
            return null;
        }
        try {
            Class<?> cls = Class.forName(config.getClassName());
            return (T) cls.getConstructor(Context.class).newInstance(context);
        } catch (Throwable ignored) { }
        try {
            return Inflator.INSTANCE.inflate(config);
        } catch (Throwable t) {
            return null;
        }
    }
}
