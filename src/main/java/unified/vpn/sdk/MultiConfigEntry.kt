/*
 * Parcelable holder pairing a config string with an extras Bundle.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class MultiConfigEntry(
    val config: String,
    val extras: Bundle
) : Parcelable
