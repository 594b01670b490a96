package com.ixdavan.airlertliveboard.bg

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

/**
 * Remembers that a push recently asked for an immediate alert sweep.
 *
 * It records only "sync now" and starts the watch service; it carries no
 * alert data of its own.
 */
object PushWakeCoordinator {

    private const val PREFS = "airlert_push_wake"
    private const val KEY_NUDGE_ELAPSED = "nudge_elapsed_realtime"

    /** How long a nudge stays relevant after it is received. */
    private const val FRESH_MS = 60_000L

    /**
     * Record a sync request and start the watch service.
     */
    fun nudge(context: Context) {
        // elapsedRealtime counts from boot and ignores wall-clock changes. The time is saved
        // before the start, so the service can find it once it runs.
        prefs(context).edit()
            .putLong(KEY_NUDGE_ELAPSED, SystemClock.elapsedRealtime())
            .apply()
        try {
            AlertWatchService.start(context.applicationContext)
        } catch (_: Exception) {
            // The recorded nudge stays for the service to consume once it runs.
        }
    }

    /**
     * Returns true if a nudge is recorded and still inside the freshness window.
     * Any recorded nudge is removed, so it is consumed at most once.
     */
    fun consumeIfFresh(context: Context): Boolean {
        val sp = prefs(context)
        val elapsed = sp.getLong(KEY_NUDGE_ELAPSED, 0L)
        // 0 means no nudge is recorded.
        if (elapsed <= 0L) return false
        val age = SystemClock.elapsedRealtime() - elapsed
        // The nudge is removed whether it is fresh or stale.
        sp.edit().remove(KEY_NUDGE_ELAPSED).apply()
        // A reboot resets elapsedRealtime, so a negative age gives false. For example, saved at
        // 500000 and read at 530000 gives age 30000, so true. Read at 570000 gives age 70000, so
        // false.
        return age in 0..FRESH_MS
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
