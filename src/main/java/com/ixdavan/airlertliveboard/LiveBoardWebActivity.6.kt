package com.ixdavan.airlertliveboard

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveBoardWebActivity : AppCompatActivity() {

    companion object {
        private const val RESTART_WINDOW_MS = 10 * 60 * 1000L

        private const val RESTART_MAX_IN_WINDOW = 4
    }

    private lateinit var binding: ActivityLiveWebBinding
    private lateinit var web: WebView

    private var pageReady = false

    private var rendererGone = false

    private var simpleView = false

    private fun showSnapshotIfAny(force: Boolean) {
        if (!::binding.isInitialized) return
        // force shows the snapshot even after the page has loaded.
        if (pageReady && !force) return
        val f = snapshotFile()
        if (!f.exists() || f.length() <= 0L) return
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
            } ?: return@launch
            // The page may have become ready while decoding, so both checks run again and the
            // unused bitmap is recycled.
            if (isFinishing || isDestroyed) { bmp.recycle(); return@launch }
            if (pageReady && !force) { bmp.recycle(); return@launch }
            binding.snapshotImage.setImageBitmap(bmp)
            binding.snapshotOverlay.visibility = View.VISIBLE
            slog("snapshot shown")
        }
    }

    private fun hideSnapshot() {
        if (!::binding.isInitialized) return
        if (binding.snapshotOverlay.visibility == View.VISIBLE) {
            // The overlay stays up 350 ms after this call; the image is cleared with it so the
            // bitmap is no longer held.
            binding.root.postDelayed({
                if (!isFinishing && !isDestroyed) {
                    binding.snapshotOverlay.visibility = View.GONE

                    binding.snapshotImage.setImageDrawable(null)
                }
            }, 350)
        }
    }

    private fun saveSnapshot() {
        if (!::binding.isInitialized) return
        val w = web.width
        val h = web.height
        // The view has no size before layout, so there is nothing to capture.
        if (w <= 0 || h <= 0) return
        lifecycleScope.launch {
            // Capture runs on the main thread; only the file write moves to IO.
            val src = runCatching { captureWebViewFrame(w, h) }.getOrNull() ?: return@launch
            withContext(Dispatchers.IO) { writeSnapshot(w, h, src) }
        }
    }

    private fun refreshAlertsMayBeMissed() {
        if (!::binding.isInitialized) return
        // If the check fails, the bar stays hidden.
        val show = try { ReadyActivity.alertsMayBeMissed(this) } catch (_: Exception) { false }
        binding.alertsMissedBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun fixAlertsMayBeMissed() {
        try {
            startActivity(ReadyActivity.fixIntent(this))
        } catch (_: Exception) {

            try {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                    android.net.Uri.fromParts("package", packageName, null)))
            } catch (_: Exception) { }
        }
    }

    private fun applySimpleViewChrome() {
        if (!::binding.isInitialized) return
        if (!simpleView) {

            binding.statusBar.visibility = View.VISIBLE
            binding.root.setBackgroundColor(ContextCompat.getColor(this, R.color.airlert_navy))
            binding.boardFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.airlert_board_bg))
            binding.simpleLoading.visibility = View.GONE
            return
        }
        binding.statusBar.visibility = View.GONE
        binding.root.setBackgroundColor(0xFFF7F9FC.toInt())
        binding.boardFrame.setBackgroundColor(0xFFF7F9FC.toInt())

        try {
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(0xFFF7F9FC.toInt()))
            window.statusBarColor = 0xFFF7F9FC.toInt()
            @Suppress("DEPRECATION")
            run {
                var f = window.decorView.systemUiVisibility
                f = f or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                window.decorView.systemUiVisibility = f
            }
        } catch (_: Exception) { }

        binding.simpleLoading.visibility = if (pageReady) View.GONE else View.VISIBLE
    }

    private var lastJsPongMs = 0L

    private var jsPingSentMs = 0L
    private fun restartAfterRendererDeath(statusMsg: String) {
        val now = System.currentTimeMillis()
        // The counter resets only when more than 10 minutes have passed since the previous
        // restart, so restarts spaced 9 minutes apart keep counting up.
        if (now - lastRendererRestartMs > RESTART_WINDOW_MS) rendererRestarts = 0
        lastRendererRestartMs = now
        rendererRestarts++
        if (rendererRestarts > RESTART_MAX_IN_WINDOW) {
            slog("restart limit hit ($rendererRestarts) — giving up")
            setStatus("Board keeps crashing — use menu → Simple feed, or reboot the device")
            return
        }
        slog("restart #$rendererRestarts (full process): $statusMsg")
        setStatus(statusMsg)

        // Cleared now because the kill runs only on a later main-loop pass.
        pageReady = false
        jsPingSentMs = 0L
        lastJsPongMs = 0L
        // Schedule a relaunch, then kill the whole process so the WebView renderer starts fresh.
        binding.root.post {
            try {

                val intent = Intent(this, LiveBoardWebActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // FLAG_CANCEL_CURRENT with the fixed request code 42 replaces any earlier pending
                // relaunch, so at most one is scheduled.
                val pi = PendingIntent.getActivity(applicationContext, 42, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val am = getSystemService(ALARM_SERVICE) as AlarmManager
                // The alarm is held by the system, so it outlives the process killed below; RTC
                // does not wake a sleeping device.
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 900L, pi)
            } catch (_: Exception) { }
            try { finishAffinity() } catch (_: Exception) { }
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    private var lastHomeWifiFetchMs = 0L
    private fun refreshHomeWifiTick() {
        val now = System.currentTimeMillis()
        // Fetches at most once every 110 seconds; the time is stamped before the call, so a failed
        // fetch also waits.
        if (now - lastHomeWifiFetchMs < 110_000L) return
        lastHomeWifiFetchMs = now
        val creds = app.keyStore.load() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val st = runCatching { app.api.homeWifiStatus(creds) }.getOrNull() ?: return@launch
            launch(Dispatchers.Main) { applyHomeWifiStatus(st) }
        }
    }

    private fun maybeOpenHomeWifiGraph() {
        // The request stays pending until the page is ready and the renderer is alive, and it is
        // cleared before the script runs so it opens only once.
        if (!HomeWifiActivity.openGraphPending || !pageReady || rendererGone) return
        HomeWifiActivity.openGraphPending = false

        web.evaluateJavascript(
            "try{if(window.AirlertHomeWifi&&window.AirlertHomeWifi.open){window.AirlertHomeWifi.open();}}catch(e){}", null)
    }
}
