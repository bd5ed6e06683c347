package unified.vpn.sdk

/**
 * Identifiers of configuration sections
 */
data class SectionMeta(
    val ids: List<String>
)
