package com.ixdavan.airlertliveboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.PixelCopy
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.bridge.AirlertAndroidBridge
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import org.json.JSONTokener

class LiveBoardWebActivity : AppCompatActivity() {

    companion object

    internal lateinit var binding: ActivityLiveWebBinding
    internal lateinit var web: WebView
    private var bridge: AirlertAndroidBridge? = null

    // Shell timeline, copied into the health report
    private val shellLog = ArrayDeque<String>()

    // Health-report gate: the 4-screenshot burst + page snapshot takes ~5s, so block
    // re-entry.
    private var healthReportRunning = false;

    /**
     * PixelCopy is async; bridged to suspend via a cancellable continuation.
     * Falls back to a software draw when the copy fails; returns null only if that fails too.
     */
    internal suspend fun captureWebViewFrame(w: Int, h: Int): Bitmap? {
        // With no window, PixelCopy is skipped and the software draw is the only attempt.
        if (window != null) {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val pos = IntArray(2)
            web.getLocationInWindow(pos)
            // PixelCopy takes window coordinates, so the rect starts at the WebView's on-screen
            // offset and spans the requested size.
            val webRect = Rect(pos[0], pos[1], pos[0] + w, pos[1] + h)

            val ok = suspendCancellableCoroutine<Boolean> { cont: CancellableContinuation<Boolean> ->
                try {
                    PixelCopy.request(
                        window,
                        webRect,
                        bmp,
                        PixelCopy.OnPixelCopyFinishedListener { result ->
                            cont.resume(result == PixelCopy.SUCCESS)
                        },
                        Handler(Looper.getMainLooper())
                    )
                } catch (e: Exception) {
                    cont.resume(false) { _ -> }
                }
            }

            if (ok) return bmp
            // The failed bitmap is freed before the fallback allocates a new one, so two full-size
            // buffers never exist at once.
            bmp.recycle()
        }

        // Fallback: software draw (blank for SurfaceView/GL video, but non-crashing)
        return runCatching {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            web.draw(canvas)
            bmp
        }.getOrNull()
    }

