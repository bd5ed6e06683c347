/*
 * Collects Hydra connection error codes, counting how often each occurs and keeping the distinct
 * extra strings per code, then picks one representative code in getGenericError: the most frequent
 * one, with priority breaking ties.
 */
package unified.vpn.sdk

import android.util.SparseArray
import android.util.SparseIntArray

import java.util.Collections

class HydraConnectionErrorPool {

    private val errorCodeToFrequency = SparseIntArray()
    private val errorCodeToExtras = SparseArray<Set<String>>()

    fun getExtrasForCode(errorCode:Int): Set<String> = errorCodeToExtras.get(errorCode, emptySet())


    fun onHydraConnectionError(errorCode:Int, extra: String?) {
        val frequency = errorCodeToFrequency.get(errorCode, 0)
        errorCodeToFrequency.put(errorCode, frequency + 1)
        extra?.let {
            // the set of extras is created on the first extra for this code
            val extras = errorCodeToExtras.get(errorCode) as MutableSet<String>?
                ?: HashSet<String>().also { created -> errorCodeToExtras.put(errorCode, created) }
            extras.add(it)
        }
    }

    fun getGenericError():Int {
        // An empty pool yields -100; a single recorded code is returned directly.
        if(errorCodeToFrequency.size()==0) return -100
        if(errorCodeToFrequency.size()==1) return errorCodeToFrequency.keyAt(0)

        var max = 0
        for (i in 0 until errorCodeToFrequency.size()) {
            max = max.coerceAtLeast(errorCodeToFrequency.valueAt(i))
        }

        val candidates = ArrayList<Int>()
        for (i in 0 until errorCodeToFrequency.size()) {
            if (errorCodeToFrequency.valueAt(i) == max) {
                candidates.add(errorCodeToFrequency.keyAt(i))
            }
        }

        // Ties are sorted by descending priority, so 186 wins a tie (101 over the default 100);
        // otherwise the stable sort keeps SparseIntArray's ascending key order, so the smallest
        // code wins. E.g. counts {3:1, 5:2, 186:2} give 186.
        if(candidates.size>1) {
            Collections.sort(candidates) { o1, o2 ->
                getPriority(o2).compareTo(
                    getPriority(o1)
                )
            }
        }
        return candidates[0]
    }

    fun isEmpty() = errorCodeToFrequency.size() == 0

    private fun getPriority(error:Int):Int{
        return when (error) {
            186 -> 101
            else -> DEFAULT_PRIORITY
        }
    }

    companion object {
        private const val DEFAULT_PRIORITY = 100
    }

}
