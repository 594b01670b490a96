package com.ixdavan.airlertliveboard.data

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import com.ixdavan.airlertliveboard.AirlertLiveBoardApp

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps crash / diagnostic reports in a small on-disk outbox (SharedPreferences,
 * written with commit() synchronously so a crashing process keeps them) and
 * flushes them to the backend through LiveBoardApi whenever there's network.
 */
object CrashReporter {

    private const val PREFS = "airlert_crash_outbox"
    private const val KEY_ITEMS = "items"
    /**
     * record keeps at most MAX_ITEMS - 1 older reports and appends one, so the outbox never
     * exceeds 15 after a write.
     */
    private const val MAX_ITEMS = 15 // bounds the outbox
    private const val SHELL_PREFS = "airlert_shell_recovery"
    private const val LOW_MEMORY_MIN_GAP_MS = 60 * 60 * 1000L // record a low-memory warning at most once an hour
    /**
     * Counts JS reports for this process only; it resets when the process restarts.
     */
    @Volatile private var jsReportsThisRun = 0

    /** Render a throwable (and its cause chain) to a bounded stack trace. */
    fun stackOf(t: Throwable, maxLines: Int = 60): String {
        val out = StringBuilder()
        var cur: Throwable? = t
        var causes = 0; var lines = 0
        // Covers at most 4 throwables (the outer one plus 3 causes). maxLines counts both frame
        // lines and "Caused by" headers.
        while (cur != null && causes < 4 && lines < maxLines) {
            // Only causes get a header line; the outer throwable's class and message are not
            // written here.
            if (causes > 0) { out.append("Caused by: ").append(cur.javaClass.name).append(": ").append(cur.message ?: "").append('\n'); lines++ }
            for (el in cur.stackTrace) { if (lines >= maxLines) break; out.append("  at ").append(el.toString()).append('\n'); lines++ }
            cur = cur.cause; causes++
        }
        return out.toString()
    }

