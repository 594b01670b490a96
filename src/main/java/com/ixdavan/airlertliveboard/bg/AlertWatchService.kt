/*
 * Runs a foreground polling loop that fetches the latest message page, caches it, passes alerts to
 * AlertNotifier and refreshes a status notification after each attempt. The companion object is
 * the control surface: it stores the enabled flag and interval in private preferences and starts
 * or stops the service. onStartCommand launches a single watchLoop coroutine that calls pollOnce
 * and then sleeps. The failure streak, last success time and heartbeat time are fields changed
 * only inside that loop. Cancelling the scope in onDestroy ends the loop, and the wake lock is
 * released.
 */
package com.ixdavan.airlertliveboard.bg

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.ixdavan.airlertliveboard.AirlertLiveBoardApp
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.DeviceTelemetry
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Foreground service that polls the message feed on an interval, notifies
 * about new alerts and keeps a status notification up to date.
 *
 * A [PowerManager.PARTIAL_WAKE_LOCK] is held only for the duration of a
 * single poll, not the whole loop.
 *
 * Failure policy: if a poll throws, the loop keeps going. After 3
 * consecutive failures the status notification shows the outage and a
 * `bg_fail` event is reported once.
 */
class AlertWatchService : Service() {
    /**
     * Parent of every coroutine this service starts; cancelling the scope in onDestroy cancels the
     * loop, its delay and any fetch in flight.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.IO)
    /**
     * Handle to the running watchLoop, kept so repeated start commands do not launch a second
     * loop.
     */
    private var loop: Job? = null

