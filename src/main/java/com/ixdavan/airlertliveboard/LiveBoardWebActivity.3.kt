package com.ixdavan.airlertliveboard

import android.content.Intent
import android.os.Build
import android.webkit.WebView
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.bg.HomeWifiService
import com.ixdavan.airlertliveboard.bridge.AirlertAndroidBridge
import com.ixdavan.airlertliveboard.data.AppUpdateChecker
import com.ixdavan.airlertliveboard.data.DownloadSaver
import com.ixdavan.airlertliveboard.data.NetworkDropTracker
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.data.WebViewSidePageGuard
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LiveBoardWebActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityLiveWebBinding
    internal lateinit var web: WebView

    internal var boardUrl: String? = null

    private var bridge: AirlertAndroidBridge? = null
    private var bridging: Boolean = false
    internal var pageReady: Boolean = false
    internal var offlinePanelVisible: Boolean = false
    private var simpleView: Boolean = false

    private var rendererGone: Boolean = false
    private var heartbeatJob: Job? = null
    private var huaweiKeepaliveJob: Job? = null

    private var reconnectJob: Job? = null
    private var bootWatchdogJob: Job? = null

    private val netDrops = NetworkDropTracker()

    private var offlineNoticeJob: Job? = null
    companion object

    private fun finishCreate() {
        binding.btnMenu.setOnClickListener { v -> showMenu(v) }
        binding.btnHealthReport.setOnClickListener { copyHealthReport() }
        binding.btnArcStatus.setOnClickListener { showArcDialog() }
        binding.btnHomeWifi.setOnClickListener {
            startActivity(Intent(this, HomeWifiActivity::class.java))
        }
        binding.btnReturnBoard.setOnClickListener { returnToLiveBoardFromSidePage() }

        rotateShellLog()
        slog("onCreate apk=1.5.4 android=${Build.VERSION.RELEASE}")
        AlertPollWorker.schedule(this)
        AlertWatchService.start(this)
        HomeWifiService.start(this)
        registerNetworkWatch()

        // First open: only attempt a page load when there's actually a
        // connection; otherwise note the outage and let the reconnect
        // loop load the board once the network is back.
        if (!isNetworkUsable()) {
            noteOfflineOutage()
            setStatus("Dashboard · no internet on boot")
            // A zero delay starts the reconnect loop right away. Once the network returns, that
            // loop is what loads the board.
            scheduleReconnect(0L)
            return
        }
        connectAndLoad()
    }

    override fun onResume() {
        super.onResume()
        AlertNotifier.onBoardVisible(this)
        startHeartbeat()
        refreshArcTick()
        refreshHomeWifiTick()
        maybeOpenHomeWifiGraph()
        refreshAlertsMayBeMissed()
        if (pageReady && !rendererGone) {
            startHuaweiKeepalive()
            // Tell the page we're viewing it again.
            web.evaluateJavascript(
                "try{if(window.AirlertAndroid&&window.AirlertAndroid.markLiveBoardViewed){window.AirlertAndroid.markLiveBoardViewed();}}catch(e){}",
                null
            )
            // Probe the renderer: a dead renderer has no JS engine, so even a
            // no-op eval never calls back. If it stays silent for 8 seconds,
            // rebuild the WebView in place.
            var alive = false
            // The callback only fires if the renderer still runs JS. If evaluateJavascript throws,
            // alive stays false and the delayed check rebuilds the WebView.
            try {
                web.evaluateJavascript("1") { alive = true }
            } catch (_: Exception) {}
            binding.root.postDelayed({
                // The probe runs 8 seconds later, when the activity may already be finishing or
                // destroyed. Rebuilding then would touch a dead WebView.
                if (!alive && !isDestroyed && !isFinishing) {
                    slog("onResume: renderer dead after background — restarting")
                    rebuildWebViewInPlace("Waking board…")
                }
            }, 8_000L)
        } else {
            // Arm the reconnect fallback only when a board URL is known and no bridge is in
            // progress. Otherwise there is nothing to reconnect to yet.
            if (boardUrl != null && !bridging) {
                binding.root.postDelayed({
                    // Re-check every condition after the 15 second wait, because a load or bridge
                    // may have completed or started in the meantime.
                    if (!pageReady && !bridging && !isDestroyed && !isFinishing) {
                        slog("onResume: page still not ready after 15s — auto reconnect")
                        scheduleReconnect(200L)
                    }
                }, 15_000L)
            }
        }
    }

    override fun onPause() {
        AlertNotifier.onBoardHidden()
        // Jobs are nulled as well as cancelled, so onResume starts fresh ones instead of seeing
        // stale handles.
        heartbeatJob?.cancel()
        heartbeatJob = null
        huaweiKeepaliveJob?.cancel()
        huaweiKeepaliveJob = null
        // Only snapshot a genuine online page, never while the offline
        // panel is showing.
        if (pageReady && !offlinePanelVisible) saveSnapshot()
        super.onPause()
    }

    override fun onStop() {
        // Network drop records are written out on every stop, so they persist even if the process
        // is killed while in the background.
        netDrops.flushTo(this)
        super.onStop()
    }

    override fun onDestroy() {
        unregisterNetworkWatch()
        reconnectJob?.cancel()
        bootWatchdogJob?.cancel()
        // Background jobs are cancelled before the bridge is released and the WebView destroyed.
        huaweiKeepaliveJob?.cancel()
        offlineNoticeJob?.cancel()
        bridge?.release()
        try {
            // web is lateinit and may never have been set if creation stopped early. Any exception
            // from destroy is swallowed so super.onDestroy always runs.
            if (::web.isInitialized) web.destroy()
        } catch (_: Exception) {}
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While the offline panel is up, Back never reaches page history or the system. It either
        // dismisses the panel or is consumed.
        if (offlinePanelVisible) {
            // Offline panel is up. If we had a board, Back dismisses the
            // panel (return to the board); otherwise Back does nothing.
            if (pageReady) {
                hideNativeOfflinePanel()
                return
            }
            return
        }

        // Side pages return to a fresh live board instead of popping history.
        if (::binding.isInitialized &&
            WebViewSidePageGuard.shouldUseFreshBoardReturn(web.url.orEmpty())
        ) {
            returnToLiveBoardFromSidePage()
            return
        }

        // Simple view is an app-shell view: when there is no page history
        // to pop, send the app to the background instead of closing it.
        if (simpleView && ::binding.isInitialized) {
            val currentUrl = web.url.orEmpty()
            // Leave the shell when there is no URL, when the live board itself is showing, or when
            // there is no history to pop.
            val leavingShell = currentUrl.isBlank() ||
                currentUrl.contains("iot_live", ignoreCase = true) ||
                !web.canGoBack()
            if (leavingShell) {
                // If moving the task to the background throws, finishAffinity closes the app's
                // task stack instead.
                try {
                    moveTaskToBack(true)
                } catch (_: Exception) {
                    finishAffinity()
                }
                return
            }
        }

        if (::binding.isInitialized && web.canGoBack()) {
            web.goBack()
        } else if (simpleView) {
            try {
                moveTaskToBack(true)
            } catch (_: Exception) {
                finishAffinity()
            }
        } else {
            // Only reached outside simple view with no history, so the default Back behaviour
            // finishes the activity.
            super.onBackPressed()
        }
    }

    private fun showMenu(anchor: android.view.View) {
        val popup = PopupMenu(this, anchor, android.view.Gravity.END)
        popup.menuInflater.inflate(R.menu.live_web_menu, popup.menu)
        // Every feature lookup defaults to true, so a supplier without a given flag still shows
        // that menu item.
        val supplier = SupplierStore(this).resolved(this)
        popup.menu.findItem(R.id.action_airlert_home)?.isVisible = supplier.featureOn("app_nav_home", true)
        popup.menu.findItem(R.id.action_sensor_programmer)?.isVisible = supplier.featureOn("app_programmer", true)
        popup.menu.findItem(R.id.action_diag)?.isVisible = supplier.featureOn("app_nav_settings", true)
        popup.menu.findItem(R.id.action_change_key)?.isVisible = supplier.featureOn("app_tokens", true)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_reload -> {
                    // Drop the WebView cache and the stored last_cb, then reload.
                    web.clearCache(true)
                    // Removing last_cb from the recovery prefs clears the stored value. The reload
                    // then does not reuse it.
                    getSharedPreferences("airlert_shell_recovery", MODE_PRIVATE)
                        .edit().remove("last_cb").apply()
                    web.reload()
                    true
                }
                R.id.action_rebridge -> {
                    connectAndLoad()
                    true
                }
                R.id.action_airlert_home -> {
                    goAirlertHome()
                    true
                }
                R.id.action_debug_snapshot -> {
                    copyDebugSnapshot()
                    true
                }
                R.id.action_sensor_programmer -> {
                    startActivity(SensorBleSettingsActivity.offlineIntent(this))
                    true
                }
                R.id.action_saved_messages -> {
                    openSavedMessagesOffline()
                    true
                }
                R.id.action_simple_feed -> {
                    startActivity(Intent(this, LiveBoardActivity::class.java))
                    true
                }
                R.id.action_discover -> {
                    startActivity(Intent(this, DiscoverActivity::class.java))
                    true
                }
                R.id.action_diag -> {
                    startActivity(Intent(this, DiagActivity::class.java))
                    true
                }
                R.id.action_change_key -> {
                    signOutToSignIn()
                    true
                }
                R.id.action_check_update -> {
                    // Forced check: always report the result.
                    maybeCheckAppUpdate(force = true)
                    true
                }
                R.id.action_open_apk_download -> {
                    // Open the APK page in the system browser.
                    DownloadSaver.openInBrowser(this, AppUpdateChecker.apkPageUrl())
                    DownloadSaver.toastOpenedBrowser(this)
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Poll the live update page and, if a newer build is published, offer
     * it to the operator. Only forced checks report "up to date" or a
     * failure to reach the page.
     */
    private fun maybeCheckAppUpdate(force: Boolean) {
        // Automatic checks are gated by shouldCheckNow, and force is passed through so a
        // menu-triggered check can bypass that gate.
        if (!AppUpdateChecker.shouldCheckNow(this, force)) return
        if (force) {
            Toast.makeText(this, "Checking for app update…", Toast.LENGTH_SHORT).show()
        }
        lifecycleScope.launch {
            val remote = AppUpdateChecker.fetchRemote()
            // The attempt is recorded before the result is examined, so a failed fetch also counts
            // as a check for the throttle.
            AppUpdateChecker.markChecked(this@LiveBoardWebActivity)
            if (remote == null) {
                // Only a forced check reports the failure.
                if (force) {
                    Toast.makeText(
                        this@LiveBoardWebActivity,
                        "Could not reach the update page right now.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                return@launch
            }
            // Only a strictly higher versionCode opens the dialog. An equal or lower build is
            // treated as current and is reported only on a forced check.
            if (remote.versionCode > 68) {
                AppUpdateChecker.showUpdateDialog(this@LiveBoardWebActivity, remote)
            } else if (force) {
                Toast.makeText(
                    this@LiveBoardWebActivity,
                    "You are on the latest app (1.5.4).",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

}
