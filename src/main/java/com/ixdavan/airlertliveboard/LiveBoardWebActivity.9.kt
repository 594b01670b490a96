package com.ixdavan.airlertliveboard

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.data.OutboundLogCache
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveBoardWebActivity : AppCompatActivity() {

    companion object {
    }

    private lateinit var binding: ActivityLiveWebBinding

    var boardUrl: String? = null
    private var bridging = false
    var hbFailCount = 0
    var hbOkCount = 0
    private var jsPingSentMs = 0L
    var lastHbOkMs = 0L
    private var lastJsPongMs = 0L
    var pageReady = false
    private var offlineMode: String? = null
    private lateinit var web: WebView
    var lastHbError: String? = null

    private fun handleNativeAccountSwitch(match: String, swapped: Boolean) {
        // Without a saved account on this phone the switch needs the server.
        if (!swapped && !isNetworkUsable()) {
            slog("switch vault miss offline match=$match → stay signed in")
            tellOfflineSwitchNeedsServer()
            return
        }

        // Drop the old session and stop the page before switching.
        try { app.cookieJar.clear() } catch (_: Exception) {}
        try { web.stopLoading(); web.loadUrl("about:blank") } catch (_: Exception) {}

        // Saved credentials on this phone: swap to them, then show saved data
        // offline or re-bridge online.
        if (swapped && app.keyStore.hasCredentials()) {
            // A missing key id is passed on as an empty string rather than skipping the apply
            // step.
            val keyId = app.keyStore.load()?.keyId
            // A failure to apply the saved supplier data is ignored, and the switch carries on.
            runCatching { SupplierStore(this).applySavedForAccount(this, keyId ?: "") }
            if (!isNetworkUsable()) {
                slog("switch vault hit offline match=$match → saved copy")
                bridging = false
                binding.progress.visibility = View.GONE
                offlineMode = "board"
                showNativeOfflinePanel("Signed in on this phone · saved data")
                return
            }
            slog("switch vault hit match=$match → rebridge")
            bridging = false
            hideNativeOfflinePanel()
            setStatus("Switching account…")
            binding.progress.visibility = View.VISIBLE
            connectAndLoad()
            return
        }

        slog("switch vault miss match=$match → setup")
        // The stored key is dropped before setup, so setup starts with no credentials from the
        // previous account.
        try { app.keyStore.clear() } catch (_: Exception) {}
        goSetup(match)
    }

    private fun tellOfflineSwitchNeedsServer() {
        val msg = getString(R.string.offline_switch_needs_server)
        setStatus(msg)
        runCatching {
            AlertDialog.Builder(this)
                .setTitle(R.string.offline_switch_needs_server_title)
                .setMessage(R.string.offline_switch_needs_server)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    private fun warmOutboundCache() {
        val creds = app.keyStore.load() ?: return
        if (!isNetworkUsable()) return
        lifecycleScope.launch(Dispatchers.IO) {
            // A failed fetch or save is dropped silently and leaves the earlier cache in place.
            runCatching {
                val res = app.api.outboundLogs(creds, 80)
                OutboundLogCache.save(this@LiveBoardWebActivity, res.messages)
            }
        }
    }

    private fun openSavedMessagesOffline() {
        if (!isNetworkUsable()) {
            offlineMode = "board"
            showNativeOfflinePanel("Dashboard · saved on device")
            return
        }
        // Even when online, cached messages are shown in the native panel instead of loading a
        // page.
        val cached = MessageFeedCache.load(this)
        if (cached?.messages?.isNotEmpty() == true) {
            offlineMode = "board"
            showNativeOfflinePanel("Dashboard · saved messages")
            return
        }
        val u = web.url ?: ""
        val boardU = lastBoardUrl().orEmpty()
        val saved = when {
            u.contains("/iot_live") -> u.substringBefore("/iot_live") + "/iot_live/saved-messages.html"
            // The !! is reached only after orEmpty().contains has matched a non-empty boardUrl.
            boardUrl.orEmpty().contains("/php/") -> boardUrl!!.substringBefore("/php/") + "/php/iot_live/saved-messages.html"
            boardU.contains("/php/") -> boardU.substringBefore("/php/") + "/php/iot_live/saved-messages.html"
            else -> "https://live.board.example/php/iot_live/saved-messages.html"
        }
        applyOfflineAwareCacheMode()
        setStatus("Opening saved messages…")
        hideNativeOfflinePanel()
        web.loadUrl(saved)
    }

    // Native-shell state for the diagnostics report.
    private fun nativeDebugInfo(): String {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val an = cm.activeNetwork
        val caps = an?.let { cm.getNetworkCapabilities(it) }
        val netType = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        return buildString {
            appendLine("=== AIRlert LIVE native shell ===")
            appendLine("apk: 1.5.4 (vc68) production")
            appendLine("time: ${Date()}")
            appendLine("pageReady=$pageReady bridging=$bridging rendererRestarts=${rendererRestarts} network=$netType validated=${caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true}")
            appendLine("webViewUrl=${runCatching { web.url }.getOrElse { "?" }}")
            appendLine("boardUrl=$boardUrl")
            appendLine("statusBar='${binding.statusText.text}'")
            val sent = jsPingSentMs; val pong = lastJsPongMs
            // -1s means no ping was sent yet, or no pong has arrived yet.
            appendLine("jsPing sentAgo=${if (sent > 0) (System.currentTimeMillis() - sent) / 1000 else -1}s pongAgo=${if (pong > 0) (System.currentTimeMillis() - pong) / 1000 else -1}s")
        }
    }

    // Summarises the shell's state as a short verdict.
    private fun healthVerdict(): String {
        val now = System.currentTimeMillis()
        val jsRenderFrozenSec =
            if (lastJsPongMs > 0) (now - lastJsPongMs) / 1000 else -1L
        val hbAgeSec = if (lastHbOkMs > 0) (now - lastHbOkMs) / 1000 else -1L
        val lines = ArrayList<String>()
        lines += "=== VERDICT ==="
        // Only the first matching line is reported, so bridging hides a not-ready page and a
        // frozen renderer.
        when {
            bridging -> lines += "• Stuck authenticating the App Key (session bridge in progress)."
            !pageReady -> lines += "• Board page NEVER became ready — boot sequence incomplete."
            // This stays -1 until the first pong, so a page that never answered is not reported as
            // frozen here.
            jsRenderFrozenSec > 70 -> lines += "• Web page is FROZEN (no JS response for ${jsRenderFrozenSec}s) — renderer hung."
            else -> lines += "• Shell looks healthy — if the board is blank, the fault is inside the web page (see page section)."
        }
        if (rendererRestarts > 0) lines += "• Renderer crashed/restarted $rendererRestarts time(s) recently — device memory pressure likely."
        lines += when {
            hbOkCount == 0 && hbFailCount == 0 -> "• No heartbeats sent yet this session."
            // hbAgeSec is -1 when no heartbeat has succeeded yet.
            hbFailCount == 0 -> "• Server link GOOD ($hbOkCount heartbeats OK, last ${hbAgeSec}s ago)."
            else -> "• Server link SHAKY: $hbOkCount OK / $hbFailCount failed, last error: $lastHbError"
        }
        return lines.joinToString("\n")
    }

    // Takes n screenshots gapMs apart and compares their hashes to tell a
    // static page from a moving one.
    private suspend fun captureScreenshotBurst(n: Int = 3, gapMs: Long = 1500): String {
        val results = ArrayList<String>()
        val hashes = ArrayList<String>()
        // A fixed locale keeps the timestamp's digits and format the same on every device.
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.UK).format(Date())
        repeat(n) { idx ->
            val i = idx + 1
            // The capture touches the WebView, so it runs on Main; delay() between
            // frames suspends without blocking Main.
            val line = withContext(Dispatchers.Main) {
                com.ixdavan.airlertliveboard.diag.captureScreenshotSummary(this@LiveBoardWebActivity, i, hashes, ts)
            }
            results.add(line)
            // There is no wait after the last frame, so n frames take (n - 1) * gapMs.
            if (i < n) delay(gapMs)
        }
        // Frame comparison needs at least two hashes. With two equal hashes, the IDENTICAL case
        // matches before the size case.
        if (hashes.size >= 2) {
            val distinct = hashes.distinct().size
            results.add(when (distinct) {
                1 -> "screens IDENTICAL across ${hashes.size} frames — page is static/stuck."
                hashes.size -> "every frame different — page is animating (possible transition loop if it never settles)."
                else -> "$distinct distinct frames of ${hashes.size} — some movement (spinner or partial loop)."
            })
        }
        // Integer division truncates, so n=3 and gapMs=1500 gives 3s, while gapMs=1200 gives 2s.
        return "=== screenshots (${n} over ${(n - 1) * gapMs / 1000}s) ===\n" + results.joinToString("\n")
    }

}
