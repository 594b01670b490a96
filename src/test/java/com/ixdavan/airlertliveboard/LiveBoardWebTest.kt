/*
 * Exercises LiveBoardWebActivity under Robolectric against the portal fixture from PortalTest. It
 * covers the session bridge and board URL, get-started routing, group pick, sign-in after a
 * rejected key, host failover, offline start and the menu. setUp starts WorkManager, accepts the
 * terms and marks the network up, so each test begins able to connect. Helpers save a key, open
 * the activity fully set up, and read the WebView's last loaded URL and the status text. bridges
 * counts session-bridge requests per host as the portal recorded them, and most assertions compare
 * the loaded URL with boardOn plus the parameters the activity appends.
 */
package com.ixdavan.airlertliveboard

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import com.ixdavan.airlertliveboard.data.AccountProfileStore
import com.ixdavan.airlertliveboard.data.SupplierRecord
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The live board screen: connect, load, group pick, rejected key, host failover, offline start, menu. */
@RunWith(RobolectricTestRunner::class)
class LiveBoardWebTest : PortalTest() {

    /**
     * Getters, so app and cm always resolve to the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * The first host the board tries; failover tests mark it down and count bridge calls to it.
     */
    private val primary = "live.portal-host.example"
    /**
     * Base board URL for a host; the tests expect _cb, focus_data_id and open to be appended to
     * it.
     */
    private fun boardOn(host: String) = "https://$host/php/iot_live/live_board.php?embed=1"

    @Before fun setUp() {
        initWorkManager()
        TermsWaiverPrefs.markAccepted(app)
        internet(true)
    }

    /**
     * The offline tests rely on the activity's online check following this default-network flag.
     */
    private fun online(up: Boolean) = shadowOf(cm).setDefaultNetworkActive(up)

    /**
     * The default secret is the portal's own; any other, such as "retired-secret", is rejected at
     * the bridge.
     */
    private fun key(keyId: String, secret: String = portal.secretFor(keyId)) = app.keyStore.save(keyId, secret)

    private fun open(intent: Intent = Intent(app, LiveBoardWebActivity::class.java)): LiveBoardWebActivity =
        Robolectric.buildActivity(LiveBoardWebActivity::class.java, intent).setup().get()

    private val LiveBoardWebActivity.loaded: String? get() = shadowOf(web).lastLoadedUrl
    private val LiveBoardWebActivity.status get() = findViewById<TextView>(R.id.statusText).text.toString()

    /**
     * Matches on the request line prefix, so query strings are ignored and other hosts are not
     * counted.
     */
    private fun bridges(host: String = primary) =
        portal.requests().count { it.startsWith("GET $host /php/api/v1/live_board/session_bridge.php") }