    /** The last N lines of the stored shell log, as context. */
    fun recentActivity(context: Context, lines: Int = 40): String = try {
        context.getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE)
            .getString("shell_log_current", "")
            .orEmpty().lines().takeLast(lines).joinToString("\n")
    } catch (_: Throwable) { "" }

    /** Record one diagnostic into the outbox (never throws). */
    fun record(context: Context, kind: String, message: String, stack: String, extra: String = "") {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // Unparseable stored JSON restarts from an empty array, dropping old items rather than
            // losing the new report.
            val arr = try { JSONArray(prefs.getString(KEY_ITEMS, "[]")) } catch (_: Exception) { JSONArray() }
            val report = JSONObject()
                .put("kind", kind)
                .put("platform", "android")
                .put("message", message.take(500))
                .put("stack", stack.take(6000))
                .put("context", (extra + (if (extra.isNotBlank()) "\n" else "") + recentActivity(context)).take(8000))
                .put("app_version", "1.5.4")
                .put("version_code", 68)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
                .put("os", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                .put("happened_at", System.currentTimeMillis() / 1000)
            // Keep the most recent MAX_ITEMS - 1 (drop oldest first), then append.
            val keep = JSONArray()
            // With 15 stored, start = 15 - 14 = 1, keeping 14 plus the new one. With 20 stored,
            // start = 6. Under 15, everything is kept.
            val start = if (arr.length() >= MAX_ITEMS) arr.length() - (MAX_ITEMS - 1) else 0
            // Entries that aren't JSON objects are skipped.
            for (i in start until arr.length()) arr.optJSONObject(i)?.let { keep.put(it) }
            keep.put(report)
            // commit() writes synchronously so the report survives a process that dies right
            // after.
            prefs.edit().putString(KEY_ITEMS, keep.toString()).commit()
        } catch (_: Throwable) {}
    }

    /**
     * Record a JS error given as JSON; the message, stack and where fields are
     * used. Capped per process so a render-loop error can't flood the outbox.
     */
    fun recordJsError(context: Context, json: String?) {
        if (jsReportsThisRun >= 5) return
        // Counted before parsing, so malformed payloads also use up the 5-per-process cap.
        jsReportsThisRun++
        try {
            // A null json becomes "", which JSONObject rejects; the throw is swallowed and nothing
            // is recorded.
            val j = JSONObject(json.orEmpty())
            val msg = j.optString("message").take(500)
            val stack = j.optString("stack").take(4000)
            val where = j.optString("where").take(200)
            record(context, "js_error", msg, stack, "page $where")
        } catch (_: Throwable) {}
    }

    /**
     * Record a warning when Android reports low memory (RAM, not storage), with
     * device and app heap figures. Throttled to at most once an hour so a
     * sustained pressure spell can't flood the outbox.
     */
    fun recordLowMemory(context: Context, detail: String) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val last = prefs.getLong("last_low_memory_ms", 0L)
            val now = System.currentTimeMillis()
            // 0 means no warning has been recorded yet.
            if (last > 0 && now - last < LOW_MEMORY_MIN_GAP_MS) return
            // Stored before the figures are gathered, so a failure below still uses up the hour.
            prefs.edit().putLong("last_low_memory_ms", now).apply()

            val mi = ActivityManager.MemoryInfo()
            // If this fails, mi keeps its zero defaults and the report shows 0 MB instead of
            // aborting.
            try { (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(mi) } catch (_: Throwable) {}
            val rt = Runtime.getRuntime()
            // Integer division, so figures are truncated to whole MB.
            val mb = 1024L * 1024
            val ctx = "device avail ${mi.availMem / mb} MB of ${mi.totalMem / mb} MB, low=${mi.lowMemory}; " +
                    "app heap used ${(rt.totalMemory() - rt.freeMemory()) / mb} MB of max ${rt.maxMemory() / mb} MB"
            record(context, "low_memory", detail, "", ctx)
        } catch (_: Throwable) {}
    }

    /**
     * Best-effort: upload any pending reports on a background daemon thread,
     * if the application and network are available. Safe to call from any thread.
     */
    fun uploadSoon(context: Context) {
        try {
            // The application context is captured so the thread holds no Activity.
            val app = context.applicationContext
            Thread {
                try {
                    // Any other Application class gives no api or keyStore, so nothing is
                    // uploaded.
                    val appObj = app as? AirlertLiveBoardApp ?: return@Thread
                    if (!NetworkReachability.hasInternet(app)) return@Thread
                    uploadPending(app, appObj.api, appObj.keyStore.load())
                } catch (_: Throwable) {}
            }.apply { isDaemon = true; start() }
        } catch (_: Throwable) {}
    }

    /** Number of queued reports waiting to upload. */
    fun pendingCount(context: Context): Int = try {
        JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ITEMS, "[]")).length()
    } catch (_: Throwable) { 0 }

    /**
     * Flush pending reports to the backend. Reads the queue, POSTs it, and on
     * success removes ONLY the reports that existed at the start (so a report
     * queued mid-flight is kept). On failure the queue is left intact.
     */
    fun uploadPending(context: Context, api: LiveBoardApi, credentials: AppKeyStore.Credentials?) {
        try {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val items = prefs.getString(KEY_ITEMS, "[]")
            // A null string becomes "", which fails to parse and falls back to an empty array.
            val arr = try { JSONArray(items.orEmpty()) } catch (_: Exception) { JSONArray() }
            if (arr.length() == 0) return
            val body = JSONObject().put("reports", arr)
            val ok = api.postCrashReports(body, credentials)
            if (ok) {
                // Remove only the entries we just sent.
                val current = try { JSONArray(prefs.getString(KEY_ITEMS, "[]")) } catch (_: Exception) { JSONArray() }
                val remaining = JSONArray()
                // Sent entries are matched by content, so a report recorded meanwhile is kept even
                // when recording trimmed the oldest entry off the front.
                val sent = (0 until arr.length()).map { arr.optJSONObject(it)?.toString() }.toSet()
                for (i in 0 until current.length()) current.optJSONObject(i)?.takeIf { it.toString() !in sent }?.let { remaining.put(it) }
                prefs.edit().putString(KEY_ITEMS, remaining.toString()).apply()
            }
        } catch (_: Throwable) {
            // never let reporting take the app down
        }
    }
}