    /**
     * Number of polls that failed in a row; any successful poll resets it to 0, so the 3-failure
     * status and event can come back after each new outage.
     */
    private var consecutiveFailures = 0
    /**
     * Wall-clock time of the last successful poll; 0 means none yet, which lastOkText shows as
     * start-up.
     */
    private var lastOkAt = 0L
    /**
     * elapsedRealtime of the last heartbeat attempt; 0 means none has been tried yet.
     */
    private var lastHeartbeatAt = 0L
    /**
     * Created on first use; it is null if PowerManager is unavailable, and then acquire and
     * release do nothing.
     */
    private val wakeLock: PowerManager.WakeLock? by lazy {
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
        pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "airlert:alert-watch")
    }

    override fun onCreate() {
        super.onCreate()
        AlertNotifier.ensureChannels(this)
    }

    /**
     * Also runs when the system recreates the sticky service, where intent may be null; the safe
     * call then treats it as a normal start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // startForeground comes before any check because a service started through
        // startForegroundService must enter the foreground promptly, even if it stops itself right
        // after.
        goForeground(statusLine("Starting…"))
        val app = applicationContext as? AirlertLiveBoardApp
        if (app == null || !app.keyStore.hasCredentials()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Launches only when there is no loop or the previous one has finished, so a second start
        // command keeps the running loop.
        if (loop == null || loop?.isActive != true) {
            loop = scope.launch { watchLoop() }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads
        // back into this method.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The watch keeps running after the task is removed; reflect that
        // in the foreground notification.
        updateStatus(statusLine("Watching (app closed)"))
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        loop = null
        // Cancelling makes the loop's delay or fetch throw CancellationException, which pollOnce
        // rethrows after its finally releases the wake lock; the call below covers a lock still
        // held.
        scope.cancel()
        releaseWakeLock()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun goForeground(status: String) {
        val notification = AlertNotifier.monitorNotification(this, status)
        // The special-use type is passed only on Android 14 and later; earlier versions get 0,
        // meaning no type.
        val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        try {
            ServiceCompat.startForeground(
                this,
                AlertNotifier.MONITOR_NOTIF_ID,
                notification,
                foregroundType,
            )
        } catch (_: Exception) {
            // Can't go foreground; stop instead.
            stopSelf()
        }
    }

    /**
     * Reposts the monitor notification under the same id, replacing its text; any exception is
     * swallowed so a status update never ends a poll.
     */
    private fun updateStatus(status: String) {
        try {
            val notification = AlertNotifier.monitorNotification(this, status)
            NotificationManagerCompat.from(this)
                .notify(AlertNotifier.MONITOR_NOTIF_ID, notification)
        } catch (_: Exception) {
            // ignore — keep going
        }
    }

    private suspend fun watchLoop() {
        while (scope.isActive) {
            val startedAt = SystemClock.elapsedRealtime()
            pollOnce()
            // Time spent on the poll itself, so each cycle starts one interval after the previous
            // start rather than one interval after the fetch ends.
            val sinceLastFetch = SystemClock.elapsedRealtime() - startedAt

            // A fresh push wake shortens the wait to half a second;
            // otherwise wait out the rest of the interval (at least 2 s).
            val pushWoke = PushWakeCoordinator.consumeIfFresh(this)
            // Example: with a 20 s interval and a 3 s poll the wait is 17 s; a 19 s poll leaves 1
            // s, which is raised to 2 s.
            val wait = if (pushWoke) 500L
            else (intervalMs(this) - sinceLastFetch).coerceAtLeast(2_000L)
            delay(wait)
        }
    }

    /**
     * One cycle: load credentials, fetch, cache, notify, update status, maybe heartbeat. Any
     * exception except cancellation counts as a failure and the loop carries on.
     */
    private suspend fun pollOnce() {
        val app = applicationContext as? AirlertLiveBoardApp ?: return
        val creds = app.keyStore.load()
        // With no stored credentials the service stops itself; the loop ends when onDestroy
        // cancels the scope.
        if (creds == null) {
            stopSelf()
            return
        }
        // Held from before the fetch until the finally, so it also covers the caching and
        // notification work.
        acquireWakeLock()
        try {
            val resp = withContext(Dispatchers.IO) {
                app.api.messages(creds, 0, 80)
            }
            consecutiveFailures = 0
            lastOkAt = System.currentTimeMillis()

            // Save what we just fetched to the shared feed cache.
            MessageFeedCache.save(this, resp.messages, "Background watch · ${clock()}")

            val claimed = AlertNotifier.claimNewAlerts(this, resp.messages)
            AlertNotifier.notifyClaimed(this, claimed)

            updateStatus(statusLine("Watching · last checked ${clock()}"))
            // Runs only after a successful fetch, so no heartbeat is sent during an outage.
            maybeHeartbeat(app, creds)
        } catch (e: CancellationException) {
            // The service is stopping: no retry status for a fetch it cut short.
            throw e
        } catch (e: Exception) {
            // The first two failures show the exception message, cut to 80 characters; from the
            // third onward the status shows the time of the last success instead.
            consecutiveFailures++
            val detail = e.message?.take(80).orEmpty()
            updateStatus(
                statusLine(
                    if (consecutiveFailures >= 3)
                        "No connection since ${lastOkText()} — retrying"
                    else
                        "Retrying after network blip " +
                            (if (detail.isNotBlank()) "· $detail" else ""),
                )
            )
            // Uses == rather than >= so the event goes out on the third failure of a streak only,
            // not on every later one.
            if (consecutiveFailures == 3) {
                // Report the sustained outage once, as a separate
                // `bg_fail` event.
                reportFailure(e)
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the lock never outlives the
            // poll.
            releaseWakeLock()
        }
    }

    /**
     * Throttles heartbeats to one per HEARTBEAT_EVERY_MS on elapsedRealtime, so changes to the
     * wall clock do not affect the spacing.
     */
    private suspend fun maybeHeartbeat(app: AirlertLiveBoardApp, creds: AppKeyStore.Credentials) {
        val now = SystemClock.elapsedRealtime()
        // Example: last at 100000 ms and now at 250000 ms gives 150000 < 300000, so it skips; the
        // first call, with 0 stored, always sends.
        if (lastHeartbeatAt != 0L && now - lastHeartbeatAt < HEARTBEAT_EVERY_MS) return
        // Set before the request, so a failed heartbeat also waits the full 5 minutes before the
        // next try.
        lastHeartbeatAt = now
        try {
            withContext(Dispatchers.IO) {
                app.api.heartbeat(
                    creds,
                    DeviceTelemetry.heartbeatBody(applicationContext) { body ->
                        // Flags marking this heartbeat as coming from the
                        // foreground service.
                        body.put("bg_ok", true)
                        body.put("poll_ok", true)
                        body.put("fg_service", true)
                    },
                )
            }
        } catch (_: Exception) {
            // Heartbeat failures are ignored.
        }
    }

    /**
     * Loads credentials again instead of taking them from pollOnce; if the app or the credentials
     * are missing, the report is skipped silently.
     */
    private suspend fun reportFailure(e: Exception) {
        val app = applicationContext as? AirlertLiveBoardApp ?: return
        val creds = app.keyStore.load() ?: return
        try {
            withContext(Dispatchers.IO) {
                val body = JSONObject()
                    .put("event_type", "bg_fail")
                    .put("severity", "warning")
                    .put("message", "foreground watch poll failed: ${e.message ?: "unknown"}")
                    .put("apk_version", "1.4.48")
                    .put("android_release", Build.VERSION.RELEASE ?: "")
                    .put("device_model", Build.MODEL ?: "")
                app.api.postEvent(creds, body)
            }
        } catch (_: Exception) {
            // Best effort; ignore failures.
        }
    }

    /**
     * Example: with the default interval, statusLine("Starting…") gives "Starting… · checking
     * every 20s".
     */
    private fun statusLine(state: String): String =
        "$state · checking every ${intervalMs(this) / 1000}s"

    private fun lastOkText(): String {
        if (lastOkAt == 0L) return "start-up"
        val fmt = SimpleDateFormat("HH:mm", Locale.UK)
        return fmt.format(Date(lastOkAt))
    }

    private fun clock(): String {
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.UK)
        return fmt.format(Date())
    }

    private fun acquireWakeLock() {
        try {
            val wl = wakeLock ?: return
            // PowerManager wake locks are reference counted by default, so skipping when one is
            // already held keeps a single release enough to free it.
            if (wl.isHeld) return
            // 40 s timeout safety net — never let the wake lock leak
            // past even a hung fetch.
            wl.acquire(WAKELOCK_TIMEOUT_MS)
        } catch (_: Exception) { /* non-fatal */ }
    }

    private fun releaseWakeLock() {
        try {
            val wl = wakeLock ?: return
            if (wl.isHeld) wl.release()
        } catch (_: Exception) { /* non-fatal */ }
    }

    companion object {
        /**
         * onStartCommand checks for this action; an intent carrying it stops the service instead
         * of starting the loop.
         */
        private const val ACTION_STOP = "com.ixdavan.airlertliveboard.STOP_WATCH"

        private const val PREFS = "airlert_live_bg"
        private const val KEY_INTERVAL_SEC = "watch_interval_sec"
        private const val KEY_ENABLED = "watch_enabled"
        /**
         * Interval bounds in seconds, applied both when writing and when reading the setting.
         */
        private const val DEFAULT_INTERVAL_SEC = 20
        private const val MIN_INTERVAL_SEC = 10
        private const val MAX_INTERVAL_SEC = 300
        private const val HEARTBEAT_EVERY_MS = 5L * 60 * 1000
        private const val WAKELOCK_TIMEOUT_MS = 40_000L

        private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /**
         * Defaults to true, so the watch runs unless it has been turned off.
         */
        fun isEnabled(context: Context): Boolean =
            prefs(context).getBoolean(KEY_ENABLED, true)

        fun setEnabled(context: Context, enabled: Boolean) {
            prefs(context).edit()
                .putBoolean(KEY_ENABLED, enabled).apply()
            // The flag is written before start runs, so the isEnabled check in start already sees
            // the new value.
            if (enabled) start(context) else stop(context)
        }

        /**
         * Does not restart the service; the loop calls intervalMs before every wait, so the new
         * value takes effect from the next wait and the next status update.
         */
        fun setIntervalSeconds(context: Context, seconds: Int) {
            prefs(context).edit()
                .putInt(
                    KEY_INTERVAL_SEC,
                    seconds.coerceIn(MIN_INTERVAL_SEC, MAX_INTERVAL_SEC),
                ).apply()
        }

        /**
         * Example: a stored 5 becomes 10 and returns 10000; a stored 600 becomes 300 and returns
         * 300000.
         */
        fun intervalMs(context: Context): Long {
            val sec = prefs(context)
                .getInt(KEY_INTERVAL_SEC, DEFAULT_INTERVAL_SEC)
                .coerceIn(MIN_INTERVAL_SEC, MAX_INTERVAL_SEC)
            return sec * 1000L
        }

        fun start(context: Context) {
            // Only start when the watch is enabled and the app is paired.
            // Starting a foreground service can be refused (e.g. from the
            // background); such failures are ignored.
            if (!isEnabled(context)) return
            val app = context.applicationContext as? AirlertLiveBoardApp ?: return
            if (!app.keyStore.hasCredentials()) return
            try {
                val intent = Intent(context.applicationContext, AlertWatchService::class.java)
                // A service started this way must call startForeground itself, which
                // onStartCommand does first.
                ContextCompat.startForegroundService(context.applicationContext, intent)
            } catch (_: IllegalStateException) {
                // Start not allowed right now; ignore.
            } catch (_: SecurityException) {
                // Start not permitted; ignore.
            }
        }

        /**
         * stopService leads to onDestroy, which cancels the loop; if the service is not running,
         * this does nothing.
         */
        fun stop(context: Context) {
            try {
                val intent = Intent(context.applicationContext, AlertWatchService::class.java)
                context.applicationContext.stopService(intent)
            } catch (_: Exception) {
                // ignore
            }
        }
    }
}
