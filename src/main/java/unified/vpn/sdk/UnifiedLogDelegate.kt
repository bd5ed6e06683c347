/*
 * Base log delegate whose log dump defaults to null. Subclasses must implement setLogLevel.
 */
package unified.vpn.sdk

import java.io.File

abstract class UnifiedLogDelegate : LogDelegate {
    override fun getLogDump(file: File): File? {
        return null
    }

    abstract fun setLogLevel(value: Int)
}
