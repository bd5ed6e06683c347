/*
 * Immutable record of an error message, its numeric code and extra details.
 */
package unified.vpn.sdk

data class EventError(val error: String, val code: Int, val details: String)
