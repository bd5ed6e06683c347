/*
 * Switches a failed VPN start to the next transport in the stored transport list.
 * canHandleException accepts a VpnTransportException only when its code counts as a transport
 * error and a next transport exists. handleException then rebuilds the session config from the
 * start extras with that transport, keeping the location, policy, reason and extras, and merges
 * the new start extras over a copy of the old ones. Both calls find the next transport through
 * nextTransport, which reads the stored list synchronously.
 */
package unified.vpn.sdk

import android.os.Bundle
import kotlinx.coroutines.runBlocking

/**
 * After a transport error, reconnects with the next registered transport; the transports are
 * tried in their registered order, each once.
 */
class TransportFallbackHandler(
    private val switcherParametersReader: SwitcherParametersReader
) : ReconnectExceptionHandler() {

    /**
     * Without arguments, it reads start extras with the Gson that SwitchableCredentialsSource
     * provides.
     */
    constructor() : this(SwitcherParametersReader(SwitchableCredentialsSource.getGson()))

    override fun canHandleException(
        startArguments: VpnStartArguments,
        exception: VpnException,
        state: VpnState,
        attempt: Int
    ): Boolean = exception is VpnTransportException &&
        VpnTransportException.isTransportError(exception.code) &&
        nextTransport(startArguments) != null

    override fun handleException(
        startArguments: VpnStartArguments,
        exception: VpnException,
        attempt: Int
    ): VpnStartArguments {
        // When there is no next transport, the arguments come back unchanged; canHandleException
        // declines that case before this is reached.
        val next = nextTransport(startArguments) ?: return startArguments
        val startConfig = switcherParametersReader.read(startArguments.extra)
        val session = startConfig.sessionConfig
        val builder = SessionConfig.Builder()
            .withVirtualLocation(session.location)
            .withTransport(next)
            .withPolicy(session.appPolicy)
            .withReason(session.reason)
        for ((key, value) in session.extras) {
            builder.addExtra(key, value)
        }
        LOGGER.debug("Transport %s failed, falling back to %s", session.transport, next)
        // The old extras are copied first, so keys that startExtras does not write survive; putAll
        // then overwrites the keys it does write.
        val extra = Bundle(startArguments.extra)
        extra.putAll(switcherParametersReader.startExtras(startConfig.clientInfo, builder.build()))
        return VpnStartArguments.newBuilder()
            .setVirtualLocation(startArguments.virtualLocation)
            .setReason(startArguments.reason)
            .setAppPolicy(startArguments.appPolicy)
            .setExtra(extra)
            .build()
    }

    /**
     * The transport registered after the one the session uses (the first one when the session
     * names none registered, as SwitchableTransport picks), null when that is the last.
     */
    private fun nextTransport(startArguments: VpnStartArguments): String? {
        return try {
            val current = switcherParametersReader.read(startArguments.extra).sessionConfig.transport
            val configSource = DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java)
            // runBlocking holds the caller's thread until the config source's executor has read
            // the list.
            val names = runBlocking { configSource.loadTransports() }.map { it.name }
            // With names [a, b, c] and current b, index 1 + 1 gives c; with current c, index 3 is
            // past the end and gives null; with a current not in the list, indexOf gives -1,
            // coerced to 0, so the result is b.
            names.getOrNull(names.indexOf(current).coerceAtLeast(0) + 1)
        } catch (e: Exception) {
            LOGGER.error(e, "Cannot read the transports")
            null
        }
    }

    private companion object {
        private val LOGGER = Logger.create("TransportFallbackHandler")
    }
}
