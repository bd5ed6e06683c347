package unified.vpn.sdk

/**
 * Identifiers of configuration sections
 */
internal data class SectionMeta(
    val ids: List<String>
)
