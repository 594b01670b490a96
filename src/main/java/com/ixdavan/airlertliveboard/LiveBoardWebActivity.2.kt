package com.ixdavan.airlertliveboard

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import com.ixdavan.airlertliveboard.bridge.AirlertAndroidBridge
import com.ixdavan.airlertliveboard.data.CrashReporter
import com.ixdavan.airlertliveboard.data.DevicePermissions
import com.ixdavan.airlertliveboard.data.DownloadSaver
import com.ixdavan.airlertliveboard.data.HuaweiRendererGuard
import com.ixdavan.airlertliveboard.data.WebViewSidePageGuard
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import kotlinx.coroutines.Job

class LiveBoardWebActivity : AppCompatActivity() {
    internal lateinit var binding: ActivityLiveWebBinding
    internal var pageReady = false
    internal var offlinePanelVisible = false
    private var boardReadyAtMs = 0L
    private var bootWatchdogJob: Job? = null
    private var huaweiKeepaliveJob: Job? = null
    private var bridge: AirlertAndroidBridge? = null
    private var dropHistoryOnNextFinish = false
    private var rendererGone = false
    private var pendingSidePageUrl = ""
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var pendingWebPermission: PermissionRequest? = null
    private val runtimePermissions: ActivityResultLauncher<Array<String>>
    private val webFileChooser: ActivityResultLauncher<Intent>

