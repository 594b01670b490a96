package com.ixdavan.airlertliveboard.data

import android.content.Context

/**
 * Last-known outbound notification log per account slot.
 *
 * Outbound is cached into the same per-account slot as the inbound feed,
 * under the "outbound" key.
 */
object OutboundLogCache {

    // Most rows kept in a slot's outbound log.
    private const val MAX_ROWS = 200

    // The old standalone preferences file outbound used to keep.
    private const val LEGACY_PREFS = "airlert_outbound_log_cache"

    /** Convenience for callers that do not need which session was active. */
    fun save(context: Context, messages: List<LiveMessage>) =
        saveFor(context, AccountCache.activeKeyId(context), messages)

    /**
     * Merge [messages] into [keyId]'s outbound log and keep at most
     * [MAX_ROWS] rows.
     */
    fun saveFor(context: Context, keyId: String, messages: List<LiveMessage>) {
        if (keyId.isBlank()) return
        // One timestamp serves the merge and both slot stamps, so they always agree.
        val now = System.currentTimeMillis()
        AccountCache.update(context, keyId) { slot ->
            val existing = MessageFeedCache.readMessages(slot.optJSONArray("outbound"))
            // The cap applies to the merged log, so which rows survive depends on the order
            // FeedMerge.merge returns.
            val merged = FeedMerge.merge(existing, messages, now).take(MAX_ROWS)
            slot.put("outbound", MessageFeedCache.writeMessages(merged))
            // Saving the outbound log also counts as contact with this slot.
            slot.put("outboundSavedAtMs", now)
            slot.put("lastContactMs", now)
        }
    }

    /** Convenience for callers that do not need which session was active. */
    fun load(context: Context): Snapshot? = loadFor(context, AccountCache.activeKeyId(context))

    /** Previous outbound log plus when it was saved, or null if none. */
    fun loadFor(context: Context, keyId: String): Snapshot? {
        if (keyId.isBlank()) return null
        val slot = AccountCache.read(context, keyId)
        val savedAt = slot.optLong("outboundSavedAtMs", 0L)
        // With no save time recorded, any outbound array in the slot is ignored.
        if (savedAt <= 0L) return null
        val messages = MessageFeedCache.readMessages(slot.optJSONArray("outbound"))
        // An empty saved log is reported the same as none.
        if (messages.isEmpty()) return null
        return Snapshot(messages, savedAt)
    }

    /**
     * Clears the old standalone preferences file. Safe to call more than
     * once; errors are ignored.
     */
    fun clearLegacy(context: Context) {
        // Any exception from opening or clearing the file is swallowed, and apply() writes in the
        // background.
        runCatching {
            context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
                .edit().clear().apply()
        }
    }

    /** A saved outbound log and the moment it was saved. */
    data class Snapshot(val messages: List<LiveMessage>, val savedAtMs: Long)
}
