package unified.vpn.sdk

import android.os.Bundle

/**
 * Gives the Hydra config template for a start, or null when it has none.
 */
interface HydraTemplateSource {
    fun read(
        clientInfo: ClientInfo,
        sessionConfig: SessionConfig,
        credentials: PartnerApiCredentials,
        extras: Bundle
    ): String?
}
