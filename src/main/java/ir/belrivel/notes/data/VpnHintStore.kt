/*
 * Persists in private shared preferences the time until which the VPN hint stays hidden; snooze
 * writes it and snoozedUntil reads it.
 */
package ir.belrivel.notes.data

import android.content.Context

class VpnHintStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("avaje_vpn_hint", Context.MODE_PRIVATE)

    /**
     * Returns 0 when the hint was never snoozed.
     */
    fun snoozedUntil(): Long = prefs.getLong(KEY_SNOOZED_UNTIL, 0L)

    /** Hide the VPN hint for 7 days; returns the time the snooze ends. */
    fun snooze(now: Long = System.currentTimeMillis()): Long {
        val until = now + SNOOZE_MS
        prefs.edit().putLong(KEY_SNOOZED_UNTIL, until).apply()
        return until
    }

    companion object {
        /**
         * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
         */
        const val SNOOZE_MS = 7L * 24 * 60 * 60 * 1000
        private const val KEY_SNOOZED_UNTIL = "snoozed_until_v1"
    }
}
