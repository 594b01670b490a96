/*
 * Robolectric tests, run against the `portal` held by `PortalTest`, for the per-account cache
 * under concurrent writers, for the simple feed reached from the board's menu, and for the
 * diagnostics screen's buttons. `setUp` calls `readyForTheBoard()` before each test, and the
 * diagnostics test depends on that because it reads the stored key with `load()!!`. The screen
 * tests click views directly and then poll with `waitFor`, because replies from the portal arrive
 * off the main thread. Started intents and dialogs are read back through Robolectric shadows.
 */
package com.ixdavan.airlertliveboard

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixdavan.airlertliveboard.data.AccountCache
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import portalstub.PortalStandIn

@RunWith(RobolectricTestRunner::class)
class FeedAndDiagTest : PortalTest() {
    /**
     * This is a getter, so each use fetches the application of the current Robolectric run; the
     * cast fails if that application is not an `AirlertLiveBoardApp`.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp

    @Before fun setUp() {
        readyForTheBoard()
    }

    @Test
    fun twoWritersOfOneAccountsCacheKeepBothChanges() {
        // Two threads each write ten distinct keys into the same account slot, `feed0`…`feed9` and
        // `log0`…`log9`, so their `update` calls interleave.
        val writers = listOf("feed", "log").map { w ->
            thread { repeat(10) { i -> AccountCache.update(app, "lbk_care_a1") { it.put("$w$i", i) } } }
        }
        // Both threads are joined before the read, so every write has finished when the slot is
        // checked.
        writers.forEach { it.join() }
        val slot = AccountCache.read(app, "lbk_care_a1")
        // Counts which of the 20 keys survived, 10 per writer. If one writer's `update` overwrote
        // the other's result, some keys would be missing and the sum would fall below 20.
        assertEquals(20, listOf("feed", "log").sumOf { w -> (0 until 10).count { slot.has("$w$it") } })
    }

    @Test
    fun theBoardMenuOpensTheSimpleFeedWhichKeepsItsListWhenThePortalIsDown() {
        val board = Robolectric.buildActivity(LiveBoardWebActivity::class.java).setup().get()
        board.findViewById<View>(R.id.btnMenu).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's views are not clicked; the shadow's listener is called with the simple-feed
        // item, as a tap on it would do.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.action_simple_feed))
        // Robolectric records started activities instead of launching them, so the intent the
        // board started is fed into a fresh `LiveBoardActivity`.
        val feed = Robolectric.buildActivity(LiveBoardActivity::class.java, shadowOf(board).nextStartedActivity).setup().get()
        val subtitle = feed.findViewById<TextView>(R.id.subtitleBar)
        val list = feed.findViewById<RecyclerView>(R.id.messageList)
        waitFor { subtitle.text.endsWith("connected") }
        // The subtitle is the account label, the username and the connection state, joined by
        // middle dots.
        assertEquals("${portal.labelFor("lbk_care_a1")} · carer.willow · connected", subtitle.text.toString())
        val shown = list.adapter!!.itemCount
        assertTrue(shown > 0)
        assertTrue(portal.heartbeats().isNotEmpty())

        // Every host in `PortalStandIn.HOSTS` goes down, so the feed has no host to fall back to.
        PortalStandIn.HOSTS.forEach { portal.setHostDown(it, true) }
        // Advances the main looper by eight seconds, so that work posted on a delay runs without a
        // real wait.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS)
        waitFor { !subtitle.text.endsWith("connected") }
        assertTrue(subtitle.text.toString(), subtitle.text.contains("showing cache from"))
        // The item count shown before the outage is still shown: the list is kept while the
        // subtitle reports the cache.
        assertEquals(shown, list.adapter!!.itemCount)

        // `clickMenuItem` returns true only when the item was handled.
        assertTrue(shadowOf(feed).clickMenuItem(R.id.action_change_key))
        assertEquals(SetupActivity::class.java.name, shadowOf(feed).nextStartedActivity.component?.className)
    }

    @Test
    fun settingsShowThePortalsViewOfTheKeyAndTheirButtonsWork() {
        // A `bg_fail` event is posted under the stored key before the screen opens, so the screen
        // has an event to list under RECENT EVENTS.
        app.api.postEvent(app.keyStore.load()!!, JSONObject().put("event_type", "bg_fail").put("message", "poll timed out"))
        val diag = Robolectric.buildActivity(DiagActivity::class.java).setup().get()
        val body = diag.findViewById<TextView>(R.id.diagBody)
        waitFor { body.text.contains("RECENT EVENTS") }
        val text = body.text.toString()
        assertTrue(text, text.contains("ID: lbk_care_a1") && text.contains("Username: carer.willow") &&
            text.contains("Connection: connected") && text.contains("Background OK: true"))
        // Each event line is two spaces, a timestamp ending in Z, a middle dot, then type and
        // message, for example `"  <time>Z · bg_fail: poll timed out"` on its own line.
        assertTrue(text, Regex("\\n  \\S+Z · bg_fail: poll timed out\\n").containsMatchIn(text))

        // Heartbeat count before the refresh, so the wait below proves that the button sent a new
        // heartbeat.
        val beats = portal.heartbeats().size
        diag.findViewById<View>(R.id.btnRefreshDiag).performClick()
        waitFor { portal.heartbeats().size > beats && body.text.contains("RECENT EVENTS") }

        diag.findViewById<View>(R.id.btnCheckUpdate).performClick()
        // The update-check dialog appears only after a network step, so it is waited for rather
        // than asserted at once.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
        diag.findViewById<View>(R.id.btnTheme).performClick()
        // The theme picker lists three choices.
        assertEquals(3, (ShadowDialog.getLatestDialog() as AlertDialog).listView.count)
        ShadowDialog.getLatestDialog().dismiss()

        diag.findViewById<View>(R.id.btnChangeSupplier).performClick()
        val locked = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(locked.findViewById<TextView>(android.R.id.message)!!.text.contains("Ask your administrator"))
        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the positive button posted; only after that is the
        // latest dialog the supplier bottom sheet.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog)

        diag.findViewById<View>(R.id.btnDeleteAccount).performClick()
        // Delete account starts an intent for a web page rather than an in-app screen.
        assertEquals("https://live.board-portal.example/delete-account", shadowOf(diag).nextStartedActivity.dataString)
        diag.findViewById<View>(R.id.btnBackLive).performClick()
        assertTrue(diag.isFinishing)
    }
}
