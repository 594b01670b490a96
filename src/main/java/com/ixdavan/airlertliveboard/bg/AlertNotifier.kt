/*
 * Builds and posts the app's notifications and decides which polled messages become alerts. A
 * poller passes a page of messages to claimNewAlerts, which advances a watermark kept in
 * SharedPreferences and returns only unseen alertable messages. notifyClaimed then posts those
 * messages, unless a board screen is visible. Board screens report show and hide through the
 * visibility counter, and when a board becomes visible the posted alerts are cleared. Alerts
 * rotate through eight notification ids. The monitor and home-WiFi notifications are only built
 * here, and the caller posts them.
 */
package com.ixdavan.airlertliveboard.bg

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.ixdavan.airlertliveboard.HomeWifiActivity
import com.ixdavan.airlertliveboard.LiveBoardWebActivity
import com.ixdavan.airlertliveboard.R
import com.ixdavan.airlertliveboard.data.LiveMessage

/**
 * Notification channels, ongoing status notifications and alert notifications
 * for AIRlert LIVE.
 */
object AlertNotifier {
    const val MONITOR_CHANNEL_ID = "airlert_live_monitor"
    const val ALERT_CHANNEL_ID = "airlert_live_alerts"
    const val HOME_WIFI_CHANNEL_ID = "airlert_home_wifi"

    /**
     * Both ongoing-notification ids sit outside the alert range 71001 to 71008, so
     * cancelPostedAlerts never removes them.
     */
    const val MONITOR_NOTIF_ID = 71000
    const val HOME_WIFI_NOTIF_ID = 71100
    private const val ALERT_ID_BASE = 71001
    /**
     * Alert ids run from ALERT_ID_BASE + 0 to ALERT_ID_BASE + 7, so the ninth alert reuses the
     * first alert's id and replaces it.
     */
    private const val ALERT_SLOTS = 8

    private const val PREFS = "airlert_live_bg"
    private const val KEY_LAST_ID = "last_msg_id"
    private const val KEY_SLOT = "alert_slot"
    /**
     * Caps how many alerts one claim returns, so a long gap between polls posts at most five
     * notifications.
     */
    private const val MAX_BURST = 5

    /**
     * How many board screens are currently on screen. A counter rather than a flag,
     * so overlapping show/hide calls don't flip the state early.
     */
    @Volatile private var visibleBoards = 0
    val isBoardVisible: Boolean get() = visibleBoards > 0

    fun onBoardVisible() {
        synchronized(this) { visibleBoards++ }
    }

