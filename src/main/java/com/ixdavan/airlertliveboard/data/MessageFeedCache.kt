/*
 * Keeps each account's last-known message feed in its AccountCache slot. saveFor merges every
 * fetch into the stored list via FeedMerge and stamps the save and contact times. loadFor turns a
 * slot back into a Snapshot, and fromTsSeconds derives a replay point from the stored newest
 * timestamp and save time. When the active slot yields nothing, load falls back once to adopting
 * the older single-feed preferences store. writeMessages and readMessages are the JSON round trip
 * that all of these paths share.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Last-known messages, persisted per account so one subscriber's feed never
 *  shows up under another account's key. */
object MessageFeedCache {

    fun save(context: Context, messages: List<LiveMessage>, label: String) =
        saveFor(context, AccountCache.activeKeyId(context), messages, label)

    /** Merge a fetch into the account's cached feed via [FeedMerge] and stamp
     *  the save and contact times. */
    fun saveFor(context: Context, keyId: String, messages: List<LiveMessage>, label: String) {
        // A blank key has no account to file under, so nothing is written rather than filing a
        // feed under an empty key.
        if (keyId.isBlank()) return
        // One timestamp serves the merge, savedAtMs and lastContactMs, so all three agree for this
        // save.
        val now = System.currentTimeMillis()
        AccountCache.update(context, keyId) { slot ->
            val existing = readMessages(slot.optJSONArray("messages"))
            val merged = FeedMerge.merge(existing, messages, now)
            slot.put("messages", writeMessages(merged))
            slot.put("messagesLabel", label)
            slot.put("savedAtMs", now)
            slot.put("lastContactMs", now)
            // The newest timestamp is stored separately so fromTsSeconds can read it without
            // parsing the whole messages array.
            slot.put("newestMessageTs", FeedMerge.newestMs(merged))
        }
    }

    /** Record a contact with the server without touching the cached feed. */
    fun noteContact(context: Context, keyId: String) {
        if (keyId.isBlank()) return
        AccountCache.update(context, keyId) { slot ->
            slot.put("lastContactMs", System.currentTimeMillis())
        }
    }

    /** The newest cold-start catch-up should replay from,
     *  per the rules in [FeedMerge.fromTsSeconds]. */
    fun fromTsSeconds(context: Context, keyId: String): Long? {
        if (keyId.isBlank()) return null
        val cached = AccountCache.read(context, keyId)
        return FeedMerge.fromTsSeconds(
            cached.optLong("newestMessageTs", 0L),
            cached.optLong("savedAtMs", 0L),
            System.currentTimeMillis(),
        )
    }

    fun load(context: Context): Snapshot? {
        val keyId = AccountCache.activeKeyId(context)
        // Legacy adoption runs only when the active account's slot yields no snapshot.
        return loadFor(context, keyId) ?: adoptLegacy(context, keyId)
    }

    fun loadFor(context: Context, keyId: String): Snapshot? {
        if (keyId.isBlank()) return null
        val slot = AccountCache.read(context, keyId)
        val savedAt = slot.optLong("savedAtMs", 0L)
        // A slot that was never saved reads savedAtMs as 0 and counts as absent. A slot whose
        // messages array is empty also counts as absent.
        if (savedAt <= 0L) return null
        val messages = readMessages(slot.optJSONArray("messages"))
        if (messages.isEmpty()) return null
        return Snapshot(
            messages = messages,
            savedAtMs = savedAt,
            label = slot.optString("messagesLabel"),
            lastContactMs = slot.optLong("lastContactMs", savedAt),
        )
    }

    /**
     * Empty means loadFor returned null: a blank key, a slot never saved, or a saved slot with
     * zero messages.
     */
    fun isEmptyFor(context: Context, keyId: String): Boolean = loadFor(context, keyId) == null

    data class Snapshot(
        val messages: List<LiveMessage>,
        val savedAtMs: Long,
        val label: String,
        /** Last contact with the server. Slots that never wrote it fall back
         *  to savedAtMs. */
        val lastContactMs: Long = savedAtMs,
    )

    // One-time migration from the pre-multi-subscriber single feed cache,
    // adopted into the current account's slot and then wiped.
    private const val LEGACY_PREFS = "airlert_simple_feed_cache"
    private const val LEGACY_JSON = "messages_json"
    private const val LEGACY_SAVED_AT = "saved_at_ms"
    private const val LEGACY_LABEL = "subtitle_label"

    private fun adoptLegacy(context: Context, keyId: String): Snapshot? {
        val prefs = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString(LEGACY_JSON, null) ?: return null
        val savedAt = prefs.getLong(LEGACY_SAVED_AT, 0L)
        val label = prefs.getString(LEGACY_LABEL, "") ?: ""
        // The legacy store is cleared as soon as a string is found, before any check. A blank key,
        // a zero save time or unparsable JSON therefore still discards it, and adoption is not
        // tried again.
        prefs.edit().clear().apply()
        if (keyId.isBlank() || savedAt <= 0L) return null
        val messages = try {
            // The JSONArray constructor throws on malformed text, which ends adoption with null.
            readMessages(JSONArray(json))
        } catch (_: Exception) {
            return null
        }
        if (messages.isEmpty()) return null
        // Legacy messages are written directly without FeedMerge. lastContactMs takes the old save
        // time because the legacy store kept no contact time.
        AccountCache.update(context, keyId) { slot ->
            slot.put("messages", writeMessages(messages))
            slot.put("messagesLabel", label)
            slot.put("savedAtMs", savedAt)
            slot.put("lastContactMs", savedAt)
            slot.put("newestMessageTs", FeedMerge.newestMs(messages))
        }
        return Snapshot(messages, savedAt, label, lastContactMs = savedAt)
    }

    internal fun writeMessages(messages: List<LiveMessage>): JSONArray {
        val arr = JSONArray()
        messages.forEach { m ->
            arr.put(
                JSONObject()
                    .put("id", m.id)
                    .put("hubName", m.hubName)
                    .put("message", m.message)
                    .put("severity", m.severity)
                    .put("location", m.location)
                    .put("createdAt", m.createdAt)
                    .put("outboundStatus", m.outboundStatus)
            )
        }
        return arr
    }

    internal fun readMessages(arr: JSONArray?): List<LiveMessage> {
        if (arr == null) return emptyList()
        val list = ArrayList<LiveMessage>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, and missing fields are read as empty
            // strings by optString.
            val o = arr.optJSONObject(i) ?: continue
            list.add(
                LiveMessage(
                    id = o.optString("id"),
                    hubName = o.optString("hubName"),
                    message = o.optString("message"),
                    severity = o.optString("severity"),
                    location = o.optString("location"),
                    createdAt = o.optString("createdAt"),
                    outboundStatus = o.optString("outboundStatus"),
                )
            )
        }
        return list
    }
}
