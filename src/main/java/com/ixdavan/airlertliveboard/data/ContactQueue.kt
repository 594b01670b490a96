/*
 * Holds outgoing contact messages in a JSON array in private shared preferences and posts them one
 * at a time as JSON to a fixed endpoint. enqueue stamps and appends a message. flush drains the
 * array, drops entries older than seven days and keeps those whose post fails. enqueueAndSend runs
 * both on the IO dispatcher and reports whether the message is still waiting. queueLock guards
 * each read-modify-write of the stored array, while flush is synchronized on the object so two
 * flushes never post the same entries at once.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Ask Us menu — POST to api/v1/app_contact/. */
object ContactQueue {
    private const val PREFS = "airlert_ask_us"
    private const val KEY_INSTALL = "install_id"
    private const val KEY_QUEUE = "queue_json"
    /**
     * Seven days in milliseconds, 7 × 24 × 60 × 60 × 1000 = 604800000; older queued entries are
     * discarded unsent.
     */
    private const val MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L
    private val queueLock = Any()

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    fun sendUrl(): String =
        "https://portal.example/php/api/v1/app_contact/send.php"

    /**
     * Creates a random UUID on first call and returns the stored value afterwards; a blank stored
     * value counts as missing and is replaced.
     */
    fun installId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_INSTALL, null)?.trim().orEmpty()
        if (existing.isNotEmpty()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_INSTALL, created).apply()
        return created
    }

    fun enqueue(context: Context, payload: JSONObject) {
        // This changes the caller's object, and flush reads this timestamp for its age check.
        payload.put("queued_at", System.currentTimeMillis())
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        synchronized(queueLock) {
            val array = JSONArray(prefs.getString(KEY_QUEUE, "[]") ?: "[]")
            array.put(payload)
            prefs.edit().putString(KEY_QUEUE, array.toString()).apply()
        }
    }

    @Synchronized
    fun flush(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val array = JSONArray(prefs.getString(KEY_QUEUE, "[]") ?: "[]")
        // With an empty queue, returns at once without posting or rewriting preferences.
        if (array.length() == 0) return 0
        val remaining = JSONArray()
        val now = System.currentTimeMillis()
        var sent = 0
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            // An entry without a timestamp counts as queued now, so it is never dropped as too
            // old.
            val queuedAt = item.optLong("queued_at", now)
            // Expired entries are left out of the remaining array, so they are lost without being
            // sent.
            if (now - queuedAt > MAX_AGE_MS) continue
            // The timestamp is taken off so it is not posted, then restored on failure so the
            // entry keeps its original age.
            item.remove("queued_at")
            if (postNow(item)) {
                sent++
            } else {
                item.put("queued_at", queuedAt)
                remaining.put(item)
            }
        }
        synchronized(queueLock) {
            // Items enqueued while this flush was posting stand after the ones it read, and stay.
            val latest = JSONArray(prefs.getString(KEY_QUEUE, "[]") ?: "[]")
            for (i in array.length() until latest.length()) remaining.put(latest.opt(i))
            prefs.edit().putString(KEY_QUEUE, remaining.toString()).apply()
        }
        // Counts only successful posts; expired and unparseable entries are not included.
        return sent
    }

    /** Whether [enqueueAndSend] got the message out now or left it queued for a later [flush]. */
    enum class SendResult { SENT, QUEUED }

    /** Queues [payload], then sends the queue at once through [flush], off the main thread. */
    suspend fun enqueueAndSend(context: Context, payload: JSONObject): SendResult = withContext(Dispatchers.IO) {
        enqueue(context, payload)
        flush(context)
        // flush keeps what it could not send, so the message is still queued if an equal entry is left.
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val left = JSONArray(prefs.getString(KEY_QUEUE, "[]") ?: "[]")
        val mine = payload.toString()
        if ((0 until left.length()).any { left.optJSONObject(it)?.toString() == mine }) SendResult.QUEUED else SendResult.SENT
    }

    /**
     * Success needs a 2xx status, a body that parses as a JSON object, and "ok": true in it; any
     * exception, including a network failure, gives false.
     */
    fun postNow(payload: JSONObject): Boolean {
        return try {
            val body = payload.toString().toRequestBody(jsonMedia)
            val request = Request.Builder()
                .url(sendUrl())
                .post(body)
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) return@use false
                val json = runCatching { JSONObject(text) }.getOrNull() ?: return@use false
                json.optBoolean("ok", false)
            }
        } catch (e: Exception) {
            false
        }
    }
}
