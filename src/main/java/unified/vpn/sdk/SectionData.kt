/*
 * Holds a named section's content together with its SectionMeta.
 */
package unified.vpn.sdk

data class SectionData(
    val name: String,
    val content: String,
    val meta: SectionMeta
)
