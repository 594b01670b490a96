/*
 * Robolectric tests of the Live Board activity while it runs against the test portal: the
 * heartbeat loop and offline caches, the arc and home Wi-Fi buttons, network loss and return, the
 * offline panel, the snapshot cover, renderer recovery, the boot watchdog and the health report.
 * The helpers stand in for what the WebView engine and the device do: open waits until the board
 * URL is loaded, ready fires onPageFinished, laidOut gives the WebView a size, settle lets IO work
 * come back, and goOffline clears the active network. setUp prepares the portal and reports Wi-Fi
 * with internet before each test.
 */
package com.ixdavan.airlertliveboard

import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.provider.MediaStore
import android.os.Looper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.widget.TextView
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.data.OutboundLogCache
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowProcess
import org.robolectric.util.ReflectionHelpers

/** The live board while it runs: ticks, offline panel, snapshot cover, recovery and the health report. */
@RunWith(RobolectricTestRunner::class)
class BoardRunTest : PortalTest() {

    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp
    private val cm get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Before fun setUp() {
        readyForTheBoard()
        // The device's network: Wi-Fi with internet.
        internet(true, NetworkCapabilities.TRANSPORT_WIFI)
    }

    /** Opens the board as the app does and waits until the activity has asked the WebView for it. */
    private fun open(): ActivityController<LiveBoardWebActivity> {
        val c = Robolectric.buildActivity(LiveBoardWebActivity::class.java).setup()
        // setup() alone returns before the board URL is requested; the wait ends once the WebView
        // has been asked for it.
        waitFor { shadowOf(c.get().web).lastLoadedUrl.orEmpty().contains("iot_live") }
        return c
    }

    /** The page reports it finished loading, as the WebView would once the board is up. */
    private fun ready(a: LiveBoardWebActivity) {
        // Fires onPageFinished for the last loaded URL, as the engine would, then checks that the
        // activity marked the page ready.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, shadowOf(a.web).lastLoadedUrl)
        assertTrue(a.pageReady)
    }

