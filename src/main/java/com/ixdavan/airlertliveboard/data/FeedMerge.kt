package com.ixdavan.airlertliveboard.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Cache-and-merge for the feed: fold newly fetched messages into the held copy, drop what
 * has aged out and keep the newest rows.
 */
object FeedMerge {

    /** Held data saved longer ago than this is not trusted for an incremental fetch. */
    const val FULL_REFRESH_AFTER_MS = 24L * 60L * 60L * 1000L

    /** Keep this much history locally - 7 days. */
    const val KEEP_DAYS = 7
    /**
     * 7 × 86_400_000 = 604_800_000 ms.
     */
    const val KEEP_MS = KEEP_DAYS * 24L * 60L * 60L * 1000L

    /** The most rows one merge keeps. */
    const val MAX_ROWS = 500

    /** How far behind the newest held row an incremental fetch starts. */
    const val OVERLAP_MS = 2L * 60L * 1000L

    /**
     * The `from` point of an incremental fetch, in Unix seconds, or null when a full sync is
     * needed.
     */
    fun fromTsSeconds(newestHeldMs: Long, savedAtMs: Long, nowMs: Long): Long? {
        if (newestHeldMs <= 0L) return null          // nothing held yet - full sync
        if (savedAtMs <= 0L) return null              // no record of when it was saved - full sync
        if (nowMs - savedAtMs > FULL_REFRESH_AFTER_MS) return null // held data too old to trust the gap
        // Re-request a little before the newest held row; mergeAdd() overwrites those rows by
        // id, so the overlap costs no duplicates.
        val since = newestHeldMs - OVERLAP_MS
        // A newest row within OVERLAP_MS of 0 would ask from epoch or earlier, so a full sync is
        // asked for instead.
        if (since <= 0L) return null
        // from_ts is a Unix timestamp.
        return since / 1000L
    }

    /**
     * Fold [fresh] into [cached] and drop what has aged out.
     *
     * [nowMs] is the caller's now, so this is testable without a fake clock.
     */
    fun merge(cached: List<LiveMessage>, fresh: List<LiveMessage>, nowMs: Long): List<LiveMessage> {
        // The sort below is stable, so rows with equal timestamps keep this insertion order.
        val byId = LinkedHashMap<String, LiveMessage>(cached.size + fresh.size)
        val unkeyed = ArrayList<LiveMessage>()
        for (m in cached) mergeAdd(unkeyed, byId, m)
        for (m in fresh) mergeAdd(unkeyed, byId, m) // later (fresh) wins on a shared id

        val cutoff = nowMs - KEEP_MS

        // Prune after merging.
        val all = byId.values + unkeyed
        // Unparseable rows get 0, survive the cutoff and sort after every dated row, so MAX_ROWS
        // drops them first.
        val kept = all.filter { m ->
            val ts = parseTs(m.createdAt)
            // Unparseable timestamps are kept rather than silently discarded.
            ts <= 0L || ts >= cutoff
        }

        // Newest first, capped at MAX_ROWS.
        return kept.sortedByDescending { parseTs(it.createdAt) }.take(MAX_ROWS)
    }

    /**
     * Rows with an id are keyed by it, so a later copy replaces the earlier one. Rows without
     * an id are kept unless one with the same createdAt and message is already held.
     */
    private fun mergeAdd(unkeyed: ArrayList<LiveMessage>, byId: LinkedHashMap<String, LiveMessage>, m: LiveMessage) {
        val id = m.id.trim()
        if (id.isEmpty()) {
            // Unlike keyed rows, the first copy of an unkeyed duplicate is kept.
            if (unkeyed.none { it.createdAt == m.createdAt && it.message == m.message }) unkeyed.add(m)
        } else {
            byId[id] = m
        }
    }

    /**
     * Parse the mixed formats the server hands us for created_at: a Unix timestamp in
     * seconds or millis, or a date-time string. A string without a zone is read in the
     * device's local time. Returns 0 when nothing matches.
     */
    fun parseTs(raw: String?): Long {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return 0L

        // Epoch seconds or millis, all digits.
        if (s.all(Char::isDigit)) {
            val n = s.toLongOrNull() ?: return 0L
            // Ten digits or fewer are seconds, e.g. "1234567890" becomes 1_234_567_890_000 ms.
            // Longer runs are taken as ms. Over 19 digits, toLongOrNull fails and 0 is returned.
            return if (s.length <= 10) n * 1000L else n   // 10 digits = seconds
        }

        // This lets "yyyy-MM-dd HH:mm:ss" strings match the 'T' patterns.
        val norm = s.replace(' ', 'T')
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm",
        )
        // parse() may stop before the end of the string, so order matters. Zoned formats come
        // before zoneless ones, which would otherwise match the prefix and drop the offset.
        for (fmt in formats) {
            try {
                val sdf = SimpleDateFormat(fmt, Locale.UK)
                // A trailing 'Z' means UTC (not a literal) - parse it in UTC, not device time.
                if (fmt.endsWith("'Z'")) sdf.timeZone = TimeZone.getTimeZone("UTC")
                sdf.isLenient = false
                val d = sdf.parse(norm)
                if (d != null) return d.time
            } catch (_: Exception) { /* try next format */ }
        }
        return 0L
    }

    /**
     * An empty list, or one with no parseable createdAt, gives 0, which fromTsSeconds treats as
     * nothing held.
     */
    fun newestMs(messages: List<LiveMessage>): Long =
        messages.maxOfOrNull { parseTs(it.createdAt) } ?: 0L
}
