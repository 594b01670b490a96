package com.ixdavan.airlertliveboard

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdavan.airlertliveboard.data.AccountProfileStore
import com.ixdavan.airlertliveboard.data.LastContact
import com.ixdavan.airlertliveboard.data.LiveMessage
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.data.OfflineSummary
import com.ixdavan.airlertliveboard.data.OutboundLogCache
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import com.ixdavan.airlertliveboard.ui.MessageAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LiveBoardWebActivity : AppCompatActivity() {

    lateinit var binding: ActivityLiveWebBinding
    lateinit var web: WebView

    private val offlineAdapter = MessageAdapter()
    var offlinePanelVisible = false
    private var offlineMode = "board"
    private var offlineNoticeJob: Job? = null
    private var offlineSinceMs = 0L

    /** Once offline this long, the notice bar also shows how long the signal has been missing. */
    private val OFFLINE_NOTICE_AFTER_MS = 30_000L

    /**
     * Does nothing unless an outage start time has been recorded. Any earlier loop is cancelled
     * first, so only one refresher ever updates the notice bar.
     */
    private fun armOfflineNoticeTimer() {
        if (offlineSinceMs <= 0L) return
        offlineNoticeJob?.cancel()
        // Refresh the notice bar every 15 s while the outage lasts.
        offlineNoticeJob = lifecycleScope.launch {
            // The loop ends when the coroutine is cancelled, the outage time is reset to zero, or
            // the network becomes usable. The outage is cleared afterwards only in the last case.
            while (isActive && offlineSinceMs > 0L && !isNetworkUsable()) {
                val missingMs = System.currentTimeMillis() - offlineSinceMs
                binding.offlineNoticeBar.visibility = View.VISIBLE
                binding.offlineNoticeBar.text = buildString {
                    append(getString(R.string.offline_no_signal_line))
                    // For the first 30 s only the no-signal line shows. At 95_000 ms missing, " ·
                    // <prefix> for 1m 35s" is added.
                    if (missingMs >= OFFLINE_NOTICE_AFTER_MS) {
                        append(" · ")
                        append(getString(R.string.offline_notice_prefix))
                        append(" for ")
                        append(formatMissingDuration(missingMs))
                    }
                }
                delay(15_000)
            }
            if (isNetworkUsable()) clearOfflineOutage()
        }
    }

    private fun formatMissingDuration(ms: Long): String {
        // A negative span, such as from a clock set backwards, is clamped to zero. Example:
        // 3_725_000 ms gives 3725 s, shown as "1h 2m", because seconds are dropped once hours
        // appear.
        val totalSec = (ms / 1000L).coerceAtLeast(0L)
        val h = totalSec / 3600L
        val m = (totalSec % 3600L) / 60L
        val s = totalSec % 60L
        return when {
            h > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m ${s}s"
            else -> "${s}s"
        }
    }

    private fun setupOfflinePanel() {
        binding.offlineList.layoutManager = LinearLayoutManager(this)
        binding.offlineList.adapter = offlineAdapter
        binding.btnOfflineRetry.setOnClickListener {
            // The panel is hidden before either path. The no-URL path shows it again with a new
            // status.
            hideNativeOfflinePanel()
            if (isNetworkUsable()) {
                clearOfflineOutage()
                connectAndLoad()
            } else {
                val url = lastBoardUrl()
                if (!url.isNullOrBlank()) {
                    // With no network, the last dashboard URL is reloaded using the offline-aware
                    // cache mode, so it can come from the device.
                    applyOfflineAwareCacheMode()
                    web.loadUrl(withOpenAi(url))
                    setStatus("Opening dashboard from device…")
                } else {
                    showNativeOfflinePanel("Dashboard · still no internet")
                }
            }
        }
        binding.btnOfflineBoard.setOnClickListener {
            offlineMode = "board"
            refreshOfflineList()
        }
        binding.btnOfflineMsgCentre.setOnClickListener {
            offlineMode = "msg_centre"
            refreshOfflineList()
        }
        binding.btnOfflineSettings.setOnClickListener {
            startActivity(Intent(this, DiagActivity::class.java))
        }
        binding.btnOfflineShield.setOnClickListener {
            startActivity(SensorBleSettingsActivity.offlineIntent(this))
        }
        applyOfflineTabVisibility()
    }

    private fun applyOfflineTabVisibility() {
        val r = SupplierStore(this).resolved(this)
        binding.btnOfflineBoard.visibility = View.VISIBLE
        binding.btnOfflineMsgCentre.visibility =
            if (r.featureOn("app_summaries", true)) View.VISIBLE else View.GONE
        binding.btnOfflineSettings.visibility =
            if (r.featureOn("app_nav_settings", true)) View.VISIBLE else View.GONE
        binding.btnOfflineShield.visibility =
            if (r.featureOn("app_programmer", true)) View.VISIBLE else View.GONE
        // If the Message Centre tab is turned off while selected, the view falls back to the
        // board, so the list never shows a hidden tab.
        if (offlineMode == "msg_centre" && !r.featureOn("app_summaries", true)) {
            offlineMode = "board"
        }
    }

    fun showNativeOfflinePanel(status: String? = null) {
        offlinePanelVisible = true
        noteOfflineOutage()
        binding.offlineTitle.text = getString(R.string.offline_panel_title)
        binding.offlineAccount.text = AccountProfileStore.displayLine(this)
        // Tab visibility is re-read on every show, since the supplier's feature flags may have
        // changed since setup.
        applyOfflineTabVisibility()
        refreshOfflineList()
        binding.offlinePanel.visibility = View.VISIBLE
        // INVISIBLE rather than GONE, so the WebView keeps its place in the layout while the panel
        // covers it.
        web.visibility = View.INVISIBLE
        setStatus(status ?: "Dashboard · on this device")
    }

    private fun refreshOfflineList() {
        binding.offlineAccount.text = AccountProfileStore.displayLine(this)
        val messages: List<LiveMessage>
        val lastContactMs: Long
        if (offlineMode == "msg_centre") {
            val out = OutboundLogCache.load(this)
            // A missing outbound log becomes an empty list with a last-contact time of zero.
            messages = mutableListOf<LiveMessage>().apply { out?.messages?.let { addAll(it) } }
            lastContactMs = out?.savedAtMs ?: 0L
            val hasLastContact = out != null && LastContact.stamp(out.savedAtMs) != null
            binding.offlineSubtitle.text = when {
                messages.isNotEmpty() && hasLastContact ->
                    LastContact.msgCentreLine(lastContactMs)
                messages.isNotEmpty() ->
                    "Message Centre kept on this device"
                else ->
                    getString(R.string.offline_empty_msg_centre)
            }
            // The empty-text view is shared by both tabs, so each branch sets its own text.
            binding.offlineEmpty.text = getString(R.string.offline_empty_msg_centre)
        } else {
            val cache = MessageFeedCache.load(this)
            messages = cache?.messages ?: emptyList()
            lastContactMs = cache?.lastContactMs ?: 0L
            val hasLastContact = cache != null && LastContact.stamp(lastContactMs) != null
            binding.offlineSubtitle.text =
                if (hasLastContact) LastContact.boardLine(lastContactMs)
                else getString(R.string.offline_panel_subtitle)
            binding.offlineEmpty.text = when {
                // A missing cache, meaning nothing was ever downloaded for this login, gets a
                // different message from a cache that exists but is empty.
                cache == null -> "No saved messages for this login yet. Connect to AIRlert once to download them."
                else -> getString(R.string.offline_empty)
            }
        }
        showOfflineStripAndSummary(messages, lastContactMs)
        if (messages.isNotEmpty()) {
            offlineAdapter.submit(messages)
            binding.offlineList.visibility = View.VISIBLE
            binding.offlineEmpty.visibility = View.GONE
        } else {
            offlineAdapter.submit(emptyList())
            binding.offlineList.visibility = View.GONE
            binding.offlineEmpty.visibility = View.VISIBLE
        }
    }

    private fun showOfflineStripAndSummary(
        rows: List<LiveMessage>,
        lastContactMs: Long,
    ) {
        val free = LastContact.strip(lastContactMs, rows.size)
        binding.offlineStrip.text = free
        binding.offlineStrip.visibility = if (free.isBlank()) View.GONE else View.VISIBLE

        // The summary is only built for the board tab and only when there are rows.
        if (rows.isNotEmpty() && offlineMode == "board") {
            val offlineSummary = OfflineSummary.build(
                rows,
                lastContactMs,
                System.currentTimeMillis(),
            )
            binding.offlineSummary.text = offlineSummary.header +
                if (offlineSummary.lines.isEmpty()) ""
                else "\n" + offlineSummary.lines.joinToString("\n")
            binding.offlineSummary.visibility = View.VISIBLE
        } else {
            binding.offlineSummary.visibility = View.GONE
        }
    }

    private fun hideNativeOfflinePanel() {
        offlinePanelVisible = false
        binding.offlinePanel.visibility = View.GONE
        web.visibility = View.VISIBLE
    }

    fun rememberAccount(
        username: String,
        role: String?,
        label: String,
        keyId: String?,
        simple: Boolean? = null,
    ) {
        // The profile is always saved. The key-store copies below are skipped for blank values,
        // and their failures are ignored so they never stop this call.
        AccountProfileStore.save(this, username, role, label, keyId, simple)
        if (!username.isBlank()) {
            try {
                getApp().keyStore.saveUsername(username)
            } catch (_: Exception) {
            }
        }
        if (!label.isBlank()) {
            try {
                getApp().keyStore.saveLabel(label)
            } catch (_: Exception) {
            }
        }
    }

}
