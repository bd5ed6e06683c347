/*
 * An immutable pairing of a version string with a time value.
 */
package unified.vpn.sdk

data class StoredSectionInfo(
    val version: String,
    val time: Long
)