    /**
     * Marks a board as visible and clears any alert notifications already posted,
     * since no new ones are posted while the board is on screen.
     */
    fun onBoardVisible(context: Context) {
        onBoardVisible()
        cancelPostedAlerts(context)
    }
    fun onBoardHidden() {
        synchronized(this) {
            // Clamped at zero. Without this, an extra hide call would leave the count at -1, and
            // the next show would bring it only to 0, keeping the board treated as hidden.
            if (visibleBoards > 0) visibleBoards--
        }
    }
    /**
     * Cancels all eight alert slots whether or not they hold a notification, and swallows any
     * exception.
     */
    fun cancelPostedAlerts(context: Context) {
        try {
            val nm = NotificationManagerCompat.from(context)
            for (i in 0 until ALERT_SLOTS) nm.cancel(ALERT_ID_BASE + i)
        } catch (_: Exception) {}
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Watermark = newest id we've already surfaced. Each poll claims anything newer than
     * the mark. First ever poll only sets the mark — no backfill notification storm.
     */
    @Synchronized
    fun claimNewAlerts(context: Context, page: List<LiveMessage>): List<LiveMessage> {
        val alerts = page.filter { isAlertable(it) }
        if (alerts.isEmpty()) return emptyList()
        val p = prefs(context)
        val lastId = p.getString(KEY_LAST_ID, null)
        // The first alertable entry is treated as the newest, so the watermark only works if the
        // page arrives newest first.
        val newest = alerts.first().id
        if (lastId == newest) return emptyList()
        // commit() writes synchronously, so the mark is stored before anything is returned; if
        // posting fails afterwards, these alerts are dropped rather than offered again.
        p.edit().putString(KEY_LAST_ID, newest).commit()
        // On the first run the mark is now set but nothing is returned, so old history never
        // floods the shade.
        if (lastId == null) return emptyList()
        // Example: alerts [c, b, a] with mark a give idx 2 and fresh [c, b], which is returned as
        // [b, c] so the oldest posts first. If the mark is no longer on the page, every alert on
        // it counts as new, and take(5) keeps the five newest.
        val idx = alerts.indexOfFirst { it.id == lastId }
        val fresh = if (idx >= 0) alerts.subList(0, idx) else alerts
        return fresh.take(MAX_BURST).reversed()
    }

    /** Only messages with an id and no outbound status raise alerts. */
    fun isAlertable(msg: LiveMessage): Boolean =
        msg.id.isNotBlank() && msg.outboundStatus.isBlank()

    /**
     * The match ignores case, so "Critical" and "WARNING" both count; any other or blank severity
     * is not urgent.
     */
    fun isUrgent(msg: LiveMessage): Boolean =
        msg.severity.equals("critical", true) || msg.severity.equals("warning", true)

    /**
     * Runs on every build; re-creating an existing channel id only updates its name and
     * description, because Android ignores importance changes once a channel exists.
     */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(ALERT_CHANNEL_ID, "AIRlert LIVE alerts",
                NotificationManager.IMPORTANCE_HIGH).apply {
                description = "New resident alerts from your AIRlert hubs."
                enableVibration(true)
                enableLights(true)
                setBypassDnd(true)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(MONITOR_CHANNEL_ID, "AIRlert LIVE monitoring",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shows that AIRlert LIVE is watching for alerts in the background."
                setShowBadge(false)
                enableVibration(false)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(HOME_WIFI_CHANNEL_ID, "At home on WiFi",
                NotificationManager.IMPORTANCE_LOW).apply {
                description = "Shows while AIRlert is checking whether you are at home on your own WiFi, " +
                    "so calls can be held back while you have the pager."
                setShowBadge(false)
                enableVibration(false)
            }
        )
    }

    fun homeWifiNotification(context: Context, status: String): Notification {
        ensureChannels(context)
        val open = PendingIntent.getActivity(
            context, 4,
            Intent(context, HomeWifiActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(context, HOME_WIFI_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("AIRlert: checking you are at home on WiFi")
            .setContentText(status)
            .setStyle(NotificationCompat.BigTextStyle().bigText(status))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(open)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .build()
    }

    /**
     * Shared by the monitor and alert notifications. With the same request code and
     * FLAG_UPDATE_CURRENT, each call yields the same pending intent.
     */
    private fun openBoardIntent(context: Context): PendingIntent =
        PendingIntent.getActivity(
            context, 0,
            Intent(context, LiveBoardWebActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    fun monitorNotification(context: Context, status: String): Notification {
        ensureChannels(context)
        return NotificationCompat.Builder(context, MONITOR_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("AIRlert LIVE is monitoring")
            .setContentText(status)
            .setStyle(NotificationCompat.BigTextStyle().bigText(status))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(openBoardIntent(context))
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .build()
    }

    fun notifyClaimed(context: Context, fresh: List<LiveMessage>) {
        // While any board is on screen nothing is posted, yet the alerts were already claimed, so
        // a later poll does not offer them again.
        if (fresh.isEmpty() || isBoardVisible) return
        for (msg in fresh) {
            notifyAlert(context, msg.hubName, msg.message, isUrgent(msg))
        }
    }

    fun notifyAlert(context: Context, hub: String, message: String, urgent: Boolean) {
        ensureChannels(context)
        val p = prefs(context)
        val slot = p.getInt(KEY_SLOT, 0)
        // The slot advances before posting and wraps 7 back to 0, so consecutive alerts take ids
        // 71001, 71002 and so on.
        p.edit().putInt(KEY_SLOT, (slot + 1) % ALERT_SLOTS).apply()
        val title = if (urgent) "AIRlert LIVE alert" else "AIRlert LIVE"
        // Example: hub "North" and message "Smoke" give "North: Smoke"; a blank hub shows the
        // message alone.
        val body = if (hub.isBlank()) message else "$hub: $message"
        // Urgent alerts get maximum priority and the alarm category, while others get high
        // priority and the message category.
        val notification = NotificationCompat.Builder(context, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$hub\n$message"))
            .setPriority(if (urgent) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (urgent) Notification.CATEGORY_ALARM else Notification.CATEGORY_MESSAGE)
            .setContentIntent(openBoardIntent(context))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setDefaults(Notification.DEFAULT_ALL)
            .build()
        // Without notification permission the post throws SecurityException, which is dropped; the
        // slot has already advanced.
        try {
            NotificationManagerCompat.from(context).notify(ALERT_ID_BASE + slot, notification)
        } catch (_: SecurityException) {
            // Notification permission not granted.
        }
    }
}
