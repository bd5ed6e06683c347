/*
 * Measures ping to a host through a PingService: startPing resolves the host in the background,
 * then schedules the ping on the executor after a delay, and stopPing or test end it and collect
 * the PingResult. runningPingCommand holds the id of the active ping, with 0 meaning none, and
 * lastPingResult keeps a result gathered by stopPing until test takes it. Both are read and
 * written under the lock on this instance, and a CancellationTokenSource lets a newer start or a
 * stop drop a pending resolve or scheduled ping.
 */
package unified.vpn.sdk

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.max
import okhttp3.Dns
import bolts.CancellationToken
import bolts.CancellationTokenSource
import bolts.Task

class PingTestService {

    /**
     * Resolvers in the order they are tried; null entries are skipped, so the second one may be
     * null.
     */
    private val dns: Array<okhttp3.Dns?>
    private val executor: ScheduledExecutorService
    private var lastPingResult: PingResult? = null
    private val pingService: PingService
    private var runningPingCommand: Long = 0
    private var cancellationToken: CancellationTokenSource? = null
    private val logger = Logger.create("PingTest")

    /**
     * The system resolver is tried first and the given one only when it finds nothing; pings run
     * on a new single-thread scheduled executor.
     */
    constructor(pingService: PingService, dns: okhttp3.Dns?) : this(
        pingService,
        arrayOf(okhttp3.Dns.SYSTEM, dns),
        Executors.newSingleThreadScheduledExecutor()
    )

    constructor(
        pingService: PingService,
        dns: Array<okhttp3.Dns?>,
        executor: ScheduledExecutorService
    ) {
        this.pingService = pingService
        this.dns = dns
        this.executor = executor
    }

    /**
     * Start ping process
     *
     * @param start         delay to start ping
     */
    fun startPing(host: String, start: Long = PING_DELAY) {
        // Ends any ping still running, saving its result for test, before a new one starts.
        stopPing()
        val pingTestScheduledAtMs = System.currentTimeMillis() + start
        val currentTimeMs = System.currentTimeMillis()
        // Both readings are taken moments apart, so the delay is about start: 5000 gives roughly
        // 5000 ms, and a negative start is clamped to 0.
        val delayMs = max(0L, (pingTestScheduledAtMs - currentTimeMs))
        cancelScheduledPingCommand()
        val cts = CancellationTokenSource()
        // Kept so that a later start or stop can cancel this round's resolve and scheduled ping.
        cancellationToken = cts
        val token = cts.getToken()
        val hostResolver = resolveDomainName(host, token)
        ping(host, delayMs, token, hostResolver)
    }

    /**
     * Stop ping process
     */
    fun stopPing() {
        cancelScheduledPingCommand()
        synchronized(this) {
            if (0L != runningPingCommand) {
                lastPingResult = pingService.stopPing(runningPingCommand)
                runningPingCommand = 0
            }
        }
    }

    fun test(): Task<PingResult?> {
        return Task.call({ pingResultAndStopPingServer }, Task.BACKGROUND_EXECUTOR, null)
    }

    /**
     * Prefers a running ping, which is stopped through pingResult and cleared; otherwise hands out
     * lastPingResult once and clears it. Returns null when neither exists.
     */
    private val pingResultAndStopPingServer: PingResult?
        get() {
            synchronized(this) {
                var pingResult: PingResult? = null
                if (0L != runningPingCommand || null != lastPingResult) {
                    if (0L != runningPingCommand) {
                        pingResult = this.pingResult
                        runningPingCommand = 0
                    } else {
                        pingResult = lastPingResult
                        lastPingResult = null
                    }
                }
                return pingResult
            }
        }

    private fun cancelScheduledPingCommand() {
        cancellationToken?.cancel()
        cancellationToken = null
    }

    private fun ping(
        host: String,
        delayMs: Long,
        cancellationToken: CancellationToken,
        hostResolver: Task<InetAddress?>
    ) {
        // With the token passed in, bolts skips this continuation when cancellation was requested
        // before the resolver finished, so no ping gets scheduled.
        hostResolver.continueWith({ resolverTask: Task<InetAddress?> ->
            schedulePing(
                delayMs,
                cancellationToken,
                host,
                resolverTask
            )
        }, executor, cancellationToken)
    }

    private fun schedulePing(
        delayMs: Long,
        cancellationToken: CancellationToken,
        host: String,
        resolverTask: Task<InetAddress?>
    ): ScheduledFuture<*> {
        val command = Runnable {
            synchronized(this@PingTestService) {
                // Checked again under the lock, because the token may be cancelled during the
                // delay; a cancelled run does nothing.
                if (!cancellationToken.isCancellationRequested()) {
                    val address = resolverTask.getResult()
                    if (address != null) {
                        doPing(address)
                    } else {
                        logger.error("Error by resolving domain: $host. Ping command was skipped.")
                    }
                }
            }
        }
        return executor.schedule(
            command,
            delayMs, TimeUnit.MILLISECONDS
        )
    }

    private fun doPing(inetAddress: InetAddress?) {
        // Only IPv4 addresses are pinged; any other address leaves runningPingCommand unchanged.
        if (inetAddress is Inet4Address) {
            var hostAddress = inetAddress.getHostAddress()
            if (null != hostAddress) {
                runningPingCommand = pingService.startPing(hostAddress)
            } else {
                runningPingCommand = 0
            }
        }
    }

    private val pingResult: PingResult
        get() {
            val res = pingService.stopPing(runningPingCommand)
            if (res != null) {
                return res
            }
            // A null result from the service is reported as EMPTY_RESULT.
            return PingResult.EMPTY_RESULT
        }

    private fun resolveDomainName(
        domain: String,
        cancellationToken: CancellationToken
    ): Task<InetAddress?> {
        return Task.call(
            {
                lookupHost(cancellationToken, this, domain)
            }, Task.BACKGROUND_EXECUTOR, null)
    }

    companion object {
        private val PING_DELAY: Long = TimeUnit.SECONDS.toMillis(5)

        // An unresolvable host is logged and yields an empty list, so the next resolver is tried.
        private fun lookupAddresses(
            vpnPingTestService: PingTestService,
            dns: okhttp3.Dns,
            domain: String
        ): List<InetAddress> {
            var inetAddresses: List<InetAddress> = emptyList()
            try {
                inetAddresses = dns.lookup(domain)
            } catch (e: UnknownHostException) {
                vpnPingTestService.logger.info("Unable to resolve: $domain to IP address", e)
            }
            return inetAddresses
        }

        private fun lookupHost(
            cancellationToken: CancellationToken,
            vpnPingTestService: PingTestService,
            domain: String
        ): InetAddress? {
            // Cancellation is checked only before any lookup starts.
            return if (cancellationToken.isCancellationRequested()) {
                null
            } else {
                // The sequence is lazy, so resolvers stop at the first one that returns addresses
                // and its first address is used; null when every resolver fails.
                vpnPingTestService.dns
                    .asSequence()
                    .filterNotNull()
                    .map { dns: Dns -> lookupAddresses(vpnPingTestService, dns, domain) }
                    .filter(List<InetAddress>::isNotEmpty)
                    .firstOrNull()
                    ?.get(0)
            }
        }
    }
}