    /** Lets main-looper time run (100 ms steps) while the IO threads work, until [done]. */
    private fun runUntil(done: () -> Boolean) {
        // A wall-clock limit of 60 s, apart from looper time, so a loop that never finishes fails
        // instead of hanging.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Advancing looper time lets scheduled retries and status changes fire, and the short
            // real sleep gives IO threads time to answer.
            idle(100)
            Thread.sleep(20)
        }
    }

    /**
     * Before start only Connecting shows; after resume the bridge runs and the board loads. The
     * loaded URL carries _cb=b1 from the portal's build, the intent's focus id and open=ai, but
     * lastBoardUrl keeps only _cb, so those extras are not remembered. The username is stored in
     * both the profile and the key store.
     */
    @Test
    fun opensTheBoardThroughTheSessionBridge() {
        key("lbk_care_a1")
        portal.setBoardBuild("b1")
        val intent = Intent(app, LiveBoardWebActivity::class.java).putExtra(LiveBoardWebActivity.EXTRA_FOCUS_DATA_ID, "4711")
        val controller = Robolectric.buildActivity(LiveBoardWebActivity::class.java, intent).create()
        val board = controller.get()
        assertEquals("Connecting", board.status)
        controller.start().resume()
        waitFor { board.loaded != null }
        // Simple View (role user) adds open=ai; the intent's focus id rides along.
        assertEquals(boardOn(primary) + "&_cb=b1&focus_data_id=4711&open=ai", board.loaded)
        idle(400) // each status stays up at least 400 ms
        assertEquals("Loading board", board.status)
        assertEquals(boardOn(primary) + "&_cb=b1", board.lastBoardUrl())
        assertEquals("carer.willow", AccountProfileStore.load(app)?.username)
        assertEquals("carer.willow", app.keyStore.loadUsername())
        assertTrue("a new _cb clears the cache", shadowOf(board.web).wasClearCacheCalled())
        // Robolectric's WebView never finishes a page, so the test calls onPageFinished to reach
        // Live.
        shadowOf(board.web).webViewClient.onPageFinished(board.web, board.loaded)
        assertEquals("Live", board.status)

        // Same build again: the cache stays; a new build clears it.
        val again = open()
        waitFor { again.loaded != null }
        assertFalse(shadowOf(again.web).wasClearCacheCalled())
        portal.setBoardBuild("b2")
        val rebuilt = open()
        waitFor { rebuilt.loaded != null }
        assertTrue(shadowOf(rebuilt.web).wasClearCacheCalled())
    }

    @Test
    fun anAccountWithoutHubsGetsStartedUnlessAskedToSkip() {
        key("lbk_care_a1")
        portal.clearHubs("lbk_care_a1")
        val board = open()
        waitFor { board.isFinishing }
        assertEquals(GetStartedActivity::class.java.name, shadowOf(board).nextStartedActivity.component?.className)
        assertNull(board.loaded)

        val skip = open(Intent(app, LiveBoardWebActivity::class.java).putExtra(LiveBoardWebActivity.EXTRA_SKIP_GET_STARTED, true))
        waitFor { skip.loaded != null }
        // No _cb here, because this test set no board build.
        assertEquals(boardOn(primary) + "&open=ai", skip.loaded)
        assertFalse(skip.isFinishing)
    }

    /**
     * When the portal asks for a group pick, the board starts GroupPickActivity for a result and
     * loads nothing yet. The picker lists both groups with the groupPickUseFp checkbox shown.
     * Picking the second makes oakridge active at the portal and returns it, and handing that
     * result back lets the board load.
     */
    @Test
    fun aLoginInSeveralGroupsPicksOneThenTheBoardLoads() {
        key("lbk_care_a1")
        portal.setNeedPick("lbk_care_a1", true)
        val board = open()
        waitFor { shadowOf(board).peekNextStartedActivityForResult() != null }
        val request = shadowOf(board).nextStartedActivityForResult
        assertEquals(GroupPickActivity::class.java.name, request.intent.component?.className)
        assertNull(board.loaded)

        val pick = Robolectric.buildActivity(GroupPickActivity::class.java, request.intent).setup().get()
        val list = pick.findViewById<LinearLayout>(R.id.groupPickList)
        assertEquals(listOf("Northwind Sensors", "Oakridge Care Group"),
            (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
        val useFp = pick.findViewById<CheckBox>(R.id.groupPickUseFp)
        assertEquals(View.VISIBLE, useFp.visibility)
        list.getChildAt(1).performClick()
        waitFor { pick.isFinishing }
        assertEquals("oakridge", portal.activeGroup("lbk_care_a1"))
        val result = shadowOf(pick).resultIntent
        assertEquals("oakridge", result.getStringExtra(GroupPickActivity.EXTRA_PICKED))
        // Robolectric does not pass results between activities, so the test hands the picker's
        // result to the board.
        shadowOf(board).receiveResult(request.intent, Activity.RESULT_OK, result)
        assertEquals(boardOn(primary) + "&open=ai", board.loaded)

        // The portal refuses a pick once the board session is gone: the picker says so and stays.
        portal.reset()
        val refused = Robolectric.buildActivity(GroupPickActivity::class.java, request.intent).setup().get()
        refused.findViewById<LinearLayout>(R.id.groupPickList).getChildAt(0).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.group_pick_failed) }
        assertFalse(refused.isFinishing)
    }

    /**
     * A rejected key is retried after 2 s, 6 s and 15 s. In each round the test waits for the 401,
     * lets the 400 ms status minimum pass to see Signing in, and stops 500 ms short of the delay
     * with no new bridge call yet. Another 100 ms brings the next call. After the fourth rejection
     * the board finishes into SignInActivity with the saved username.
     */
    @Test
    fun aRejectedKeyIsRetriedThenSentToSignInWithTheUsername() {
        key("lbk_care_a1", "retired-secret")
        app.keyStore.saveUsername("carer.willow")
        val board = open()
        val progress = board.findViewById<View>(R.id.progress)
        for ((i, wait) in listOf(2_000L, 6_000L, 15_000L).withIndex()) {
            waitFor { progress.visibility == View.GONE } // the bridge answered 401
            idle(400)
            assertEquals("Signing in", board.status)
            // First round: 400 + 1,500 = 1,900 ms after the 401 there is still one bridge call;
            // the next 100 ms reaches 2,000 ms and the second call follows.
            idle(wait - 500)
            assertEquals(i + 1, bridges())
            idle(100)
            waitFor { bridges() == i + 2 }
        }
        waitFor { board.isFinishing }
        val signIn = shadowOf(board).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, signIn.component?.className)
        assertEquals("carer.willow", signIn.getStringExtra("airlert_signin_username"))
        assertNull(board.loaded)
    }

    @Test
    fun aDownHostFailsOverToTheNextHealthyHost() {
        key("lbk_care_a1")
        portal.setHostDown(primary, true)
        portal.setHostDown("alpha.example", true)
        val board = open()
        // runUntil rather than waitFor, because the retries are spaced in looper time and only
        // runUntil advances it.
        runUntil { board.loaded != null }
        // Three tries on the primary (each bridge call retries 4 times), alpha's probe fails and is
        // skipped, beta's passes: the app switches to beta (API and portal) and connects there.
        assertEquals(12, bridges())
        assertEquals(0, bridges("alpha.example"))
        val probes = portal.requests().filter { it.contains("/php/airlert_php_ok.php") }
        assertEquals(listOf("GET alpha.example /php/airlert_php_ok.php", "GET beta.example /php/airlert_php_ok.php"), probes)
        // Both the portal base and the API client's base move to beta, so later API calls go there
        // too.
        assertEquals("https://beta.example/php", app.currentPortalBase)
        assertEquals("https://beta.example/php/api/v1/live_board", app.api.baseUrl)
        assertEquals("mirror", board.hostWalk.current().name)
        assertEquals(boardOn("beta.example") + "&open=ai", board.loaded)
    }

    /**
     * Once beta also fails, the walk returns to a primary named board.portal.example, not the host
     * the board first used, and rests before trying it. There is no bridge call after 14 s, one
     * more 1.5 s later, and that call loads the board and moves the portal base there.
     */
    @Test
    fun afterAFullRoundAndTheRestTheBoardGoesBackToThePrimaryHost() {
        key("lbk_care_a1")
        listOf(primary, "alpha.example").forEach { portal.setHostDown(it, true) }
        val board = open()
        runUntil { board.loaded != null }
        assertEquals("https://beta.example/php", app.currentPortalBase)
        // Beta fails too (Reconnect): three tries on it, then the walk rests before its primary.
        portal.setHostDown("beta.example", true)
        // Starts a new connect round while beta, the current host, is now down.
        board.connectAndLoad()
        runUntil { board.hostWalk.current().name == "primary" }
        val walkPrimary = "board.portal.example"
        idle(14_000)
        assertEquals("resting", 0, bridges(walkPrimary))
        idle(1_500)
        runUntil { board.loaded == boardOn(walkPrimary) + "&open=ai" }
        assertEquals(1, bridges(walkPrimary))
        assertEquals("https://$walkPrimary/php", app.currentPortalBase)
    }

    @Test
    fun aBridgeThatFailsOfflineShowsNoInternetAtOnce() {
        key("lbk_care_a1")
        // Failing alone would answer at once; holding the request lets the test take the network
        // down before the failure arrives.
        portal.setPathFailing("session_bridge.php", true)
        // The bridge request waits at the portal until the phone is offline, then fails.
        portal.setPathHeld("session_bridge.php", true)
        val board = open()
        online(false)
        portal.setPathHeld("session_bridge.php", false)
        // waitFor lets no main-looper time pass, so "No internet" comes within 400 ms of "Connecting".
        waitFor { board.status == "No internet" }
    }

    /**
     * Offline with no remembered board, the activity finishes into OfflineHomeActivity. One online
     * load stores lastBoardUrl. Offline again, the board opens that URL plus open=ai from the
     * device.
     */
    @Test
    fun offlineAtStartOpensOfflineHomeOrTheRememberedBoard() {
        key("lbk_care_a1")
        online(false)
        val first = open()
        assertTrue(first.isFinishing)
        assertEquals(OfflineHomeActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)

        online(true)
        val seenCtl = Robolectric.buildActivity(LiveBoardWebActivity::class.java).setup()
        val seen = seenCtl.get()
        waitFor { seen.loaded != null }
        val remembered = seen.lastBoardUrl()!!
        // Destroyed so that only the next board is alive while the network state changes.
        seenCtl.pause().stop().destroy()
        online(false)
        val board = open()
        assertFalse(board.isFinishing)
        // Opened from the device; when that copy fails too the native offline panel covers the board.
        assertEquals("$remembered&open=ai", board.loaded)
        // Robolectric's WebView reports no errors, so the load error for the same URL is fired by
        // hand.
        shadowOf(board.web).webViewClient.onReceivedError(board.web, HomeFixtures.tap("$remembered&open=ai"), null)
        assertEquals(View.VISIBLE, board.findViewById<View>(R.id.offlinePanel).visibility)
        assertEquals("Dashboard · no internet on boot", board.status)

        // The network comes back: the board reconnects and the panel goes once the board is up.
        val bridgesBefore = bridges()
        online(true)
        // Flipping the flag notifies nobody, so onAvailable is delivered to the registered
        // callbacks as well.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        idle(600)
        // The board shows about:blank before it reconnects, so the wait is for the next real load.
        waitFor { board.loaded != "about:blank" }
        // Exactly one new bridge call, so coming back online reconnects once.
        assertEquals(bridgesBefore + 1, bridges())
        assertEquals("$remembered&open=ai", board.loaded)
        shadowOf(board.web).webViewClient.onPageFinished(board.web, board.loaded)
        assertEquals(View.GONE, board.findViewById<View>(R.id.offlinePanel).visibility)
    }

    /**
     * Each menu item is chosen through the popup's listener, and its effect is checked: cache and
     * reload, a new bridge, a started activity, a page in the WebView, a toast or the clipboard.
     */
    @Test
    fun theBoardMenuDoesWhatEachItemSays() {
        key("lbk_care_a1")
        val board = open()
        waitFor { board.loaded != null }
        fun choose(id: Int): Boolean {
            board.findViewById<View>(R.id.btnMenu).performClick()
            val popup = ShadowPopupMenu.getLatestPopupMenu()
            return shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        }
        fun started() = shadowOf(board).nextStartedActivity
        // Drains activities started earlier, so each started() returns only the one the latest
        // choice opened.
        while (started() != null) Unit

        // The supplier's features hide home, programmer, settings and change key.
        SupplierStore(app).save("Acme", SupplierRecord.ixdaVan().copy(id = "acme", appFeatures = mapOf(
            "app_nav_home" to false, "app_programmer" to false, "app_nav_settings" to false, "app_tokens" to false)), true)
        board.findViewById<View>(R.id.btnMenu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        val hidden = listOf(R.id.action_airlert_home, R.id.action_sensor_programmer, R.id.action_diag, R.id.action_change_key)
        // Every item's visibility must match the list exactly: listed items hidden, all others
        // visible.
        for (i in 0 until menu.size()) assertEquals(menu.getItem(i).itemId in hidden, !menu.getItem(i).isVisible)
        // Restores the default supplier so the hidden items are back for the choices below.
        SupplierStore(app).save("", SupplierRecord.ixdaVan(), false)

        // Reload clears the WebView cache and reloads once.
        assertTrue(choose(R.id.action_reload))
        assertTrue(shadowOf(board.web).wasClearCacheCalled())
        assertEquals(1, shadowOf(board.web).reloadInvocations)
        choose(R.id.action_rebridge)
        // Rebridge makes a second bridge call after the one made at open.
        waitFor { bridges() == 2 }
        choose(R.id.action_airlert_home)
        assertEquals(HomeActivity::class.java.name, started().component?.className)
        choose(R.id.action_sensor_programmer)
        assertEquals(SensorBleSettingsActivity::class.java.name, started().component?.className)
        choose(R.id.action_simple_feed)
        assertEquals(LiveBoardActivity::class.java.name, started().component?.className)
        choose(R.id.action_discover)
        assertEquals(DiscoverActivity::class.java.name, started().component?.className)
        choose(R.id.action_diag)
        assertEquals(DiagActivity::class.java.name, started().component?.className)
        choose(R.id.action_open_apk_download)
        val apk = started()
        assertEquals(Intent.ACTION_VIEW, apk.action)
        // The APK link is on live.board.example, not on the board's primary host.
        assertEquals("https://live.board.example/php/get_airlert_live_apk.php", apk.dataString)
        choose(R.id.action_saved_messages)
        // Saved messages load in the board's own WebView on the current host.
        assertEquals("https://$primary/php/iot_live/saved-messages.html", board.loaded)
        choose(R.id.action_check_update)
        waitFor { ShadowToast.getTextOfLatestToast() == "You are on the latest app (1.5.4)." }
        choose(R.id.action_debug_snapshot)
        // After 3 s with no reply from the page, the snapshot still reaches the clipboard and
        // notes that the page did not respond.
        idle(3_000)
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("AIRlert LIVE debug snapshot", clip.description.label)
        assertTrue(clip.getItemAt(0).text.contains("page did not respond"))
        // Change key signs out: the sign-in screen gets the signed-out flag and the username, and
        // the board finishes.
        choose(R.id.action_change_key)
        val signIn = started()
        assertEquals(SignInActivity::class.java.name, signIn.component?.className)
        assertTrue(signIn.getBooleanExtra("airlert_signed_out", false))
        assertEquals("carer.willow", signIn.getStringExtra("airlert_signin_username"))
        assertTrue(board.isFinishing)
    }
}
