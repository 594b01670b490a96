package com.ixdavan.airlertliveboard

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.data.CrashReporter
import com.ixdavan.airlertliveboard.data.HostFailover
import com.ixdavan.airlertliveboard.data.HuaweiRendererGuard
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveBoardWebActivity : AppCompatActivity() {

    var boardUrl: String? = null
    lateinit var web: WebView
    lateinit var binding: ActivityLiveWebBinding

    /** True once the board page has reported that it is ready. */
    var pageReady = false
    /**
     * True once the WebView's renderer process has gone away. A dead renderer can't resume,
     * so the WebView has to be recreated.
     */
    private var rendererGone = false
    /** Debounces scheduleReconnect: only the LATEST caller's check runs (no reconnect storms). */
    private var reconnectJob: Job? = null
    /**
     * Watchdog armed whenever a board page load starts. If the page never becomes ready within
     * [BOOT_WATCHDOG_MS] it triggers a restart.
     */
    private var bootWatchdogJob: Job? = null

    /**
     * JavaScript ping/pong bookkeeping for [pingRenderer]: a ping left unanswered for
     * [JS_PING_RENDERER_TIMEOUT_MS] means the renderer is frozen.
     */
    private var jsPingSentMs = 0L
    private var lastJsPongMs = 0L
    companion object {
        /** Give up on a page load after this long and restart (restartAfterRendererDeath). */
        private const val BOOT_WATCHDOG_MS = 40_000L
        /** Tick interval of the Huawei keep-alive loop. */
        private const val HUAWEI_KEEPALIVE_TICK_MS = 60_000L
        /** The in-place rebuild counter resets once the last rebuild is older than this. */
        private const val IN_PLACE_REBUILD_COOLDOWN_MS = 10L * 60_000L
        /** How long a JS ping may stay unanswered before the renderer counts as frozen. */
        private const val JS_PING_RENDERER_TIMEOUT_MS = 70L * 1000L

    }

    private var huaweiKeepaliveJob: Job? = null
    private var boardReadyAtMs = 0L
    private var lastHuaweiYieldMs = 0L
    private var inPlaceRebuilds = 0
    private var lastInPlaceRebuildMs = 0L

    /**
     * Probe a host by fetching the canary `airlert_php_ok.php` with 3s timeouts; the host is ok
     * when [HostFailover.probeLooksOk] accepts the response code and the first 64 chars of the
     * body. Opens a fresh connection per call, so it's safe to call repeatedly.
     */
    fun probeHost(h: HostFailover.Host): Boolean {
        var ok = false
        try {
            // trimEnd keeps one slash whether or not portalBase ends with '/'.
            val conn = URL("${h.portalBase.trimEnd('/')}/airlert_php_ok.php").openConnection() as HttpURLConnection
            conn.connectTimeout = 3000; conn.readTimeout = 3000; conn.requestMethod = "GET"
            val code = conn.responseCode
            // An error status makes inputStream throw. The body is then empty, and the check rests
            // on the code alone.
            val body = try { conn.inputStream.bufferedReader().use { it.readText().take(64) } } catch (_: Exception) { "" }
            conn.disconnect()
            ok = HostFailover.probeLooksOk(code, body)
        } catch (_: Exception) { /* host unreachable */ }
        // Any connect, timeout or protocol failure leaves ok false.
        return ok
    }

    /**
     * Cancels any pending reconnect (latest caller wins) and, after [delayMs], reloads the board
     * only if the link is usable and the active host passes the canary probe on an IO thread;
     * otherwise schedules a short re-check.
     */
    fun scheduleReconnect(delayMs: Long) {
        // The recursive calls below also cancel this very job. That is harmless because nothing
        // follows them.
        reconnectJob?.cancel()
        reconnectJob = lifecycleScope.launch {
            delay(delayMs)
            // While offline, this re-checks every 2s without probing the host.
            if (!isNetworkUsable()) { scheduleReconnect(2000); return@launch }
            // The network probe runs off the main thread. The reload below stays on the lifecycle
            // scope's thread.
            val ok = withContext(Dispatchers.IO) {
                val h = HostFailover.intCurrent(this@LiveBoardWebActivity)
                probeHost(h)
            }
            if (ok) {
                applyOfflineAwareCacheMode()
                // A stored last board URL, when present, replaces the current one.
                lastBoardUrl()?.let { boardUrl = it }
                val url = boardUrl
                if (!url.isNullOrBlank()) {
                    slog("scheduleReconnect → reload")
                    web.loadUrl(withOpenAi(withFocusDataId(url)))
                    startBootWatchdog()
                }
            } else {
                scheduleReconnect(2000)   // host not up yet — re-check until it is
            }
        }
    }

    /** Arm (or re-arm) the blank-screen watchdog for a fresh board page load. */
    fun startBootWatchdog() {
        bootWatchdogJob?.cancel()
        bootWatchdogJob = lifecycleScope.launch {
            delay(BOOT_WATCHDOG_MS)
            // A later page load re-arms this job, so only the newest load can fire a restart.
            if (isActive && !pageReady) {
                slog("bootWatchdog FIRED (page not ready after ${BOOT_WATCHDOG_MS / 1000}s)")
                reportFail("board boot watchdog: page never became ready — restarting WebView")
                restartAfterRendererDeath("Board did not load — restarting…")
            }
        }
    }

    /**
     * Active freeze check (one JS eval). A frozen renderer never reports itself as gone, so send
     * a ping and restart if the previous ping got no pong within seventy seconds. Skipped while
     * the page isn't ready or the renderer is gone.
     */
    private fun pingRenderer() {
        // The freeze check is skipped before the page is ready, so slow boots are left to the boot
        // watchdog.
        if (!pageReady || rendererGone) return
        val now = System.currentTimeMillis()
        val sent = jsPingSentMs
        // Needs a ping still outstanding (no pong stamped after it) for over 70s. Example: ping
        // sent at t=0, no pong, next call at t=71s restarts; the same call at t=69s just sends a
        // new ping.
        if (sent > 0L && lastJsPongMs < sent && now - sent > JS_PING_RENDERER_TIMEOUT_MS) {
            reportFail("webview renderer unresponsive (no JS pong) — restarting")
            restartAfterRendererDeath("Board frozen — restarting…")
            return
        }
        // Stamped before evaluating, so a pong from this ping always reads later than this value.
        jsPingSentMs = now
        try {
            web.evaluateJavascript("1") {
                lastJsPongMs = System.currentTimeMillis()
                // Any pong proves the renderer is alive, so the restart counter goes back to zero.
                if (getRendererRestarts() != 0) setRendererRestarts(0)
            }
        } catch (_: Exception) {}
    }

    /**
     * Keep-alive loop for Huawei-family devices. Every minute it releases cached page data when
     * [HuaweiRendererGuard.shouldYieldMemory] says so, and rebuilds the WebView in place when
     * [HuaweiRendererGuard.shouldPreventiveRecycle] calls for it.
     */
    private fun startHuaweiKeepalive() {
        if (!HuaweiRendererGuard.isHuaweiFamily(Build.MANUFACTURER, Build.BRAND, Build.MODEL)) {
            return
        }
        huaweiKeepaliveJob?.cancel()
        huaweiKeepaliveJob = lifecycleScope.launch {
            while (isActive) {
                delay(HUAWEI_KEEPALIVE_TICK_MS)
                // A gone renderer or a closing activity ends the loop for good.
                if (rendererGone || isDestroyed || isFinishing) return@launch
                val now = System.currentTimeMillis()
                if (HuaweiRendererGuard.shouldYieldMemory(
        pageReady, rendererGone, boardReadyAtMs,
        lastHuaweiYieldMs, now
    )) {
                    // This time is passed back into shouldYieldMemory on later ticks.
                    lastHuaweiYieldMs = now
                    slog("huawei yield: releasing cached page data")
                    runCatching { if (::web.isInitialized) web.clearCache(false) }
                    runCatching { if (::web.isInitialized) web.freeMemory() }
                }
                if (HuaweiRendererGuard.shouldPreventiveRecycle(
        pageReady, rendererGone, boardReadyAtMs, now
    )) {
                    slog("huawei prevent recycle after 3h keep-alive")
                    rebuildWebViewInPlace("Refreshing board engine…")
                    // The rebuild cancels this job as well, so the loop stops here.
                    return@launch
                }
            }
        }
    }

    /**
     * The OS has asked us to trim memory. From RUNNING_LOW upwards, release the WebView's
     * in-memory cache, ask it to free memory, trim the static asset cache, and record the event
     * for crash reports.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // The comparison is numeric, so UI_HIDDEN, BACKGROUND, MODERATE and COMPLETE, all above
        // RUNNING_LOW, also trim.
        if (level < TRIM_MEMORY_RUNNING_LOW || rendererGone) return      // not under real pressure yet (or WebView gone)
        slog("trimMemory level=$level — releasing cached page data")
        runCatching { if (::web.isInitialized) web.clearCache(false) }  // drop the in-memory cache
        runCatching { if (::web.isInitialized) web.freeMemory() }       // ask the WebView to free memory
        runCatching { getAssetCache().trimMemory() }                     // trim the static asset cache
        // Record the trim so a later crash report shows the memory pressure before it.
        CrashReporter.recordLowMemory(this, "onTrimMemory level $level (${trimLevelName(level)})")
    }

    /** onLowMemory ⇒ the system is critically short: trim everything we can. */
    override fun onLowMemory() {
        super.onLowMemory()
        // COMPLETE is the top trim level, so every release step runs.
        onTrimMemory(TRIM_MEMORY_COMPLETE)
    }

    /**
     * Levels not listed, such as RUNNING_MODERATE, are shown by number.
     */
    private fun trimLevelName(level: Int) = when (level) {
        TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
        TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
        TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
        TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
        TRIM_MEMORY_MODERATE -> "MODERATE"
        TRIM_MEMORY_COMPLETE -> "COMPLETE"
        else -> "level $level"
    }

    /**
     * Rebuild the WebView in place instead of restarting the activity: stop loading, detach and
     * destroy the old WebView, create a fresh one in the same layout slot, and reload the board
     * (or schedule a reconnect). More than 2 rebuilds within [IN_PLACE_REBUILD_COOLDOWN_MS], or a
     * failure to create the new WebView, fall back to a full restart (restartAfterRendererDeath).
     */
    private fun rebuildWebViewInPlace(statusMsg: String) {
        // After finishing or destruction, or before the layout is bound, there is nothing to
        // rebuild.
        if (!::binding.isInitialized || isFinishing || isDestroyed) return
        val now = System.currentTimeMillis()
        // Reset the budget if the last rebuild was longer ago than the 10-min cooldown.
        if (now - lastInPlaceRebuildMs > IN_PLACE_REBUILD_COOLDOWN_MS) inPlaceRebuilds = 0
        lastInPlaceRebuildMs = now
        inPlaceRebuilds++
        if (inPlaceRebuilds > 2) {
            // More than 2 rebuilds within the cooldown and still dead — escalate to a full restart.
            slog("in-place rebuild #$inPlaceRebuilds still dead — full restart as last resort")
            restartAfterRendererDeath(statusMsg)
            return
        }
        slog("in-place rebuild #$inPlaceRebuilds: $statusMsg")
        setStatus(statusMsg)
        // The cached snapshot hides the blank view while the renderer is swapped.
        showSnapshotIfAny(true)   // cover the renderer swap

        // Cleared before the swap. A zeroed jsPingSentMs keeps pingRenderer from judging the fresh
        // renderer by the old ping, and the old watchdog and keep-alive can't act on the new page.
        pageReady = false
        rendererGone = false       // about to load into a fresh renderer
        boardReadyAtMs = 0L
        lastHuaweiYieldMs = 0L
        jsPingSentMs = 0L
        lastJsPongMs = 0L
        bootWatchdogJob?.cancel()
        huaweiKeepaliveJob?.cancel()

        // Parent, index and layout params must be read before removeView, because the parent is
        // gone afterwards.
        val parent = web.parent as? ViewGroup
        val idx = parent?.indexOfChild(web) ?: 0
        val lp = web.layoutParams

        // 1) Stop anything in flight on the dying WebView.
        try { web.stopLoading() } catch (_: Exception) {}

        // 2) Detach and destroy the old WebView to release its native resources.
        try { parent?.removeView(web) } catch (_: Exception) {}
        // Destroyed only after it has left the view hierarchy, so the parent never holds a
        // destroyed view.
        try { web.destroy() } catch (_: Exception) {}

        // 3) Create a fresh WebView in the same slot; if that fails, fall back to a full restart.
        val fresh = try {
            WebView(this).apply {
                id = R.id.webView
                overScrollMode = View.OVER_SCROLL_NEVER
            }
        } catch (t: Throwable) {
            slog("new WebView failed: ${t.message?.take(80)} — full restart")
            restartAfterRendererDeath(statusMsg)
            return
        }
        parent?.addView(fresh, idx, lp)
        // From here on, every use of web reaches the new instance.
        web = fresh

        // 4) Re-apply the same WebView config the board load needs.
        setupWebView(fresh)

        // 5) Reload the board. Prefer the current URL; fall back to the last board URL.
        val url = boardUrl ?: lastBoardUrl()
        // Unlike scheduleReconnect, the current boardUrl is preferred here over lastBoardUrl().
        if (!url.isNullOrBlank() && isNetworkUsable()) {
            boardUrl = url
            applyOfflineAwareCacheMode()
            web.loadUrl(withOpenAi(withFocusDataId(url)))
            startBootWatchdog()
        } else {
            // With no URL or no usable network, the reconnect loop takes over after 300ms.
            scheduleReconnect(300)   // offline or no URL yet; retry soon
        }
    }

    fun snapshotFile() = File(cacheDir, "board_snapshot.jpg")

}
