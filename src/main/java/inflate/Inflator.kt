package inflate

import com.google.gson.Gson
import java.lang.reflect.Constructor

/**
 * Creates the instance a [DelegateConfig] names: the no-arg constructor when there are no params,
 * otherwise a constructor the params fit, preferring one they fit as they are over one they fit
 * after Gson converts them (JSON numbers arrive as Double, objects as maps).
 */
class Inflator {

    private val gson = Gson()

    @Suppress("UNCHECKED_CAST")
    @Throws(InflateException::class)
    fun <T> inflate(config: DelegateConfig<*>): T {
        val cls = try {
            Class.forName(config.type)
        } catch (e: Throwable) {
            throw InflateException("Class not found: ${config.type}", e)
        }
        val params = config.params
        // Only constructors with exactly as many parameters as there are params are tried.
        val constructors = cls.declaredConstructors.filter { it.parameterTypes.size == params.size }
        // The first pass takes values as they are; the second lets Gson convert them, e.g. a JSON
        // 3.0 (a Double) for an int parameter. The first constructor that fits wins, in
        // declaredConstructors order, which is not defined.
        for (convertValues in listOf(false, true)) {
            for (ctor in constructors) {
                val args = fit(ctor, params, convertValues) ?: continue
                try {
                    ctor.isAccessible = true
                    return ctor.newInstance(*args) as T
                } catch (e: Throwable) {
                    throw InflateException("Cannot create ${config.type}", e)
                }
            }
        }
        throw InflateException("No constructor of ${config.type} takes $params")
    }

    /** The params as the constructor's arguments, or null when one does not fit. */
    private fun fit(ctor: Constructor<*>, params: List<Any?>, convertValues: Boolean): Array<Any?>? {
        val types = ctor.parameterTypes
        return Array(params.size) { i ->
            val value = params[i]
            when {
                // Null fits any object parameter but no primitive one.
                value == null -> if (types[i].isPrimitive) return null else null
                // javaObjectType turns int into Integer, so a boxed value fits a primitive
                // parameter.
                types[i].kotlin.javaObjectType.isInstance(value) -> value
                // Values are never converted to String, so 3.0 does not become "3.0".
                !convertValues || types[i] == String::class.java -> return null
                else -> try {
                    // A conversion that gives null counts as no fit.
                    gson.fromJson<Any?>(gson.toJsonTree(value), ctor.genericParameterTypes[i]) ?: return null
                } catch (e: Exception) {
                    return null
                }
            }
        }
    }

    companion object {
        @JvmField
        val INSTANCE = Inflator()

        val instance: Inflator
            get() = INSTANCE
    }
}
