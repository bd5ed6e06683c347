/*
 * Runs as the Android VPN service. onCreate reads the service config and wires the transport,
 * state holder, notifier, reporter and UnifiedVpn, then hands them to the binder that clients
 * call. One single-thread scheduled executor is shared by the network type source, the reporter
 * and UnifiedVpn, while the binder gets its own executor. The service itself is the tunnel factory
 * (establish), and vpnRouter lets sockets bypass the tunnel. The lateinit fields are set only in
 * onCreate, which the system runs before binding or starting the service.
 */
package unified.vpn.sdk

import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.IBinder
import android.os.ParcelFileDescriptor
import com.google.gson.Gson
import java.net.InetAddress
import java.util.concurrent.Executors

/**
 * The VPN service: builds [UnifiedVpn] and its parts from the VPN service config and serves them
 * through [IVpnControlServiceImpl]. It also builds the tunnel, lets sockets bypass it, and shows
 * the foreground notification while the VPN is not idle.
 */
class AFVpnService : VpnService(), VpnTunFactory {

    private lateinit var unifiedVpn: UnifiedVpn
    private lateinit var binder: IVpnControlServiceImpl
    private lateinit var serviceNotification: ServiceNotification
    private lateinit var networkSource: NetworkSource

    /**
     * protect() takes a socket out of the tunnel so the transport's own traffic does not loop back
     * into it; this one object fills several router roles.
     */
    private val vpnRouter = object : VpnRouter {
        override fun bypassSocket(socket: Int): Boolean = protect(socket)

        override fun bypassSocket(fileDescriptor: ParcelFileDescriptor): Boolean = protect(fileDescriptor.fd)
    }

    override fun onCreate() {
        super.onCreate()
        val config = VpnConfigController(this, DepsLocator.instance().provide(Gson::class.java)).read()
        // Shared by the components built below, so their scheduled work runs one task at a time.
        val executor = Executors.newSingleThreadScheduledExecutor()
        networkSource = NetworkSourceApi23(this)
        // Started here and released in onDestroy, which is the only cleanup this service does
        // itself.
        networkSource.start()
        val stateHolder = StateHolder(LOGGER)
        val clientNotifier = ClientNotifier(LOGGER, stateHolder)
        val errorCollector = TransportErrorCollector()
        // The transport gets this service as its tunnel factory and the same error collector that
        // UnifiedVpn reads.
        val transport = config.transportFactory.create(
            this, SocketProtector(vpnRouter, networkSource), vpnRouter, vpnRouter, this, errorCollector
        )
        val networkTypeSource = DepsLocator.instance().provide(NetworkTypeSourceFactory::class.java).create(executor)
        val serviceCredentials = ServiceCredentials(this, vpnRouter, config.captivePortalChecker)
        // The reporter reads connection status through a lambda, so each read sees the transport's
        // current value.
        val serviceReporter = ServiceReporter(
            stateHolder,
            executor,
            serviceCredentials,
            ReportingExceptionHandlerImpl(),
            config.networkProbeFactory.createNetworkFullProbe(this, vpnRouter, networkTypeSource),
            networkTypeSource,
            ConnectionEventsReporter.ConnectionStatusSource { transport.connectionStatus }
        )
        serviceNotification = ServiceNotification(this)
        unifiedVpn = UnifiedVpn(
            this,
            transport,
            stateHolder,
            clientNotifier,
            ServicePermissions(this),
            serviceCredentials,
            serviceReporter,
            StartArgumentsHelper(this),
            config.reconnectSettings,
            DepsLocator.instance().provide(ReconnectTransportConfigReader::class.java),
            ReconnectionPrefsImpl(this),
            DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java),
            errorCollector,
            executor,
            LOGGER
        )
        binder = IVpnControlServiceImpl(
            unifiedVpn, vpnRouter, UnifiedVpnListener(clientNotifier), Executors.newSingleThreadExecutor(), LOGGER
        )
    }

    /**
     * The same binder for clients and for the system, whose revoke call it passes to onRevoke.
     */
    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * The system starts the service this way for an always-on VPN.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the system's VpnService action starts the always-on path; any other start intent
        // does nothing, and START_NOT_STICKY keeps a killed service from being restarted
        // automatically.
        if (intent?.action == SERVICE_INTERFACE) {
            unifiedVpn.performStartVpnAlwaysOn()
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        unifiedVpn.onRevoke()
    }

    override fun onDestroy() {
        networkSource.release()
        super.onDestroy()
    }

    override fun establish(credentials: VpnServiceCredentials): ParcelFileDescriptor? {
        // One IPv4 address with prefix 32 and a route with prefix length 0 on the all-zero
        // address, which sends every IPv4 destination into the tunnel.
        val builder = Builder()
            .setSession(applicationInfo.loadLabel(packageManager).toString())
            .setMtu(TUN_MTU)
            .addAddress(InetAddress.getByAddress(TUN_ADDRESS), 32)
            .addRoute(InetAddress.getByAddress(ByteArray(4)), 0)
        val policy = credentials.appPolicy
        // POLICY_ALL and any unknown value add no per-app rule, so every app goes through the
        // tunnel.
        for (app in policy.appList) {
            try {
                when (policy.policy) {
                    AppPolicy.POLICY_FOR_APPS -> builder.addAllowedApplication(app)
                    AppPolicy.POLICY_EXCEPT_APPS -> builder.addDisallowedApplication(app)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // A package that is not installed is logged and skipped, so the rest of the policy
                // still applies.
                LOGGER.warning(e, "App %s of the app policy is not installed", app)
            }
        }
        // Android returns null here when the app is not prepared as the VPN or its permission was
        // revoked.
        return builder.establish()
    }

    fun showNotification(notificationData: NotificationData) {
        // Reusing one notification ID means each call replaces the shown notification instead of
        // adding another.
        startForeground(NOTIFICATION_ID, serviceNotification.create(notificationData))
    }

    fun hideNotification() {
        // STOP_FOREGROUND_REMOVE also removes the notification, not just the foreground status.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /**
     * The notification shown until a client sends its own: the app's name and icon and the state.
     */
    fun defaultNotification(state: VpnState): NotificationData = NotificationData(
        NOTIFICATION_CHANNEL_ID,
        applicationInfo.loadLabel(packageManager).toString(),
        state.name.lowercase().replace('_', ' '),
        applicationInfo.icon
    )

    companion object {
        private const val NOTIFICATION_ID = 3333
        private const val NOTIFICATION_CHANNEL_ID = "unified_sdk_vpn"
        private const val TUN_MTU = 1500
        private val TUN_ADDRESS = byteArrayOf(10, 254.toByte(), 0, 1)
        private val LOGGER = Logger.create("AFVpnService")
    }
}
