package unified.vpn.sdk

import android.util.Log
import com.google.gson.Gson
import inflate.DelegateConfig
import inflate.Inflator
import java.util.Locale

/**
 * The default log delegate: messages at or above the log level (kept in the storage) go to the
 * Android log and to the log handler, if one is set.
 */
class HydraLogDelegate(gson: Gson, private val storage: KeyValueStorage) : UnifiedLogDelegate() {

    /**
     * Read once, at construction, and stored as a long. The default is VERBOSE, so everything is
     * logged until a level is set.
     */
    @Volatile
    private var level: Int = storage.getLong(KEY_LOG_LEVEL, Log.VERBOSE.toLong()).toInt()

    @Volatile
    private var logHandler: LogHandler? = null

    /**
     * Receives each logged line.
     */
    interface LogHandler {
        fun log(level: Int, tag: String, message: String)
    }

    override fun setLogLevel(value: Int) {
        // Takes effect at once here and is also stored for later instances.
        level = value
        storage.edit().putLong(KEY_LOG_LEVEL, value.toLong()).apply()
    }

    fun setLogHandler(config: DelegateConfig<out LogHandler>) {
        // Replaces any earlier handler.
        logHandler = Inflator.instance.inflate<LogHandler>(config)
    }

    override fun log(level: Int, error: Throwable?, tag: String, message: String, vararg args: Any?) {
        // Priorities follow android.util.Log, where VERBOSE is the lowest, so raising the level
        // drops the lower messages.
        if (level < this.level) {
            return
        }
        // The message is formatted only when args are given, so a literal % with no args is left
        // alone. The English locale keeps number formatting the same on every device.
        var text = if (args.isEmpty()) message else String.format(Locale.ENGLISH, message, *args)
        if (error != null) {
            text += "\n" + Log.getStackTraceString(error)
        }
        Log.println(level, tag, text)
        logHandler?.log(level, tag, text)
    }

    companion object {
        private const val KEY_LOG_LEVEL = "unified.sdk.log.level"
    }
}
