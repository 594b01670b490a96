/*
 * Robolectric tests of the app's background side: the periodic poll worker, the foreground watch
 * service, notification channels, crash, low-memory and network-drop reporting, and the update
 * check. Each test drives a real entry point (WorkManager scheduling, a service start, an uncaught
 * exception, the app's onCreate, a button click) against the test portal from PortalTest, then
 * asserts on posted notifications and on the requests and events the portal received. setUp
 * initialises WorkManager and grants the notification permission before every test, and signIn
 * stores a key so the code under test has credentials.
 */
package com.ixdavan.airlertliveboard

import android.Manifest
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.bg.PushWakeCoordinator
import com.ixdavan.airlertliveboard.data.AppUpdateChecker
import com.ixdavan.airlertliveboard.data.CrashReporter
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.data.NetworkDropTracker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowDialog

/** Background alerting, notifications, crash reports and the update check, each from its real start. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest : PortalTest() {

    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp
    /**
     * Shadow of the system NotificationManager, used to read every notification the code under
     * test posted.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        initWorkManager()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Stores a key together with the secret the test portal holds for it, which the background
     * code then sends to the portal.
     */
    private fun signIn() = app.keyStore.save("lbk_care_a1", portal.secretFor("lbk_care_a1"), "Willow Ward tablet")

    @Test
    fun pollWorkerNotifiesNewAlertsSendsAHeartbeatRefreshesOtherLoginsAndRetriesOnFailure() {
        signIn()
        // A second remembered account, so the test can check that the worker also refreshes that
        // account's cached feed.
        app.keyStore.rememberAccount("lbk_admin_b2", portal.secretFor("lbk_admin_b2"), "Oakridge office", "admin.oakridge")
        AlertPollWorker.schedule(app)
        // Looked up by its unique work name; single() also asserts that scheduling enqueued
        // exactly one periodic job.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("airlert_live_alert_poll").get().single()
        assertEquals(TimeUnit.MINUTES.toMillis(15), work.periodicityInfo?.repeatIntervalMillis)
        // Builds and runs a new worker each call, outside WorkManager's timing, so each run
        // completes before the asserts that follow it.
        fun run() = runBlocking { TestListenableWorkerBuilder<AlertPollWorker>(app).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), run())   // first run only sets the mark
        assertTrue(nm.allNotifications.isEmpty())
        // Exactly one heartbeat reaches the portal on the first run.
        assertEquals(1, portal.heartbeats().size)
        // The other remembered account's feed is cached during the same run.
        assertNotNull(MessageFeedCache.loadFor(app, "lbk_admin_b2"))

        portal.addMessage("lbk_care_a1", "Hub Willow 1", "Fall detected", "critical")
        assertEquals(ListenableWorker.Result.success(), run())
        // The second fetch asks only for messages after the mark the first run set.
        assertTrue(portal.requests().last { "messages.php" in it }.contains("from_ts="))
        // The one new critical message gives exactly one notification, with the alarm category and
        // "hub: text" as its body.
        val alert = nm.allNotifications.single()
        assertEquals(Notification.CATEGORY_ALARM, alert.category)
        assertEquals("Hub Willow 1: Fall detected", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        portal.setPathFailing("messages.php", true)
        // A failing fetch returns retry, leaving WorkManager to back off, and the failure is
        // reported to the portal as a bg_fail event.
        assertEquals(ListenableWorker.Result.retry(), run())
        assertEquals("bg_fail", (portal.events().last()["body"] as Map<*, *>)["event_type"])
    }

    @Test
    fun watchServicePollsNotifiesAndReportsTheThirdFailureOnce() {
        signIn()
        AlertWatchService.start(app)
        // The service is built from the intent start() queued, so it runs with exactly what the
        // app sent.
        val service = Robolectric.buildService(AlertWatchService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // The service went to the foreground under the monitor notification's id.
        assertEquals(AlertNotifier.MONITOR_NOTIF_ID, shadowOf(service.get()).lastForegroundNotificationId)
        // Text of the monitor notification, or empty once that notification is gone.
        fun status() = nm.getNotification(AlertNotifier.MONITOR_NOTIF_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
        // A push wake shortens the wait between polls to half a second.
        waitFor { PushWakeCoordinator.nudge(app); portal.heartbeats().size == 1 && status().startsWith("Watching") }
        // The default poll interval shown in the status is 20 seconds.
        assertTrue(status(), status().endsWith("checking every 20s"))

        portal.addMessage("lbk_care_a1", "Hub Willow 2", "Door open", "info")
        // An info-level message is posted with the message category rather than the alarm
        // category.
        waitFor(20_000) { PushWakeCoordinator.nudge(app); nm.allNotifications.any { it.category == Notification.CATEGORY_MESSAGE } }
        assertEquals(1, portal.heartbeats().size)   // at most one every 5 minutes

        portal.setPathFailing("messages.php", true)
        fun failures() = portal.events().count { (it["body"] as Map<*, *>)["event_type"] == "bg_fail" }
        // With fetches failing, the status must switch to the no-connection text while exactly one
        // bg_fail event has been sent.
        waitFor(30_000) { PushWakeCoordinator.nudge(app); status().startsWith("No connection since") && failures() == 1 }

        // With the stored credentials cleared, the service is expected to stop itself.
        app.keyStore.clear()
        waitFor(20_000) { PushWakeCoordinator.nudge(app); shadowOf(service.get()).isStoppedBySelf }
        service.destroy()

        // Stopped while a fetch is in flight: the cut-short fetch posts no retry status.
        signIn()
        portal.setPathFailing("messages.php", false)
        // A held path keeps the fetch open, so the service can be destroyed while the request is
        // still running.
        portal.setPathHeld("messages.php", true)
        fun fetches() = portal.requests().count { it.contains("/messages.php") }
        val before = fetches()
        val again = Robolectric.buildService(AlertWatchService::class.java).create().startCommand(0, 1)
        // Waits until the new fetch has reached the portal, so destroying the service really
        // interrupts it.
        waitFor { fetches() > before }
        again.destroy()
        portal.setPathHeld("messages.php", false)
        // Gives the released fetch a second to finish and post anything it would.
        Thread.sleep(1_000)
        assertEquals("", status())
        // The cut-short fetch adds no bg_fail event to the one counted earlier.
        assertEquals(1, failures())

        AlertWatchService.setIntervalSeconds(app, 5)
        // Interval setting is clamped: 5 s is raised to 10 s, and 900 s is lowered to 300 s.
        assertEquals(10_000L, AlertWatchService.intervalMs(app))
        AlertWatchService.setIntervalSeconds(app, 900)
        assertEquals(300_000L, AlertWatchService.intervalMs(app))
    }

    @Test
    fun notificationsHaveThreeChannelsOpenTheBoardAndCanBeCleared() {
        AlertNotifier.ensureChannels(app)
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }.toSet()
        // Exactly these three channels exist, no more.
        assertEquals(setOf(AlertNotifier.ALERT_CHANNEL_ID, AlertNotifier.MONITOR_CHANNEL_ID, AlertNotifier.HOME_WIFI_CHANNEL_ID), channels)

        AlertNotifier.notifyAlert(app, "Hub Willow 1", "Call button pressed", urgent = true)
        val board = LiveBoardWebActivity::class.java.name
        // Tapping an alert, like tapping the monitor notification, opens the Live Board activity.
        assertEquals(board, shadowOf(nm.allNotifications.single().contentIntent).savedIntent.component?.className)
        assertEquals(board, shadowOf(AlertNotifier.monitorNotification(app, "Watching").contentIntent).savedIntent.component?.className)
        AlertNotifier.cancelPostedAlerts(app)
        // No monitor notification was posted in this test, so cancelling the alerts leaves nothing
        // behind.
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test
    fun crashesExitsLowMemoryAndDropsAreKeptThenUploaded() {
        val worker = Thread("bg-worker")
        val boom = IllegalStateException("boom")
        // Calls the installed default handler directly, as the runtime would for an exception
        // thrown on that thread.
        Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(worker, boom)
        val lastCrash = app.getSharedPreferences("airlert_shell_recovery", Context.MODE_PRIVATE).getString("last_crash", "")!!.lines()
        assertTrue(lastCrash[0], lastCrash[0].endsWith(" CRASH in bg-worker: IllegalStateException: boom"))
        // After the summary line the record keeps exactly the top eight stack frames, in order.
        assertEquals(boom.stackTrace.take(8).map { it.toString() }, lastCrash.drop(1))

        // The system recorded an ANR since this launch; the next launch (online) turns it into a
        // report and sends it with the low-memory report kept before.
        CrashReporter.recordLowMemory(app, "onTrimMemory level 15")
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(System.currentTimeMillis() + 1).setDescription("input dispatching timed out").build())
        internet(true)
        // Calling onCreate again stands for the next app launch.
        app.onCreate()
        // Both the low-memory and the exit reports are uploaded and the outbox is empty.
        waitFor { portal.crashReports().size == 2 && CrashReporter.pendingCount(app) == 0 }

        var now = 1_000_000L
        // The tracker reads its clock from the lambda, so the test sets time by changing now.
        val drops = NetworkDropTracker { now }
        // One loss of 60 seconds on wifi, closed by the second onAvailable.
        drops.onAvailable("wifi"); drops.onLost("wifi"); now += 60_000; drops.onAvailable("wifi")
        drops.flushTo(app)
        waitFor { portal.crashReports().size == 3 }
        // Reports arrive in order: low memory and the exit from the earlier flush, then the
        // network drop.
        assertEquals(listOf("low_memory", "anr", "network"), portal.crashReports().map { (it["body"] as Map<*, *>)["kind"] })
        waitFor { CrashReporter.pendingCount(app) == 0 }
        // An outage still open at a flush counts once in the next tally, after it closes too.
        drops.onLost("wifi"); now += 90_000; drops.flushTo(app); now += 30_000; drops.onAvailable("wifi")
        // Worked case: the loss was flushed after 90 s while still open, then closed 30 s later,
        // so this tally has one drop with a 120 s gap (2m 0s); the earlier drop was already
        // flushed and is not counted again.
        assertEquals("signal dropped 1x; longest gap 2m 0s; total 2m 0s; connections wifi", drops.summary())
        waitFor { portal.crashReports().size == 4 && CrashReporter.pendingCount(app) == 0 }
    }

    @Test
    fun updateCheckOffersTheNewerBuildAndTheAutomaticCheckWaits() {
        signIn()
        val diag = Robolectric.buildActivity(DiagActivity::class.java).setup().get()
        // Never checked before, so the automatic check is due.
        assertTrue(AppUpdateChecker.shouldCheckNow(diag, false))
        diag.findViewById<View>(R.id.btnCheckUpdate).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button takes the offered build and opens its download page in a viewer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(diag).peekNextStartedActivity() != null }
        val open = shadowOf(diag).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://live.board.example/php/get_airlert_live_apk.php", open.dataString)
        // Checked just now: the automatic check waits its 6 hours; a forced one still runs.
        assertTrue(!AppUpdateChecker.shouldCheckNow(diag, false) && AppUpdateChecker.shouldCheckNow(diag, true))
    }
}