    private fun setupWebView(wv: WebView) {
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        val s = wv.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Online: default cache (LOAD_DEFAULT). Offline: LOAD_CACHE_ELSE_NETWORK
        // so pages we already have serve from cache.
        s.cacheMode = if (isNetworkUsable()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        s.loadsImagesAutomatically = true
        // Appended, so the stock WebView user agent stays intact.
        s.userAgentString = s.userAgentString + " AirlertAndroidShell/1 AIRlertLIVE/1.5.4"
        // Ask for important renderer priority, waived while the WebView is not visible.
        wv.setRendererPriorityPolicy(
            WebView.RENDERER_PRIORITY_IMPORTANT,
            /* waivedWhenNotVisible = */ true
        )
        // bridge must be set before setupWebView runs; otherwise this throws.
        bridge!!.let { wv.addJavascriptInterface(it, "AirlertAndroid") }
        wv.webChromeClient = object : WebChromeClient() {
            // File inputs in the board page open a picker (images by default).
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                try {
                    // A chooser still waiting is answered with null before it is replaced, so
                    // every callback handed over by the WebView receives exactly one value.
                    this@LiveBoardWebActivity.filePathCallback?.onReceiveValue(null)
                } catch (_: Exception) { }
                this@LiveBoardWebActivity.filePathCallback = filePathCallback
                return try {
                    val intent = fileChooserParams?.createIntent()
                        ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                        }
                    webFileChooser.launch(intent)
                    // Returning true tells the WebView that filePathCallback will be answered
                    // later, when the picker result comes back.
                    true
                } catch (e: Exception) {
                    slog("fileChooser failed: ${e.message}")
                    this@LiveBoardWebActivity.filePathCallback?.onReceiveValue(null)
                    this@LiveBoardWebActivity.filePathCallback = null
                    Toast.makeText(
                        this@LiveBoardWebActivity,
                        "Could not open gallery — paste a photo URL in Board look instead.",
                        Toast.LENGTH_LONG
                    ).show()
                    false
                }
            }
            // Only camera capture is granted to the page; everything else is denied.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                val wanted = request.resources
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE !in wanted) {
                    request.deny(); return
                }
                // Already granted? -> grant the WebView resource immediately, no dialog.
                if (DevicePermissions.hasCameraPermission(this@LiveBoardWebActivity)) {
                    // Only video is granted, even when the page also asked for audio.
                    request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    return
                }
                // Not declared by the app -> deny cleanly instead of asking.
                if (!this@LiveBoardWebActivity.hasDeclaredCameraPermission()) {
                    request.deny(); return
                }
                // Kept until the CAMERA prompt returns, so the WebView request can be answered
                // then.
                pendingWebPermission = request
                runtimePermissions.launch(arrayOf(android.Manifest.permission.CAMERA))
            }
            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                // Identity check, so cancelling an older request cannot drop a newer pending one.
                if (pendingWebPermission === request) pendingWebPermission = null
            }
        }
        wv.setDownloadListener { url, _, _, _, _ ->
            val u = url ?: ""
            when {
                // blob: and data: URLs exist only inside the page, so there is nothing an external
                // browser could open.
                u.startsWith("blob:", true) || u.startsWith("data:", true) -> {
                    Toast.makeText(
                        this@LiveBoardWebActivity,
                        "Use Export / Save in the board — the file will go to Downloads.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                DownloadSaver.openInBrowser(this@LiveBoardWebActivity, u) ->
                    DownloadSaver.toastOpenedBrowser(this@LiveBoardWebActivity)
                else -> Toast.makeText(
                    this@LiveBoardWebActivity,
                    "Could not open download in browser",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        wv.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? = runCatching {
                // Any failure in the cache lookup yields null, and the WebView then fetches the
                // request itself.
                assetCache.intercept(request, portalHostsForCache())
            }.getOrNull()

            override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
                val u = req?.url?.toString() ?: return false
                if (u.isBlank()) return false
                // First-run demo: always a native Activity (WebView + Exit FAB).
                if (u.contains("/careshow_demo", ignoreCase = true)) {
                    return try {
                        startActivity(DemoActivity.intent(this@LiveBoardWebActivity))
                        true
                    } catch (_: Exception) { false }
                }
                // Stay inside the portal; open other hosts externally.
                val currentUrl = view?.url ?: ""
                // Side-page eviction is checked before the host rule, so it also applies to portal
                // URLs.
                if (view != null && WebViewSidePageGuard.shouldEvictBeforeLoad(currentUrl, u)) {
                    evictThenLoad(view, u)
                    return true
                }
                val host = (req?.url?.host ?: "").lowercase()
                // The match is exact or on a ".airlert.co.uk" suffix, so a host such as
                // "xairlert.co.uk" is treated as external; returning false keeps portal pages
                // inside this WebView.
                if (host == "airlert.co.uk" || host.endsWith(".airlert.co.uk")) return false
                return try {
                    // req is non-null here because u was read from it. If no app can open the URL,
                    // false lets the WebView load it.
                    startActivity(Intent(Intent.ACTION_VIEW, req!!.url)); true
                } catch (_: Exception) { false }
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val u = url ?: ""
                // While a side page is being loaded through about:blank, the blank frame must not
                // show progress or clear pageReady; the real page's start does that.
                if (WebViewSidePageGuard.isAboutBlank(u) &&
                    (pendingSidePageUrl.isNotBlank() || dropHistoryOnNextFinish)) {
                    // Evict blank frame: stay on progress chrome until side page commits.
                    return
                }
                binding.progress.visibility = View.VISIBLE
                pageReady = false
                slog("pageStarted ${u.substringAfterLast('/').take(60)}")
                setStatus("Loading board")
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                val u = url ?: ""
                if (WebViewSidePageGuard.isAboutBlank(u) &&
                    (pendingSidePageUrl.isNotBlank() || dropHistoryOnNextFinish)) {
                    // The blank frame must not consume dropHistoryOnNextFinish; history is cleared
                    // only when the real page finishes, which keeps that page and drops the ones
                    // before it.
                    return
                }
                binding.progress.visibility = View.GONE
                injectBridgeHint()
                if (dropHistoryOnNextFinish) {
                    dropHistoryOnNextFinish = false
                    runCatching { view?.clearHistory() }
                }
                updateReturnBoardChrome(u)
                when {
                    // The login redirect -> reconnect.
                    u.contains("login.php", ignoreCase = true) -> {
                        setStatus("Signing in"); scheduleReconnect(800)
                    }
                    // Reached the board -> it's live.
                    u.contains("iot_live", ignoreCase = true) && !u.contains("saved-messages", ignoreCase = true) -> {
                        pageReady = true; rendererGone = false
                        bootWatchdogJob?.cancel()
                        // Zero means the board has not been ready yet, so only the first ready
                        // time is kept.
                        if (boardReadyAtMs == 0L) boardReadyAtMs = System.currentTimeMillis()
                        startHuaweiKeepalive()
                        slog("pageFinished BOARD READY")
                        hideNativeOfflinePanel()
                        hideSnapshot()
                        binding.simpleLoading.visibility = View.GONE
                        if (isNetworkUsable()) {
                            clearOfflineOutage()
                            setStatus("Live")
                        } else {
                            noteOfflineOutage()
                            setStatus("Dashboard · using device copy")
                        }
                        refreshAlertsMayBeMissed()
                        maybeOpenHomeWifiGraph()
                        // Check for an app update a while after the board is up.
                        binding.root.postDelayed({
                            // The 45 s delay can outlast the activity, so the check is skipped
                            // once it is finishing or destroyed.
                            if (!isFinishing && !isDestroyed) maybeCheckAppUpdate(force = false)
                        }, 45_000L)
                    }
                    // Reached User Ops — still live, just a different page.
                    u.contains("user_ops_dashboard", ignoreCase = true) -> {
                        hideSnapshot(); setStatus("User Ops — tap ← Board to return")
                    }
                    // Anything else (a side page) -> say so.
                    else -> {
                        val tail = u.substringAfterLast('/')
                        setStatus("Connected · " + tail.ifBlank { "portal" })
                    }
                }
            }
            override fun onReceivedError(view: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                // Errors from subresources are ignored; only a failed main frame changes state.
                if (req == null || !req.isForMainFrame) return
                // Once the board has shown, a main-frame error keeps the current page on screen
                // rather than blanking it.
                if (pageReady && !offlinePanelVisible) {
                    noteOfflineOutage()
                    setStatus("Dashboard kept on screen")
                    reportFail(err?.description?.toString() ?: "webview error (cached)")
                    return
                }
                pageReady = false
                val why = err?.description?.toString() ?: ""
                slog("webError ${why.take(80)}")
                reportFail(why.ifBlank { "webview error" })
                val failedUrl = req.url?.toString() ?: ""
                if (view != null) {
                    try {
                        // Loading about:blank replaces the WebView's own error page.
                        view.loadUrl("about:blank")
                    } catch (_: Exception) { }
                }
                if (!isNetworkUsable()) {
                    noteOfflineOutage()
                    applyOfflineAwareCacheMode()
                    when {
                        failedUrl.contains("saved-messages", ignoreCase = true) ->
                            showNativeOfflinePanel("Dashboard · saved messages")
                        else -> {
                            val last = lastBoardUrl()
                            // If the failed URL ends with the last 24 characters of the saved
                            // board URL, reloading that same URL offline would fail again, so the
                            // panel is shown instead. A saved URL shorter than 24 characters is
                            // compared whole.
                            if (last.isNullOrBlank() || failedUrl.contains(last.takeLast(24))) {
                                showNativeOfflinePanel("Dashboard · no internet on boot")
                            } else {
                                setStatus("Opening dashboard from device…")
                                view?.loadUrl(withOpenAi(last))
                            }
                        }
                    }
                } else {
                    setStatus("Retrying")
                    scheduleReconnect(1500)
                }
            }
            // When the WebView renderer crashes or is killed, return true so the
            // app survives; then rebuild the WebView (or restart) and reload.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // A null detail counts as a kill rather than a crash.
                val crashed = detail?.didCrash() == true
                val lastUrl = view?.url ?: ""
                slog("RENDERER GONE crash=$crashed")
                pageReady = false
                rendererGone = true
                huaweiKeepaliveJob?.cancel()
                // Side-page state is cleared so the rebuilt WebView does not skip its first blank
                // frame.
                pendingSidePageUrl = ""
                dropHistoryOnNextFinish = false
                CrashReporter.record(
                    this@LiveBoardWebActivity,
                    "renderer_gone",
                    "Board engine (WebView renderer) ${if (crashed) "crashed" else "was killed by Android (low memory)"}",
                    "",
                    "url ${lastUrl.take(160)}"
                )
                reportFail("webview renderer gone (crash=$crashed) — restarting")
                // Best-effort memory relief only (does NOT unwind a killed process).
                if (!crashed) {
                    // Only for a kill; a crashed renderer gets no cache clearing.
                    runCatching { view?.clearCache(false) }
                    runCatching { view?.freeMemory() }
                }
                if (WebViewSidePageGuard.recoverToBoardAfterLmk(crashed, lastUrl)) {
                    slog("LMK on Support Desk — rebuild onto LIVE board")
                }
                // Huawei: restart the WHOLE process, not just the WebView, since
                // recreating the WebView in place leaves the GPU renderer wedged.
                // The in-place path is for other devices.
                if (HuaweiRendererGuard.skipInPlaceAfterCrash(Build.MANUFACTURER, Build.BRAND, Build.MODEL, crashed)) {
                    slog("huawei renderer crash — full process restart (in-place leaves GPU wedged)")
                    restartAfterRendererDeath("Board engine restarted — reloading…")
                } else {
                    rebuildWebViewInPlace("Board engine restarted — reloading…")
                }
                // Returning true keeps the app process alive after the renderer is gone.
                return true // handled: do NOT let the app die.
            }
        }
    }

}