    /** Lets work that hopped to IO threads come back to the main thread. */
    private fun settle() = repeat(5) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }

    /** The size a device gives the WebView: its frame is set by the engine, which Robolectric lacks. */
    private fun laidOut(a: LiveBoardWebActivity) {
        // Sets the view's bounds fields directly to 480×800; without a non-zero size there is no
        // frame to draw for the snapshot and health-report captures.
        ReflectionHelpers.setField(a.web, "mRight", 480)
        ReflectionHelpers.setField(a.web, "mBottom", 800)
    }

    private fun status(a: LiveBoardWebActivity) = a.binding.statusText.text.toString()

    /**
     * Returns the previous network info so the test can restore it; with null set, the manager
     * reports no active network.
     */
    private fun goOffline(): NetworkInfo? {
        val was = cm.activeNetworkInfo
        shadowOf(cm).setActiveNetworkInfo(null)
        return was
    }

    @Test
    fun heartbeatSendsTelemetryRefreshesOfflineCachesAndReportsAWeakLink() {
        val a = open().get()
        ready(a)
        idle(12_000)  // first tick: the loop was armed before the board was ready
        // The first tick's heartbeat succeeds, counted by the activity's ok counter.
        waitFor { a.hbOkCount == 1 }
        settle()
        val body = portal.heartbeats().last()["body"] as Map<*, *>
        assertEquals(true, body["poll_ok"])
        // The heartbeat reports poll success and the app's version name.
        assertEquals("1.5.4", body["apk_version"])
        idle(25_000)  // second (even) tick also refreshes the offline caches
        waitFor { a.hbOkCount == 2 }
        settle()
        // The refreshed caches hold the portal's three messages and two outbound entries.
        assertEquals(3, MessageFeedCache.load(a)?.messages?.size)
        assertEquals(2, OutboundLogCache.load(a)?.messages?.size)

        // A failed heartbeat gives the weak-link status and one counted failure.
        portal.setHostDown("live.portal-host.example", true)
        idle(25_000)
        waitFor { status(a).startsWith("Link weak") }
        settle()
        assertEquals(1, a.hbFailCount)
        portal.setHostDown("live.portal-host.example", false)
        idle(25_000)
        // Once the host is back the next tick restores "Live" and counts a third success.
        waitFor { status(a) == "Live" }
        assertEquals(3, a.hbOkCount)
    }

    @Test
    fun arcButtonShowsTheLinksAndItsDialogTheirState() {
        val c = open()
        val a = c.get()
        waitFor { a.binding.btnArcStatus.visibility == View.VISIBLE }
        // Colour the button shows for the arc state this test portal returns.
        assertEquals(0xFF4FC3F7.toInt(), a.binding.btnArcStatus.currentTextColor)
        c.pause().resume()  // within 110 s: not fetched again
        settle()
        // Pause and resume inside the refresh window leave exactly one arc request.
        assertEquals(1, portal.requests().count { it.contains("arc_status.php") })

        a.binding.btnArcStatus.performClick()
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // Dialog text is built from the arc state: account header, status line, start time, then
        // one bullet per recent event.
        assertTrue(text, text.startsWith("Harbour ARC · account HARB-5521\nStatus: LIVE · systems OK\nLive since: 2025-03-01 09:00"))
        assertTrue(text, text.contains("• 2025-03-02 10:15 Room 1: call button pressed (sent, ARC responded in 42s)"))
    }

    @Test
    fun homeWifiButtonFollowsTheStatusAndOpensHomeWifi() {
        val a = open().get()
        waitFor { a.binding.btnHomeWifi.visibility == View.VISIBLE }
        // Home Wi-Fi set up but this device not seen at home yet.
        assertEquals(0xFFFFB74D.toInt(), a.binding.btnHomeWifi.currentTextColor)
        // The button's state came from the portal's home Wi-Fi status request.
        assertTrue(portal.requests().any { it.contains("home_wifi.php?action=status") })
        // Drains intents started earlier, so the next one read is the click's.
        while (shadowOf(a).nextStartedActivity != null) Unit
        a.binding.btnHomeWifi.performClick()
        assertEquals(HomeWifiActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun losingAndRegainingTheNetworkUpdatesTheStatusReconnectsAndRecordsTheDrop() {
        val c = open()
        val a = c.get()
        ready(a)
        val net = cm.activeNetwork!!
        // The single registered network callback is called directly, as the system would on each
        // change.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onAvailable(net)
        val was = goOffline()
        callback.onLost(net)
        // A ready board that loses the network shows the dashboard waiting text; a board still
        // loading shows the plain waiting text below.
        assertEquals("Dashboard · waiting for internet…", status(a))
        // The outage lasts over a minute, which is the one-minute gap checked in the drop report
        // at the end.
        idle(61_000)
        shadowOf(cm).setActiveNetworkInfo(was)
        callback.onAvailable(net)
        assertEquals("Live", status(a))

        // A board still loading reconnects once the network is back.
        shadowOf(a.web).webViewClient.onPageStarted(a.web, shadowOf(a.web).lastLoadedUrl, null)
        goOffline()
        callback.onLost(net)
        assertEquals("Waiting for internet…", status(a))
        shadowOf(cm).setActiveNetworkInfo(was)
        // Loading a blank page first means the wait below can only pass once the board URL is
        // loaded again.
        a.web.loadUrl("about:blank")
        callback.onAvailable(net)
        idle(600)
        assertEquals("Connecting", status(a))
        waitFor { shadowOf(a.web).lastLoadedUrl.orEmpty().contains("iot_live") }

        // Pausing and stopping the activity is followed by the network drop being uploaded as a
        // report.
        c.pause().stop()
        waitFor { portal.crashReports().any { (it["body"] as Map<*, *>)["kind"] == "network" } }
        val drop = portal.crashReports().first { (it["body"] as Map<*, *>)["kind"] == "network" }["body"] as Map<*, *>
        // One drop, with a longest gap of one minute plus some seconds.
        assertTrue(drop["message"].toString(), drop["message"].toString().startsWith("signal dropped 1x; longest gap 1m "))
    }

    @Test
    fun offlinePanelListsSavedMessagesAndTheMessageCentre() {
        val c = open()
        val a = c.get()
        ready(a)
        // Fills both caches from real API calls to the portal, capped at 80 entries each.
        MessageFeedCache.save(a, app.api.messages(app.keyStore.load()!!, 0, 80).messages, "LIVE board · kept for offline")
        OutboundLogCache.save(a, app.api.outboundLogs(app.keyStore.load()!!, 80).messages)

        a.binding.btnMenu.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's click listener directly with the saved-messages item, as a tap would.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_saved_messages))
        assertEquals(View.VISIBLE, a.binding.offlinePanel.visibility)
        assertEquals("Dashboard · saved messages", status(a))
        // One row for each of the three saved messages.
        assertEquals(3, a.binding.offlineList.adapter!!.itemCount)
        val strip = a.binding.offlineStrip.text.toString()
        // The strip ends with the last contact time (day, short month, hour and minute) and the
        // count of held messages.
        assertTrue(strip, Regex("last contact with AIRlert \\d\\d \\w{3} \\d\\d:\\d\\d · 3 messages held$").containsMatchIn(strip))
        assertEquals(View.VISIBLE, a.binding.offlineSummary.visibility)
        assertTrue(a.binding.offlineAccount.text.toString(), a.binding.offlineAccount.text.contains("carer.willow"))

        a.binding.btnOfflineMsgCentre.performClick()
        // The message centre lists the two outbound entries and hides the account summary.
        assertEquals(2, a.binding.offlineList.adapter!!.itemCount)
        assertEquals(View.GONE, a.binding.offlineSummary.visibility)
        while (shadowOf(a).nextStartedActivity != null) Unit
        a.binding.btnOfflineSettings.performClick()
        assertEquals(DiagActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        a.binding.btnOfflineShield.performClick()
        assertEquals(SensorBleSettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // Back closes the panel and gives the screen back to the WebView.
        a.onBackPressed()
        assertEquals(View.GONE, a.binding.offlinePanel.visibility)
        assertEquals(View.VISIBLE, a.web.visibility)

        // Offline, the board cannot load: the panel comes up and the notice bar counts the time.
        val was = goOffline()
        shadowOf(a.web).webViewClient.onPageStarted(a.web, shadowOf(a.web).lastLoadedUrl, null)
        // A load error for the board URL while offline brings up the panel.
        shadowOf(a.web).webViewClient.onReceivedError(a.web, HomeFixtures.tap(shadowOf(a.web).lastLoadedUrl), null)
        assertEquals(View.VISIBLE, a.binding.offlinePanel.visibility)
        idle(15_000)
        assertEquals(View.VISIBLE, a.binding.offlineNoticeBar.visibility)
        // After 15 s offline the notice bar shows the no-signal text.
        assertTrue(a.binding.offlineNoticeBar.text.toString(), a.binding.offlineNoticeBar.text.startsWith("No signal"))
        // Bridge requests counted before the retry, so the wait proves the retry made a new one.
        val bridges = portal.requests().count { it.contains("session_bridge.php") }
        shadowOf(cm).setActiveNetworkInfo(was)
        a.binding.btnOfflineRetry.performClick()
        assertEquals(View.GONE, a.binding.offlinePanel.visibility)
        waitFor { portal.requests().count { it.contains("session_bridge.php") } > bridges }
    }

    @Test
    fun snapshotSavedOnPauseCoversTheNextStartUntilTheBoardIsReady() {
        val first = open()
        ready(first.get())
        laidOut(first.get())
        first.pause()
        // The snapshot is written after pause; the wait ends once the file has content.
        waitFor { first.get().snapshotFile().length() > 0 }
        first.stop().destroy()

        val c = Robolectric.buildActivity(LiveBoardWebActivity::class.java).setup()
        val a = c.get()
        // The next activity instance covers its start with the saved snapshot image.
        waitFor { a.binding.snapshotOverlay.visibility == View.VISIBLE }
        assertNotNull(a.binding.snapshotImage.drawable)
        waitFor { shadowOf(a.web).lastLoadedUrl.orEmpty().contains("iot_live") }
        ready(a)
        idle(350)
        // 350 ms after the board is ready, the cover is gone.
        assertEquals(View.GONE, a.binding.snapshotOverlay.visibility)
    }

    @Test
    fun rendererCrashIsRecordedAndTheWebViewRebuiltAsIsASilentOneOnResume() {
        val c = open()
        val a = c.get()
        ready(a)
        val old = a.web
        // A renderer exit reported as a crash.
        shadowOf(old).webViewClient.onRenderProcessGone(old, crashed())
        val outbox = app.getSharedPreferences("airlert_crash_outbox", Context.MODE_PRIVATE).getString("items", "")!!
        // The crash outbox kept in preferences holds a renderer_gone entry.
        assertTrue(outbox, outbox.contains("renderer_gone"))
        // A new WebView replaces the old one in the layout and loads the board again.
        assertNotSame(old, a.web)
        assertTrue(a.findViewById<WebView>(R.id.webView) === a.web)
        assertTrue(shadowOf(a.web).lastLoadedUrl.contains("iot_live"))

        // A renderer that does not answer after the app comes back is rebuilt too.
        ready(a)
        val beforeResume = a.web
        c.pause().resume()
        // The board is marked ready but the renderer is never made to answer, so after 8 s the
        // WebView is rebuilt.
        idle(8_000)
        assertNotSame(beforeResume, a.web)
    }

    @Test
    fun bootWatchdogRestartsTheAppAtMostFourTimesInTenMinutes() {
        // Five launches in a row: the first four each kill the process and queue an alarm, the
        // fifth stays up and only shows the status text.
        repeat(5) { n ->
            val c = open()
            val a = c.get()
            // The page is never reported ready, so the watchdog fires.
            idle(40_000)  // the page never becomes ready
            if (n < 4) {
                assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
                assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm)
                // Clears the kill record so the next launch's check starts fresh.
                ShadowProcess.clearKilledProcesses()
            } else {
                assertEquals("Board keeps crashing — use menu → Simple feed, or reboot the device", status(a))
                assertTrue(!ShadowProcess.wasKilled(android.os.Process.myPid()))
            }
            c.pause().stop().destroy()
        }
    }

    @Test
    fun healthReportAndDebugSnapshotAreCopiedToTheClipboard() {
        val a = open().get()
        ready(a)
        laidOut(a)
        // The gallery (media store) is the device's: each of the four frames gets a stream.
        val gallery = (1..4L).map { id ->
            ByteArrayOutputStream().also {
                shadowOf(a.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), it)
            }
        }
        a.binding.btnHealthReport.performClick()
        // 3 × 1,600 + 500 = 5,300 ms of idle time for the frame captures to run.
        idle(3 * 1_600L + 500)
        waitFor { shadowOf(a.web).lastEvaluatedJavascript.orEmpty().contains("__airlertDiagSnapshot") }
        // Answers the page's diagnostic call with a JSON string literal, the form
        // evaluateJavascript hands results back in.
        shadowOf(a.web).lastEvaluatedJavascriptCallback.onReceiveValue("\"page black box: ok\"")
        val clip = (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        var report = clip.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(report, report.startsWith("===== AIRlert LIVE HEALTH REPORT ====="))
        assertTrue(report, report.contains("=== AIRlert LIVE native shell ==="))
        assertTrue(report, Regex("frame 4: hash=[0-9a-f]+ saved Pictures/AIRlert/airlert-diag-").containsMatchIn(report))
        // Every one of the four frames wrote bytes to the gallery.
        assertTrue(gallery.all { it.size() > 0 })
        assertTrue(report, report.contains("page black box: ok"))

        a.binding.btnMenu.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_debug_snapshot))
        // This time the page's callback is never answered, so after 3 s the snapshot closes with
        // the timeout line.
        idle(3_000)
        report = clip.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(report, report.startsWith("=== AIRlert LIVE native shell ==="))
        assertTrue(report, report.endsWith("(page did not respond within 3s - renderer frozen or dead)"))
    }

    /**
     * Renderer exit detail that reports a crash.
     */
    private fun crashed() = object : RenderProcessGoneDetail() {
        override fun didCrash() = true
        override fun rendererPriorityAtExit() = 0
    }
}
