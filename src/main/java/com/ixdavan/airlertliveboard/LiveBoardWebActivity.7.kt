package com.ixdavan.airlertliveboard

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.data.NetworkDropTracker
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class LiveBoardWebActivity : AppCompatActivity() {
    lateinit var binding: ActivityLiveWebBinding
    lateinit var web: WebView
    var pageReady = false
    var offlinePanelVisible = false
    private var heartbeatJob: Job? = null
    private var lastArcFetchMs: Long = 0
    private var lastArcJson: JSONObject? = null
    private var offlineNoticeJob: Job? = null
    private var offlineSinceMs: Long = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val netDrops = NetworkDropTracker()

    private fun refreshArcTick() {
        val now = System.currentTimeMillis()
        // The stamp is set before credentials or the fetch are checked, so a missing key or failed
        // call still waits the full 110 s. With the 25 s heartbeat, fetches land about every 125 s
        // (ticks at 25 s and then 150 s).
        if (now - lastArcFetchMs < 110_000) return
        lastArcFetchMs = now
        val creds = app.keyStore.load() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val j = try {
                app.api.arcStatus(creds)
            } catch (_: Throwable) {
                null
            } ?: return@launch
            lastArcJson = j
            launch(Dispatchers.Main) {
                refreshArcTickUpdate(j, this@LiveBoardWebActivity)
            }
        }
    }

    private fun showArcDialog() {
        val j = lastArcJson
        val links = j?.optJSONArray("links")
        val sb = StringBuilder()
        // A missing response, missing "links" or an empty array all produce the same single-line
        // message.
        if (j == null || links == null || links.length() == 0) {
            sb.append("No ARC is configured for this account's hubs.")
        } else {
            val n = links.length()
            for (i in 0 until n) {
                val link = links.optJSONObject(i) ?: continue
                val provider = link.optString("provider", "ARC")
                sb.append(provider).append(" · account ")
                    .append(link.optString("account_id")).append('\n')
                val liveOk = link.optBoolean("systems_ok")
                sb.append(if (liveOk) "Status: LIVE · systems OK" else "Status: LIVE · CHECK CONFIG").append('\n')
                val since = link.optString("live_since")
                if (since.isNotBlank()) {
                    sb.append("Live since: ").append(since).append('\n')
                }
                val recent = link.optJSONArray("recent")
                if (recent != null && recent.length() > 0) {
                    sb.append("\nLast ARC interactions:\n")
                    val m = recent.length()
                    for (j2 in 0 until m) {
                        val row = recent.optJSONObject(j2) ?: continue
                        sb.append("• ").append(row.optString("sent_at")).append(' ')
                            .append(row.optString("message").take(80))
                        sb.append(if (row.optBoolean("success")) " (sent" else " (SEND FAILED")
                        if (row.optBoolean("responded")) {
                            sb.append(", ARC responded")
                            // -1 means the field is absent; the " in Ns" part is then left out.
                            val secs = row.optInt("response_seconds", -1)
                            if (secs >= 0) sb.append(" in ").append(secs).append("s")
                        } else {
                            sb.append(", no ARC response yet")
                        }
                        sb.append(")\n")
                    }
                } else {
                    sb.append("\nNo outbound ARC messages recorded yet.\n")
                }
                // Blank line between links only, not after the last; trim() below drops the
                // trailing newline.
                if (i < n - 1) sb.append('\n')
            }
        }
        AlertDialog.Builder(this)
            .setTitle("ARC status")
            .setMessage(sb.toString().trim())
            .setPositiveButton("Close", null)
            .show()
    }

    private fun startHeartbeat() {
        // Cancel any earlier loop so a repeated start never runs two heartbeats.
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch {
            var seq = 0
            while (isActive) {
                // Shorter interval until the page has loaded.
                delay(if (pageReady) 25_000L else 12_000L)
                pingRenderer()
                refreshArcTick()
                refreshHomeWifiTick()
                // Without credentials the request is skipped and seq is not advanced, so seq
                // counts only sent heartbeats.
                val creds = app.keyStore.load() ?: continue
                seq += 1
                // The loop waits for the request to finish before the next delay, so heartbeats
                // never overlap.
                withContext(Dispatchers.IO) {
                    heartbeatRequest(seq, creds)
                }
            }
        }
    }

    private fun registerNetworkWatch() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread; UI and WebView work must be posted
                // here.
                runOnUiThread {
                    netDrops.onAvailable(networkTypeName())
                    applyOfflineAwareCacheMode()
                    clearOfflineOutage()
                    if (!pageReady) {
                        setStatus("Connecting")
                        scheduleReconnect(600L)
                    } else if (!offlinePanelVisible) {
                        setStatus("Live")
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    // Losing one network (e.g. Wi-Fi) can leave another active one with internet;
                    // the drop is still recorded, but the offline path is skipped.
                    val internetStillUp = isNetworkUsable()
                    netDrops.onLost(networkTypeName(), internetStillUp)
                    if (internetStillUp) return@runOnUiThread
                    applyOfflineAwareCacheMode()
                    noteOfflineOutage()
                    setStatus(
                        if (!pageReady && !offlinePanelVisible) "Waiting for internet…"
                        else "Dashboard · waiting for internet…",
                    )
                }
            }
        }
        // Stored even if registration throws; unregisterNetworkWatch then swallows the failing
        // unregister.
        networkCallback = cb
        try {
            cm.registerNetworkCallback(req, cb)
        } catch (_: Exception) {
        }
    }

    private fun unregisterNetworkWatch() {
        val cb = networkCallback ?: return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
        }
        // Cleared so a second call is a no-op.
        networkCallback = null
    }

    fun isNetworkUsable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Checks the INTERNET capability only, not whether the network has been validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun networkTypeName(): String {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(net) ?: return "none"
            when {
                // Wi-Fi is tested first, so a network with several transports reports "wifi".
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun injectBridgeHint() {
        val forceJson = SupplierStore(this).optionsOffForceJson()
        val script = """
            (function(){
              try {
                window.__AIRLERT_LIVE_NATIVE = true;
                window.__airlertLiveNative = 1;
                window.__AIRLERT_ANDROID_SHELL = true;
                window.__airlertApkUltraMinimal = 0;
                /* Keep SW ON so Saved Messages + board shell work with no internet. */
                window.__airlertSkipSwRegisterOnApk = 0;
                window.__airlertSkipSavedMsgBgSync = 0;
                ${if (forceJson.isNotBlank()) "window.__airlertOptionsForce = $forceJson;" else ""}
              } catch(e) {}
            })();
        """.trimIndent()
        web.evaluateJavascript(script, null)
    }

    /** When offline, prefer WebView disk cache before touching the network. */
    fun applyOfflineAwareCacheMode() {
        try {
            web.settings.cacheMode = if (isNetworkUsable()) {
                WebSettings.LOAD_DEFAULT
            } else {
                WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
        } catch (_: Exception) {
        }
    }

    fun lastBoardUrl(): String? {
        return try {
            getSharedPreferences("airlert_shell_recovery", MODE_PRIVATE).getString("last_board_url", null)
                ?.takeIf { it.startsWith("http") }
        } catch (_: Exception) {
            null
        }
    }

    private fun rememberBoardUrl(url: String) {
        if (!url.startsWith("http")) return
        try {
            getSharedPreferences("airlert_shell_recovery", MODE_PRIVATE)
                .edit()
                .putString("last_board_url", url)
                .apply()
        } catch (_: Exception) {
        }
    }

    /** Appends the digits of the intent's focus_data_id extra to the URL as a query parameter. */
    fun withFocusDataId(url: String): String {
        val raw = (intent?.getStringExtra("focus_data_id") ?: "").filter { it.isDigit() }
        if (raw.isEmpty() || raw.length > 20) return url
        // An existing focus_data_id is never replaced or duplicated.
        if (url.contains("focus_data_id=")) return url
        val sep = if (url.contains('?')) "&" else "?"
        return "${url}${sep}focus_data_id=$raw"
    }

    fun noteOfflineOutage() {
        // Keeps the earliest start of the outage; repeated losses don't reset it.
        if (offlineSinceMs <= 0L) offlineSinceMs = System.currentTimeMillis()
        armOfflineNoticeTimer()
    }

    private fun clearOfflineOutage() {
        offlineSinceMs = 0L
        offlineNoticeJob?.cancel()
        offlineNoticeJob = null
        // Any failure touching the bar, including an uninitialised binding, is ignored; the outage
        // state above is already cleared.
        try {
            binding.offlineNoticeBar.visibility = View.GONE
            binding.offlineNoticeBar.text = ""
        } catch (_: Exception) {
        }
    }

}
