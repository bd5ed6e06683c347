/*
 * Stores, per country and node pair, the time a test last completed, and reports a test as needed
 * once more than 24 hours have passed. A missing key reads as 0, so the first test for any pair is
 * always needed.
 */
package unified.vpn.sdk

import java.util.concurrent.TimeUnit

/**
 * Limits tests to one per country and node within the TTL.
 */
class InternalTestFrequency(
    private val prefs: KeyValueStorage,
) {

    private fun testKey(countryCode: String, nodeHost: String?): String {
        return "internal_test_${countryCode}_$nodeHost"
    }

    private fun testTTL(): Long = TimeUnit.HOURS.toMillis(24)

    fun needTest(country: String, node: String): Boolean {
        val lastTestTime = prefs.getLong(testKey(country, node), 0.toLong())
        // Because of the absolute value, a stored time up to 24 hours in the future also blocks a
        // new test.
        val delta = Math.abs((System.currentTimeMillis() - lastTestTime).toDouble())
        return delta > testTTL()
    }

    fun testCompleted(countryCode: String, nodeHost: String?) {
        prefs.edit().putLong(testKey(countryCode, nodeHost), System.currentTimeMillis()).apply()
    }
}
