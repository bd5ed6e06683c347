/*
 * Read-only value holder for connection details, with a string extras map.
 */
package unified.vpn.sdk

class SdkConnectionInfo(
    val country: String,
    val transport: String,
    val targetCountry: String,
    val carrier: String,
    val extras: Map<String, String>
)
