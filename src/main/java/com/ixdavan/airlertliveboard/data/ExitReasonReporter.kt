package com.ixdavan.airlertliveboard.data

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Android records, for every time it stops the app, why it stopped it and (for some reasons)
 * a trace of what the app was doing at the time.
 *
 * On each launch we ask Android what happened to our earlier processes and forward the exits
 * that point at a fault in the app (see [kindFor]) to [CrashReporter].
 */
object ExitReasonReporter {

    /**
     * Renaming this file or the key below loses the stored mark, and the next launch baselines
     * again instead of reporting.
     */
    private const val PREFS = "airlert_exit_reasons"
    private const val KEY_LAST_TS = "last_handled_ts"

    /** How much of the trace to forward. */
    private const val TRACE_BYTES = 6 * 1024

    /**
     * Read each new exit Android has recorded for us since the last launch and forward it.
     * Best-effort: a failure here must never stop the app starting.
     */
    fun reportNew(context: Context) {
        // The exit history only exists from Android 11 (API 30).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        reportNew30(context)
    }

    /**
     * runCatching swallows any failure in the block below, so a broken service or preference read
     * only skips reporting and never stops the app starting.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun reportNew30(context: Context) = runCatching {
        // Without the service nothing is read and the stored mark stays as it was.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return@runCatching
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val lastHandled = prefs.getLong(KEY_LAST_TS, 0L)

        // Android keeps more than one. Only exits newer than the newest one already handled
        // are reported.
        val exits = am.getHistoricalProcessExitReasons(context.packageName, 0, 5)

        // A stored value of 0 means no exit has been handled yet. The baseline is written and
        // nothing is forwarded, so the next launch reports only exits newer than it.
        if (shouldBaselineOnly(lastHandledTs = lastHandled)) {
            // First launch with this code. Forwarding the whole retained history now would
            // report old exits as though they were news. Start counting from what is already
            // there and say nothing.
            prefs.edit().putLong(KEY_LAST_TS, baselineTimestamp(exits.maxOfOrNull { it.timestamp } ?: 0L, System.currentTimeMillis())).apply()
            return@runCatching
        }

        var newest = lastHandled
        // Oldest first, so exits reach CrashReporter in the order they happened.
        for (info in exits.sortedBy { it.timestamp }) {
            // Exits at or before the stored timestamp were handled or baselined on an earlier
            // launch. One sharing that exact timestamp is skipped too.
            if (info.timestamp <= lastHandled) continue
            if (info.timestamp > newest) newest = info.timestamp

            // Unreported reasons still advance newest, so they are not re-examined next launch.
            val kind = kindFor(info.reason) ?: continue
            record(context, kind, info)
        }
        // Written only when something newer was seen, so the stored mark never moves backwards.
        if (newest > lastHandled) prefs.edit().putLong(KEY_LAST_TS, newest).apply()
    }

    /**
     * Which exit reasons are worth reporting, and under which kind. The rest are not
     * reported.
     */
    fun kindFor(reason: Int): String? = when (reason) {
        // The app exited on its own.
        ApplicationExitInfo.REASON_EXIT_SELF                -> null
        // Android had to take the app to free memory. This never throws, so it never
        // reaches a crash handler.
        ApplicationExitInfo.REASON_LOW_MEMORY               -> "low_memory"
        ApplicationExitInfo.REASON_CRASH,
        ApplicationExitInfo.REASON_CRASH_NATIVE             -> "crash"
        // The main thread did not answer.
        ApplicationExitInfo.REASON_ANR                      -> "anr"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        ApplicationExitInfo.REASON_FREEZER                  -> "freeze"
        else                                                -> null
    }

    private fun record(context: Context, kind: String, info: ApplicationExitInfo) {
        // Descriptions are capped at 400 characters. A null description becomes "" and the " - "
        // part is left out.
        val detail = (info.description ?: "").take(400)
        val message = buildString {
            append("Android exit: ").append(reasonName(info.reason))
            if (detail.isNotBlank()) append(" - ").append(detail)
        }
        val trace = readTrace(info)
        // A low-memory exit has no trace; the memory snapshot Android attached to the exit
        // is what tells one from another.
        if (kind == "low_memory") {
            CrashReporter.record(
                context,
                "low_memory",
                message,
                "",
                buildString {
                    append("importance ").append(info.importance)
                    // Android gives pss and rss in kB, so dividing by 1024 gives MB, e.g. 524288
                    // kB becomes 512 MB.
                    append("; pss ").append(info.pss / 1024).append(" MB")
                    append("; rss ").append(info.rss / 1024).append(" MB; ")
                    append(extra(info))
                },
            )
        } else {
            CrashReporter.record(context, kind, message, trace, extra(info))
        }
    }

    /**
     * At most TRACE_BYTES are kept. A longer trace is cut and any read failure gives "". No trace
     * stream also gives "".
     */
    private fun readTrace(info: ApplicationExitInfo): String = runCatching {
        info.traceInputStream?.use { stream ->
            val buf = ByteArray(TRACE_BYTES)
            var read = 0
            // One read may return fewer bytes than asked, so this loops until the buffer is full
            // or read reports end of stream (-1).
            while (read < buf.size) {
                val n = stream.read(buf, read, buf.size - read)
                if (n <= 0) break
                read += n
            }
            String(buf, 0, read, Charsets.UTF_8)
        }.orEmpty()
    }.getOrDefault("")

    private fun extra(info: ApplicationExitInfo): String {
        // The time is formatted in the device's default time zone.
        val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date(info.timestamp))
        return "exit at $at, status ${info.status}, process ${info.processName}"
    }

    fun reasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR                      -> "ANR (the app froze)"
        ApplicationExitInfo.REASON_CRASH                    -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE             -> "native crash"
        // Android took the app to keep the device responsive, not because the app did
        // anything itself. Say so plainly.
        ApplicationExitInfo.REASON_LOW_MEMORY               -> "low memory (Android took the app)"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive resource usage"
        ApplicationExitInfo.REASON_FREEZER                  -> "frozen by Android"
        ApplicationExitInfo.REASON_USER_REQUESTED           -> "closed by the user"
        ApplicationExitInfo.REASON_EXIT_SELF                -> "exited itself"
        ApplicationExitInfo.REASON_SIGNALED                 -> "signalled"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE        -> "permission change"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE   -> "initialisation failure"
        ApplicationExitInfo.REASON_OTHER                    -> "other"
        else                                                -> "reason $reason"
    }

    // ---------------------------------------------------------------------------------
    // Pure decisions, kept as plain functions so they can be tested without the system
    // service; reportNew30 only does the I/O around them.
    // ---------------------------------------------------------------------------------

    /**
     * The timestamp to remember on a first launch so that nothing already on the system's
     * record is reported: the newest recorded exit, or [nowMs] when there is none.
     */
    fun baselineTimestamp(newestExitTs: Long, nowMs: Long): Long =
        if (newestExitTs > 0L) newestExitTs else nowMs

    /** Whether this launch has no handled timestamp yet, i.e. is the first one with this code. */
    fun shouldBaselineOnly(lastHandledTs: Long): Boolean = lastHandledTs <= 0L
}
