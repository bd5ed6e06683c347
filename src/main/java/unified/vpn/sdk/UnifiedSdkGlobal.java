/*
 * Holds the process-wide SDK state that clients reach through getInstance, wiring the objects
 * registered by UnifiedSdkDeps.configure into VPN listeners, credentials, telemetry and logging.
 * The constructor pulls its dependencies from DepsLocator, so configure must have run first. It
 * builds SwitchableCredentialsSource and attaches composite listeners that pass RemoteVpn events
 * to the client lists on CALLBACK_EXECUTOR. Setup then splits by process: the VPN process gets the
 * notification service and internal reporting, and the main process gets connection probing. The
 * static update and setter methods forward client settings to UnifiedSdkConfigSource, some posting
 * events once the store finishes.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import bolts.Task;
import inflate.DelegateConfig;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class UnifiedSdkGlobal {

    @NonNull
    private static final Logger LOGGER = Logger.create("UnifiedSDK");

    @NonNull
    final UnifiedSdkConfigSource configSource;
    @NonNull
    final RemoteVpnBolts remoteVpn;
    @NonNull
    final EventBus eventBus;
    @NonNull
    final SwitchableCredentialsSource credentialsSource;
    /**
     * Static, so one callback mode applies across instances; it starts on the UI thread. All three
     * composite listeners are given this same object, so update(CallbackMode) changes the target
     * for all of them at once.
     */
    @NonNull
    static final ProxyExecutor CALLBACK_EXECUTOR = new ProxyExecutor(Task.UI_THREAD_EXECUTOR);

    /**
     * Client listener lists read by the composite listeners built in the constructor;
     * copy-on-write lists let those listeners iterate while clients add or remove entries from
     * other threads.
     */
    @NonNull
    final List<VpnStateListener> vpnStateListeners = new CopyOnWriteArrayList<>();
    @NonNull
    final List<VpnCallback> vpnCallbacks = new CopyOnWriteArrayList<>();
    @NonNull
    final List<TrafficListener> trafficCallbacks = new CopyOnWriteArrayList<>();
    private final Gson gson;
    @NonNull
    private final Context context;
    @NonNull
    private final UnifiedLogDelegate logDelegate;
    @NonNull
    private final SessionInfoUseCase sessionInfoUseCase;
    @NonNull
    Map<String, UnifiedSdkConcrete> sdkMap = new ConcurrentHashMap<>();

    /**
     * Every provide call here relies on UnifiedSdkDeps.configure having registered the type.
     * credentialsSource is registered with the locator and handed to CredentialsContentProvider
     * before the listeners attach.
     */
    public UnifiedSdkGlobal(@NonNull Context context) {
        this.context = context;

        KeyValueStorage keyValueStorage = DepsLocator.instance().provide(KeyValueStorage.class);

        configSource = DepsLocator.instance().provide(UnifiedSdkConfigSource.class);
        remoteVpn = DepsLocator.instance().provide(RemoteVpnBolts.class);
        eventBus = DepsLocator.instance().provide(EventBus.class);
        gson = DepsLocator.instance().provide(Gson.class);

        SwitcherParametersReader switcherParametersReader = DepsLocator.instance().provide(SwitcherParametersReader.class);
        SwitchableSourceFactory switchableSourceFactory = DepsLocator.instance().provide(SwitchableSourceFactory.class);
        CredsSourcePicker credsSourcePicker = DepsLocator.instance().provide(CredsSourcePicker.class);

        RemoteFileListener remoteFileListener = createRemoteFileListener(
                keyValueStorage,
                gson
        );

        credentialsSource = new SwitchableCredentialsSource(
                gson,
                keyValueStorage,
                configSource,
                switcherParametersReader,
                switchableSourceFactory,
                credsSourcePicker,
                remoteFileListener
        );
        DepsLocator.instance().registerSingleton(CredentialsSource.class, credentialsSource);
        CredentialsContentProvider.setCredentialsSource(credentialsSource);
        // Listeners attach to the RemoteVpn held inside RemoteVpnBolts; each composite dispatches
        // to its client list through CALLBACK_EXECUTOR, and the state and traffic composites also
        // receive the event bus.
        RemoteVpn remote = remoteVpn.delegate;
        remote.addVpnListener(new CompositeVpnListener(
                vpnStateListeners,
                eventBus,
                LOGGER,
                CALLBACK_EXECUTOR
        ));
        remote.addVpnCallback(new CompositeVpnCallListener(
                vpnCallbacks, LOGGER, CALLBACK_EXECUTOR
        ));
        remote.addTrafficListener(new CompositeTrafficListener(
                trafficCallbacks,
                eventBus,
                LOGGER,
                CALLBACK_EXECUTOR
        ));

        RemoteDaemonService remoteDaemonService = DepsLocator.instance().provide(RemoteDaemonService.class);
        UcrTrackerFactory ucrTrackerFactory = DepsLocator.instance().provide(UcrTrackerFactory.class);
        TelemetryDelegateFactory delegateFactory = new TelemetryDelegateFactory(context);

        // Telemetry becomes the delegate of the Tracker singleton that configure registered, so
        // events tracked through that singleton reach it.
        Telemetry missionControlDelegate = new Telemetry(
                configSource, eventBus, ucrTrackerFactory.create(), delegateFactory, Executors.newSingleThreadExecutor()
        );
        Tracker.Companion.getINSTANCE().setTrackerDelegate(missionControlDelegate);

        // Only in the process that runs the VPN service: builds the notification service and
        // internal reporting, which reads session status through the getStatus method reference.
        if (ProcessUtils.isVpnProcess(context)) {
            remoteFileListener = createRemoteFileListener(keyValueStorage, gson);
            createCnlAndNotifications(context, remoteDaemonService);
            InternalReporting reporting = new InternalReporting(
                    configSource,
                    delegateFactory,
                    new LatencyCalculator(),
                    ucrTrackerFactory.create(InternalReporting.TRACKER_KEY),
                    new InternalTestFrequency(keyValueStorage),
                    gson,
                    eventBus,
                    this::getStatus,
                    Executors.newSingleThreadScheduledExecutor()
            );
        }

        // Only in the main app process: sets up connection probing that draws the last credentials
        // and the connection status from RemoteVpnBolts.
        if (ProcessUtils.isMainProcess(context)) {
            HttpClientConfigurer httpClientConfigurer = HttpClientConfigurer.EMPTY;

            VpnRouter vpnRouter = VpnRouter.EMPTY;

            SdkNetworkLayer networkLayer = new SdkNetworkLayer(
                    context,
                    httpClientConfigurer,
                    vpnRouter
            );

            IpInfoFetcher ipInfoFetcher = new IpInfoFetcher(networkLayer);
            ProbeResultsUploader uploader = new ProbeResultsUploader(ipInfoFetcher);
            NetworkTypeSourceFactory sourceFactory = DepsLocator.instance().provide(NetworkTypeSourceFactory.class);

            // Adapts RemoteVpnBolts to the connection view that the probe factory, the connection
            // test and the probe service all share.
            ConnectionStatusProvider sdkConnectionStatusProvider =
                    new ConnectionStatusProvider() {
                        @androidx.annotation.NonNull
                        @Override
                        public Task<SdkConnectionInfo> getConnectionInfo() {
                            // Converts the last credentials into SdkConnectionInfo: location,
                            // transport and carrier ID come from the start config parsed from
                            // customParams, and the target country from the credentials' server
                            // list. A new reader with the shared static Gson is made on each call,
                            // and the result is null when no credentials exist.
                            return remoteVpn.getLastCredentials()
                                    .continueWith(task -> {
                                        VpnServiceCredentials credentials =
                                                task.getResult();
                                        if (credentials != null) {
                                            SwitcherParametersReader parametersReader = new SwitcherParametersReader(
                                                    SwitchableCredentialsSource.getGson()
                                            );
                                            Bundle customParams = credentials.customParams;
                                            SwitcherStartConfig startConfig = parametersReader
                                                    .startConfigFromResponse(
                                                            customParams
                                                    );
                                            String targetCountry = getTargetCountry(parametersReader, customParams);
                                            HashMap<String, String> extra = new HashMap<>();
                                            // The probe_user session extra is cast to String and
                                            // stored as user; when the key is missing, the HashMap
                                            // holds null under user.
                                            extra.put("user", (String) startConfig.getSessionConfig().getExtras().get("probe_user"));
                                            return new SdkConnectionInfo(
                                                    startConfig.getSessionConfig().getLocation(),
                                                    startConfig.getSessionConfig().getTransport(),
                                                    targetCountry,
                                                    startConfig.getClientInfo().getCarrierId(),
                                                    extra
                                            );
                                        } else {
                                            return null;
                                        }
                                    });
                        }

                        @androidx.annotation.NonNull
                        @Override
                        public Task<ConnectionStatus> getConnectionStatus() {
                            return remoteVpn.getConnectionStatus();
                        }
                    };

            // Declines every bypass request, for both socket numbers and ParcelFileDescriptors;
            // only the full network probe receives it.
            VpnRouter probeRouter = new VpnRouter() {
                @Override
                public boolean bypassSocket(int socket) {
                    return false;
                }

                @Override
                public boolean bypassSocket(@NonNull ParcelFileDescriptor parcelFileDescriptor) {
                    return false;
                }
            };
            SdkNetworkLayer sdkNetworkLayer = new SdkNetworkLayer(
                    context, httpClientConfigurer, vpnRouter
            );
            // Example: TimeUnit.MINUTES.toSeconds(2) is 120, so ProbeConfig receives 30 and 120.
            long everySeconds = TimeUnit.MINUTES.toSeconds(2);
            ProbeConfig probeConfig = new ProbeConfig(30, everySeconds);
            ConnectionProbeFactory connectionProbeFactory = new ConnectionProbeFactory(
                    probeConfig,
                    remoteVpn.delegate,
                    configSource,
                    new SdkConnectionTest(
                            new SdkConnectionProbe(sdkNetworkLayer),
                            new DefaultNetworkProbeFactory().createNetworkFullProbe(
                                    context,
                                    probeRouter,
                                    sourceFactory.create(
                                            Executors.newSingleThreadScheduledExecutor()
                                    )
                            ),
                            sdkConnectionStatusProvider
                    ),
                    sdkConnectionStatusProvider,
                    uploader,
                    Executors.newSingleThreadScheduledExecutor()
            );
            new ConnectionProbeService(
                    connectionProbeFactory,
                    eventBus,
                    sdkConnectionStatusProvider,
                    ipInfoFetcher
            );
        }


        // Logging switches to the chosen delegate only after the process-specific setup;
        // createLogDelegate prefers an external logger named in DepsData.
        this.logDelegate = createLogDelegate(
                DepsLocator.instance().provide(DepsData.class),
                gson,
                keyValueStorage
        );
        Logger.setLogDelegate(
                this.logDelegate
        );
        // SessionInfoUseCase is given a coroutine scope on the IO dispatcher, and both getStatus
        // methods forward to it.
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
        sessionInfoUseCase = new SessionInfoUseCase(
                remoteVpn,
                switcherParametersReader,
                scope
        );
    }

    /**
     * Builds the notification service with both the chosen NotificationDelegate and the default
     * one from the locator. It then asks for the current VPN state and, once the state arrives,
     * feeds it to the service as a VpnStateEvent so the service starts from the present state; a
     * null state is skipped.
     */
    private void createCnlAndNotifications(@NonNull Context context, @NonNull RemoteDaemonService remoteDaemonService) {
        NotificationDelegate notificationDelegate = DepsLocator.instance().provide(
                NotificationDelegate.class);
        DefaultNotificationDelegate defaultNotificationDelegate =
                DepsLocator.instance().provide(
                        DefaultNotificationDelegate.class);
        UnifiedSDKNotificationService notificationService = new UnifiedSDKNotificationService(
                context, eventBus, configSource,
                notificationDelegate,
                defaultNotificationDelegate,
                remoteDaemonService,
                Executors.newSingleThreadScheduledExecutor()
        );

        remoteVpn.getState()
                .continueWith(task -> {
                    VpnState state = task.getResult();
                    if (state != null) {
                        VpnStateEvent vpnStateEvent = new VpnStateEvent(state);
                        notificationService.onReceiveEvent(vpnStateEvent);
                    }
                    return null;
                });
    }

    public void registered(@NonNull String name, @NonNull ClientInfo clientInfo, @NonNull UnifiedSdkConfig config) {
        // Forwards to the config source of the singleton from getInstance; unregister removes the
        // client by the same name.
        getInstance().configSource.registerClient(name, clientInfo, config);
    }

    @NonNull
    private UnifiedLogDelegate createLogDelegate(@NonNull DepsData data, @NonNull Gson gson, @NonNull KeyValueStorage storage) {
        // Either way the result is wrapped in SafeExternalLogDelegate; HydraLogDelegate, backed by
        // Gson and storage, is used when no logger spec exists or it fails to inflate.
        UnifiedLogDelegate unifiedLogDelegate = UnifiedSdkDeps.safeInflate(data.getLoggerClassSpec());
        if (unifiedLogDelegate != null) {
            return new SafeExternalLogDelegate(unifiedLogDelegate);
        } else {
            return new SafeExternalLogDelegate(
                    new HydraLogDelegate(gson, storage)
            );
        }
    }

    @NonNull
    private RemoteFileListener createRemoteFileListener(@NonNull KeyValueStorage kvs, @NonNull Gson gson) {
        RemoteConfigAccess configAccess = DepsLocator.instance().provide(RemoteConfigAccess.class);
        RetryService retryService = DepsLocator.instance().provide(RetryService.class);
        SdkNetworkLayer sdkNetworkLayer = DepsLocator.instance().provide(SdkNetworkLayer.class);
        DefaultRemoteFileHandlerFactory producerFactory = new DefaultRemoteFileHandlerFactory(
                kvs,
                new FileDownloader(sdkNetworkLayer),
                retryService,
                eventBus,
                Executors.newSingleThreadExecutor()
        );

        return new RemoteFileListener(
                gson,
                configAccess,
                kvs,
                configSource,
                producerFactory,
                Executors.newSingleThreadExecutor()
        );
    }

    @NonNull
    public static synchronized UnifiedSdkGlobal getInstance() {
        UnifiedSdkGlobal global = SdkInitProvider.global;
        Objects.requireNonNull(global);
        return global;
    }

    @NonNull
    public static Context getContext() {
        Context context = getInstance().context;
        Objects.requireNonNull(context);
        return context;
    }

    public static void setLogHandler(
            @NonNull DelegateConfig<? extends HydraLogDelegate.LogHandler>
                    logHandlerDeps
    ) {
        if (getInstance().logDelegate instanceof HydraLogDelegate) {
            ((HydraLogDelegate) getInstance().logDelegate).setLogHandler(logHandlerDeps);
        }
    }

    public static void setLoggingLevel(int level) {
        // Goes to the wrapped log delegate chosen in createLogDelegate.
        getInstance().logDelegate.setLogLevel(level);
    }

    public static void setAnalyticsEnabled(boolean isEnabled) {
        getInstance().configSource.setAnalyticsEnabled(isEnabled);
    }

    public static void setReconnectionEnabled(boolean isEnabled) {
        getInstance().configSource.setReconnectionEnabled(isEnabled);
    }

    public static void update(@NonNull UnifiedSdkConfig.CallbackMode callbackMode) {
        // Changes where later client callbacks run; for example, BACKGROUND moves them from the UI
        // thread to the Bolts background pool.
        CALLBACK_EXECUTOR.setExecutor(UnifiedSdkDeps.executor(callbackMode));
    }

    @NonNull
    public Task<SessionInfo> getStatus() {
        return sessionInfoUseCase.getStatus();
    }

    public void setUseFallbackUrls(boolean useFallbackUrls) {
        getInstance().configSource.setUseFallbackUrls(useFallbackUrls);
    }

    public void unregister(@NonNull String name) {
        getInstance().configSource.removeClient(name);
    }

    public static void update(@NonNull List<TransportConfig> transports, CompletableCallback callback) {
        // The callback is completed, or given the store's error, on CALLBACK_EXECUTOR once the
        // store task finishes, so it follows the current callback mode.
        getInstance().configSource.storeTransports(transports).continueWith(
                BoltsExtensions.callbackContinue(callback), CALLBACK_EXECUTOR, null);
    }

    public void getStatus(@NonNull Callback<SessionInfo> callback) {
        // Delivers the same session info task result to the callback on CALLBACK_EXECUTOR, so it
        // follows the current callback mode.
        getStatus().continueWith(BoltsExtensions.callbackContinue(callback), CALLBACK_EXECUTOR, null);
    }

    public static void update(@NonNull SdkNotificationConfig notificationConfig) {
        // NotificationUpdateEvent is posted once the store task completes, because continueWith
        // runs whether the store succeeded or failed.
        getInstance().configSource.storeNotification(notificationConfig).continueWith(task -> {
            getInstance().eventBus.post(new NotificationUpdateEvent());
            return null;
        });
    }

    public static void update(@NonNull List<String> urls) {
        // Unlike the notification and tracker overloads, no event is posted after saving the
        // backend URLs.
        getInstance().configSource.saveBackendUrls(urls);
    }

    public static void update(@NonNull DelegateConfig<? extends SdkTrackerDelegate> trackerDelegate) {
        // ConfigUpdatedEvent is posted once internalConfigure completes, whether it succeeded or
        // failed.
        getInstance().configSource.internalConfigure(trackerDelegate).continueWith(task -> {
            getInstance().eventBus.post(new ConfigUpdatedEvent());
            return null;
        });
    }

    @NonNull
    private String getTargetCountry(@NonNull SwitcherParametersReader parametersReader, @NonNull Bundle customParams) {
        PartnerApiCredentials credentials =
                parametersReader.credentialsFromResponse(customParams);
        String targetCountry = "";
        if (credentials != null) {
            for (CredentialsServer server : credentials.getServers()) {
                if (server.getCountry() != null) {
                    targetCountry = server.getCountry();
                }
            }
        }
        return targetCountry;
    }
}
