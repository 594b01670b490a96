package com.ixdavan.airlertliveboard.bg

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.ixdavan.airlertliveboard.AirlertLiveBoardApp
import com.ixdavan.airlertliveboard.data.HomeWifi
import com.ixdavan.airlertliveboard.data.HomeWifiPrefs
import com.ixdavan.airlertliveboard.data.HomeWifiReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs the home-Wi-Fi presence feature while the app is closed.
 *
 * A loop reports every minute, plus a network callback that reports shortly
 * after the Wi-Fi network changes, so home arrival does not wait for the next
 * tick.
 *
 * Nothing here talks to the Alert Watch service.
 */
class HomeWifiService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private var reader: HomeWifiReader? = null
    @Volatile private var changeReportAt = 0L

    override fun onCreate() {
        super.onCreate()
        AlertNotifier.ensureChannels(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // stop() delivers this action through startForegroundService, so the service must
            // still call startForeground before it stops.
            goForeground("Switching off…")
            loop?.cancel()
            loop = null
            // The final on=false report runs before stopSelf, so the server hears the feature is
            // off. It runs on the IO scope because it is a network call. stopSelf takes this start's
            // id, so a start that came in while the report was in flight keeps the service up.
            scope.launch {
                sendReport(on = false)
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }

        // This goes foreground before any check, because a start through startForegroundService
        // must reach startForeground even when the service stops at once.
        goForeground("Starting…")

        val app = applicationContext as? AirlertLiveBoardApp
        // Nothing to do without credentials or with the feature turned off.
        if (app == null || !app.keyStore.hasCredentials() || !HomeWifiPrefs.isOn(this)) {
            stopSelf()
            return START_NOT_STICKY
        }

        HomeWifiPrefs.foregroundServiceUp = true

        // onStartCommand runs again on every start and on a sticky restart. The null checks keep a
        // single reader and a single loop.
        if (reader == null) {
            reader = HomeWifiReader(this) { onNetworkChanged() }.also { it.start() }
        }
        if (loop == null) {
            loop = scope.launch {
                // The loop also ends on its own once the feature is turned off in prefs, even
                // without ACTION_STOP.
                while (isActive && HomeWifiPrefs.isOn(this@HomeWifiService)) {
                    sendReport(on = true)
                    delay(60_000L)
                }
            }
        }

        // START_STICKY: if the OS kills this to free memory, bring it back.
        return START_STICKY
    }

    override fun onDestroy() {
        HomeWifiPrefs.foregroundServiceUp = false
        // The loop job is not cancelled here. scope.cancel() below ends it together with any
        // pending change reports.
        loop = null
        reader?.stop()
        reader = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Network changes arrive in bursts; settle before reporting. */
    private fun onNetworkChanged() {
        val now = System.currentTimeMillis()
        // Changes within 2 s of the last accepted one are dropped. For example, events at 0 s, 1.5
        // s and 2.1 s give reports at about 1.2 s and 3.3 s.
        if (now - changeReportAt < 2_000L) return
        changeReportAt = now
        scope.launch {
            // The report waits 1.2 s so the reader sees the network after it has settled.
            delay(1_200L)
            if (HomeWifiPrefs.isOn(this@HomeWifiService)) sendReport(on = true)
        }
    }

    private fun sendReport(on: Boolean) {
        val app = applicationContext as? AirlertLiveBoardApp ?: return
        // Without stored credentials nothing is sent, and lastAnswer keeps its previous value.
        val credentials = app.keyStore.load() ?: return

        val snapshot = reader?.read()
        val payload = HomeWifi.reportPayload(
            deviceId = HomeWifiPrefs.deviceId(this),
            featureOn = on,
            onWifi = snapshot?.onWifi == true,
            rawSsid = snapshot?.ssid,
            whyNot = snapshot?.whyNot.orEmpty(),
            model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            os = "Android ${Build.VERSION.RELEASE}",
            appVersion = "1.5.4",
        )

        val answer = try {
            app.api.homeWifiReport(credentials, payload)
        } catch (_: Exception) {
            // A failed call clears lastAnswer, so readers do not show an answer from an earlier
            // report.
            lastAnswer = null
            if (on) updateStatus("Could not reach AIRlert — calls will go as normal")
            return
        }

        lastAnswer = answer
        onAnswer?.invoke(answer)
        // Only update the status while the feature is on; the stop path has
        // already shown "Switching off…".
        if (on) updateStatus(statusLine(answer, snapshot))
    }

    private fun statusLine(answer: JSONObject, seen: HomeWifiReader.Snapshot?): String {
        // A reason given by the server takes precedence.
        val why = answer.optJSONObject("presence")?.optString("why").orEmpty()
        if (why.isNotBlank()) return why
        // A missing "holding_back" counts as false, which gives the not-at-home line.
        if (answer.optBoolean("holding_back", false)) {
            val ssid = seen?.ssid.orEmpty()
            return if (ssid.isBlank()) "At home — calls held back" else "At home on \"$ssid\" — calls held back"
        }
        return "Not at home — calls go as normal"
    }

    private fun goForeground(status: String) {
        val notification = AlertNotifier.homeWifiNotification(this, status)
        // The location type is used on Q and later. Below Q, 0 is passed. HOME_WIFI_NOTIF_ID matches
        // updateStatus, so status updates replace this notification.
        val fgsType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        try {
            ServiceCompat.startForeground(this, AlertNotifier.HOME_WIFI_NOTIF_ID, notification, fgsType)
        } catch (_: Exception) {
            // If the system refuses foreground, the service stops instead of running in the
            // background.
            stopSelf()
        }
    }

    private fun updateStatus(status: String) {
        try {
            NotificationManagerCompat.from(this)
                .notify(AlertNotifier.HOME_WIFI_NOTIF_ID, AlertNotifier.homeWifiNotification(this, status))
        } catch (_: Exception) {
            // Notifications unavailable; the status line is optional.
        }
    }

    companion object {
        const val ACTION_STOP = "com.ixdavan.airlertliveboard.HOME_WIFI_STOP"

        /** Most recent server answer. */
        @Volatile var lastAnswer: JSONObject? = null
            private set
        /** Delivers each answer as it arrives. */
        @Volatile var onAnswer: ((JSONObject) -> Unit)? = null

        fun start(context: Context) {
            // These are the same checks as in onStartCommand, so no start is requested that would
            // only stop at once.
            if (!HomeWifiPrefs.isOn(context)) return
            val app = context.applicationContext as? AirlertLiveBoardApp ?: return
            if (!app.keyStore.hasCredentials()) return
            try {
                ContextCompat.startForegroundService(
                    context.applicationContext,
                    Intent(context.applicationContext, HomeWifiService::class.java)
                )
            } catch (_: IllegalStateException) {
                // Background foreground-service start refused.
            } catch (_: SecurityException) {
            }
        }

        fun stop(context: Context) {
            // This clears lastAnswer before the final report comes back. That report is sent with
            // on=false and may set it again.
            lastAnswer = null
            try {
                ContextCompat.startForegroundService(
                    context.applicationContext,
                    Intent(context.applicationContext, HomeWifiService::class.java).setAction(ACTION_STOP)
                )
            } catch (_: Exception) {
                // Could not deliver the stop action; stop the service directly.
                context.applicationContext
                    .stopService(Intent(context.applicationContext, HomeWifiService::class.java))
            }
        }
    }
}