    internal fun saveBitmapToGallery(bitmap: Bitmap, name: String): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/AIRlert")
                }
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                // The elvis here only catches a null stream. PNG is lossless, so the quality value
                // of 95 is ignored.
                contentResolver.openOutputStream(uri)?.use { os ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 95, os)
                } ?: return false
                true
            } else {
                // Older releases: the PNG goes to the app cache dir
                val file = File(cacheDir, name)
                // Before Q the file lands in the app cache, not the gallery. Reusing a name
                // overwrites the earlier file.
                FileOutputStream(file).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 95, fos)
                }
                true
            }
        } catch (e: Exception) {
            // Any failure while inserting or writing is reported as false and is never rethrown.
            false
        }
    }

    /**
     * Returns the page's window.__airlertDiagSnapshot() output via callback.
     * The callback is one-shot: whichever of the page answer, the evaluate failure
     * or the 3s timeout comes first is delivered, the rest are dropped.
     */
    private fun pageSnapshotAsync(onDone: (String) -> Unit) {
        // Both callers of finish (the evaluateJavascript callback and the posted timeout) run on
        // the main thread, so this plain flag is enough to keep delivery to exactly one call.
        var delivered = false
        fun finish(s: String) {
            if (!delivered) {
                delivered = true
                onDone(s)
            }
        }
        // Guarded: on a dead/dying renderer the evaluate call can throw instead of
        // just never calling back — the caller must still get its one callback,
        // otherwise the health-report gate never reopens.
        try {
            // The timeout below is always posted, even after the page has answered. The later call
            // is then dropped by finish.
            web.evaluateJavascript("(function(){try{return window.__airlertDiagSnapshot?window.__airlertDiagSnapshot():'(page loaded but has no black box - old cached page?)';}catch(e){return 'page snapshot failed: '+e;}})()") { raw ->
                // evaluateJavascript returns JSON-encoded string → unquote it
                val result = if (raw == null || raw == "null") {
                    "(no response from page)"
                } else {
                    try {
                        // The result arrives JSON-encoded, so a page string comes back quoted:
                        // "\"ok\"" unquotes to ok. Non-string results pass through as their JSON
                        // text.
                        org.json.JSONTokener(raw).nextValue()?.toString() ?: raw
                    } catch (_: Exception) {
                        raw
                    }
                }
                finish(result)
            }
        } catch (e: Exception) {
            finish("(webview evaluate failed - renderer dead)")
        }
        // If the page never answers, deliver the placeholder after 3s.
        binding.root.postDelayed(
            { finish("(page did not respond within 3s - renderer frozen or dead)") },
            3_000L
        )
    }

    /**
     * Builds the full health report (verdict, native info, shell timelines, last crash,
     * screenshot burst result and page snapshot) and copies it to the clipboard; shares
     * the text via the bridge if the clipboard fails.
     */
    private fun copyHealthReport() {
        // The flag is only cleared inside the pageSnapshotAsync callback. That callback is
        // guaranteed to run once, so the gate always reopens.
        if (healthReportRunning) return
        healthReportRunning = true
        Toast.makeText(this, "Building health report — taking 4 screenshots over 5s…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val screenshots = captureScreenshotBurst(4, 1600L)
            val verdict = healthVerdict()
            val native = nativeDebugInfo()
            // Anything that appends to shellLog has to lock the same monitor for this copy to be
            // consistent.
            val timeline = synchronized(shellLog) { shellLog.joinToString("\n") }
            val prefs = getSharedPreferences("airlert_shell_recovery", Context.MODE_PRIVATE)
            // getString is declared nullable even when given a default, so this normalises the
            // result to "".
            val lastCrash = prefs.getString("last_crash", "") ?: ""
            val previousLog = prefs.getString("shell_log_previous", "") ?: ""
            // The page snapshot is taken last, after the screenshot burst, so it shows the page as
            // it is once the burst has finished.
            pageSnapshotAsync { page ->
                val report = listOf(
                    "===== AIRlert LIVE HEALTH REPORT =====",
                    verdict,
                    "",
                    native,
                    "=== shell timeline (this session) ===",
                    if (timeline.isBlank()) "(empty)" else timeline,
                    "",
                    "=== previous session (before last restart/crash) ===",
                    if (previousLog.isBlank()) "(none recorded)" else previousLog,
                    "",
                    "=== last crash ===",
                    if (lastCrash.isBlank()) "(no crash recorded)" else lastCrash,
                    "",
                    screenshots,
                    "",
                    page,
                    "===== END REPORT ====="
                ).joinToString("\n")
                try {
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("AIRlert LIVE health report", report))
                    Toast.makeText(
                        this@LiveBoardWebActivity,
                        "Health report copied — paste it into the support chat. Screenshots are in Gallery → Pictures/AIRlert.",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (_: Exception) {
                    bridge?.shareText("AIRlert LIVE health report", report)
                }
                // This sits outside the try, so the gate is cleared even when the clipboard fails
                // or bridge is null and nothing gets shared.
                healthReportRunning = false
            }
        }
    }

    /**
     * Copies the native debug info plus the page's black box (window.__airlertDiagSnapshot)
     * to the clipboard for one paste into the support chat; shares the text via the
     * bridge if the clipboard fails.
     */
    private fun copyDebugSnapshot() {
        val native = nativeDebugInfo()
        // Unlike the health report, this has no re-entry gate. Each call takes its own snapshot
        // and overwrites the clipboard.
        pageSnapshotAsync { page ->
            val report = native + "\n" + page
            try {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("AIRlert LIVE debug snapshot", report))
                Toast.makeText(this, "Debug snapshot copied — paste it into the support chat", Toast.LENGTH_LONG).show()
            } catch (_: Exception) {
                bridge?.shareText("AIRlert LIVE debug snapshot", report)
            }
        }
    }

    /**
     * Silent failure report (bg_fail), fire-and-forget on IO: telemetry failures are
     * swallowed and never surface in the UI.
     */
    private fun reportFail(msg: String) {
        // Without stored credentials, nothing is sent.
        val creds = getApp().keyStore.load() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                // The message is cut to its first 400 characters before sending.
                getApp().api.postEvent(
                    creds,
                    JSONObject()
                        .put("event_type", "bg_fail")
                        .put("severity", "warning")
                        .put("message", msg.take(400))
                        .put("apk_version", "1.5.4")
                )
            }
        }
    }
}
