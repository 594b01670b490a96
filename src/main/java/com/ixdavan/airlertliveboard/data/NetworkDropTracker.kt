package com.ixdavan.airlertliveboard.data

import android.content.Context

/**
 * Tracks network losses and reports ONE summary per app session.
 *
 * Gaps shorter than [MIN_REPORT_GAP_MS] are handovers, not outages. Only
 * platform-confirmed transport types (ethernet / mobile / wifi / other) are
 * tallied, and a loss only opens a window once an `available` has been seen.
 * Time is an injected clock, and [flushTo] hands the summary to CrashReporter.
 */
class NetworkDropTracker(private val nowMs: () -> Long = { System.currentTimeMillis() }) {

    private var lostAtMs = 0L
    // A loss only opens a window after an `available` has been seen.
    private var sawAvailable = false
    private var drops = 0
    private var longestGapMs = 0L
    private var totalGapMs = 0L
    /** Lowercase confirmed transport types, in first-seen order. */
    private val types = linkedSetOf<String>()
    private var flushed = false

    /** Closes an open window, counting it as a drop when it lasted at least
     *  [MIN_REPORT_GAP_MS]. */
    @Synchronized fun onAvailable(typeNow: String) {
        sawAvailable = true
        if (lostAtMs > 0L) {
            // For example, lost at 0 and available at 90_000 gives a 90 s gap, which counts. A 30
            // s gap closes the window without counting.
            val gap = nowMs() - lostAtMs
            lostAtMs = 0L
            if (gap >= MIN_REPORT_GAP_MS) {
                drops++
                if (gap > longestGapMs) longestGapMs = gap
                totalGapMs += gap
            }
        }
        rememberType(typeNow)
    }

    /** Opens a window unless one is already open. Ignored when
     *  [networkStillUsable] is set or no `available` has been seen yet. */
    @Synchronized fun onLost(typeBefore: String, networkStillUsable: Boolean = false) {
        if (networkStillUsable) return
        if (!sawAvailable) return
        // Only the first loss opens the window, so a second loss before any available does not
        // move its start.
        if (lostAtMs == 0L) lostAtMs = nowMs()
        rememberType(typeBefore)
    }

    // An open window that has already reached the threshold counts before it closes.
    @Synchronized fun dropCount(): Int = drops + if (openGapMs() >= MIN_REPORT_GAP_MS) 1 else 0

    /** The one line worth keeping, or null when no drop counts or no
     *  confirmed transport has been seen. */
    @Synchronized fun summary(): String? {
        val open = openGapMs()
        val openCounts = open >= MIN_REPORT_GAP_MS
        val total = drops + if (openCounts) 1 else 0
        if (total == 0 || !hasConfirmedTransport()) return null
        val longest = maxOf(longestGapMs, if (openCounts) open else 0L)
        val lost = totalGapMs + if (openCounts) open else 0L
        val seen = types.joinToString("/")
        return "signal dropped ${total}x; longest gap ${fmt(longest)}; " +
            "total ${fmt(lost)}; connections $seen"
    }

    /** Flush the summary to CrashReporter and consume the tally. A still-open
     *  window of at least [MIN_REPORT_GAP_MS] is carried over as one drop
     *  with its types; otherwise the open window is forgotten. */
    fun flushTo(context: Context) {
        val report = synchronized(this) {
            if (flushed) return
            // flushed is set only when there is a summary, so a concurrent flush returns early and
            // the same tally is recorded once.
            summary().also { flushed = it != null }
                ?: run {
                    // Nothing to report; forget a short open window.
                    if (lostAtMs > 0L && openGapMs() < MIN_REPORT_GAP_MS) lostAtMs = 0L
                    return
                }
        }
        // Recorded outside the lock so CrashReporter calls never hold the tracker's monitor.
        CrashReporter.record(context, "network", report, "", "one summary per app session")
        CrashReporter.uploadSoon(context)
        synchronized(this) {
            // A long open window keeps lostAtMs set and its types, so the new tally counts it as
            // one drop, while open and once onAvailable closes it. A short one is cleared.
            val carried = openGapMs() >= MIN_REPORT_GAP_MS
            val carriedTypes = if (carried) LinkedHashSet(types) else LinkedHashSet()
            drops = 0; longestGapMs = 0L; totalGapMs = 0L; types.clear(); flushed = false
            if (carried) types.addAll(carriedTypes) else lostAtMs = 0L
        }
    }

    private fun openGapMs(): Long = if (lostAtMs > 0L) nowMs() - lostAtMs else 0L

    private fun rememberType(type: String) {
        if (isConfirmedTransport(type)) {
            // Normalised so "WiFi" and "wifi " are tallied once.
            types.add(type.trim().lowercase())
        }
    }

    /** True when any tallied type is a confirmed transport. */
    @Synchronized fun hasConfirmedTransport(): Boolean = types.any { isConfirmedTransport(it) }

    // Whole seconds, truncated. For example, 3_725_000 ms gives "1h 2m" and 125_000 ms gives "2m
    // 5s".
    private fun fmt(ms: Long): String = (ms / 1000).let {
        if (it >= 3600) "${it / 3600}h ${it % 3600 / 60}m"
        else if (it >= 60) "${it / 60}m ${it % 60}s"
        else "${it}s"
    }

    companion object {
        /** Below this a gap is a handover, not an outage. */
        const val MIN_REPORT_GAP_MS = 60_000L

        /** Only types the platform reports as real transports count. */
        fun isConfirmedTransport(type: String): Boolean = when (type.trim().lowercase()) {
            "wifi", "mobile", "ethernet", "other" -> true
            else -> false
        }
    }
}
