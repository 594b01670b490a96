/*
 * Robolectric tests of Home: the supplier snapshot it renders, its offline strip, its sign-in
 * gate, and the Ask Us sheet with its send queue. Each test stores a supplier decision through
 * `openHome` before building Home. `internet(true)` is called wherever the portal must be
 * reachable; without it, Home starts with the offline strip showing. The `@After` hook restores
 * the default night mode, because the theme test changes a process-wide AppCompat setting that
 * would otherwise carry into later tests.
 */
package com.ixdavan.airlertliveboard

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs
import com.ixdavan.airlertliveboard.data.ThemePrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Home, its sign-in gate and the Ask Us sheet, with a supplier decision stored, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class HomeTest : PortalTest() {

    /**
     * This is a getter, so each use fetches the current run's application; the cast is needed for
     * `keyStore` and `api`.
     */
    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp

    @After fun systemTheme() { AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) }

    /**
     * The Acme record is copied with `app_products` switched off, so the tests can check that this
     * one tile hides.
     */
    private fun openHome(): HomeActivity {
        HomeFixtures.choose(HomeFixtures.ACME.copy(appFeatures = mapOf("app_products" to false)))
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun text(home: HomeActivity, id: Int) = home.findViewById<TextView>(id).text.toString()

    /**
     * Robolectric removes each recorded intent as it is returned, so every call consumes one
     * intent. Calls must therefore follow the clicks one for one.
     */
    private fun next(home: HomeActivity) = shadowOf(home).nextStartedActivity

    @Test
    fun homeShowsTheSupplierAndItsTilesOpenTheirScreens() {
        internet(true)
        val home = openHome()
        // The kicker combines the product line with the supplier's name.
        assertEquals("AIRlert LIVE by Acme Care", text(home, R.id.homeKicker))
        assertEquals(home.getString(R.string.home_title), text(home, R.id.homeTitle))
        assertEquals("Mats and sensors from Acme.", text(home, R.id.homeBody))
        val content = home.findViewById<ViewGroup>(android.R.id.content)
        assertEquals(Color.parseColor("#F3E5F5"), (content.background as ColorDrawable).color)
        // The supplier colour sits on the content view, and its first child has no background of
        // its own to cover it.
        assertNull(content.getChildAt(0).background)
        assertEquals("1 High Street, Exeter", text(home, R.id.homeLegal))
        assertEquals("acme-care.example", text(home, R.id.homeWebsite))
        assertEquals("Call Acme Care", text(home, R.id.callLabel))
        assertEquals("01632 960999", text(home, R.id.callNumber))
        // app_products is off for this supplier; the other tiles stay.
        assertEquals(View.GONE, home.findViewById<View>(R.id.tileProducts).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.tileProgrammer).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.offlineStrip).visibility)

        home.findViewById<View>(R.id.callNumber).performClick()
        // Dialling uses the raw `tel` value, not the spaced `telDisplay` shown on screen.
        next(home).let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:+441632960999", it.dataString) }
        home.findViewById<View>(R.id.homeWebsite).performClick()
        assertEquals("https://acme-care.example", next(home).dataString)
        home.findViewById<View>(R.id.tileDemo).performClick()
        assertEquals(DemoActivity::class.java.name, next(home).component?.className)
        home.findViewById<View>(R.id.tileProgrammer).performClick()
        assertEquals(SensorBleSettingsActivity::class.java.name, next(home).component?.className)
        home.findViewById<View>(R.id.homeWalkthrough).performClick()
        assertEquals(DiscoverActivity::class.java.name, next(home).component?.className)

        home.findViewById<View>(R.id.btnHomeTheme).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Item position 2 is dark mode. Choosing it changes both the stored preference and
        // AppCompat's process-wide default.
        picker.listView.performItemClick(null, 2, 2L)
        assertEquals(ThemePrefs.MODE_DARK, ThemePrefs.mode(home))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun offlineTheStripShowsAndRetryRechecksThePortal() {
        val home = openHome()
        // The test did not turn the internet on, so Home opens with the strip showing.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.offlineStrip).visibility)
        internet(true)
        home.findViewById<View>(R.id.btnOfflineRetry).performClick()
        waitFor(HomeFixtures.NET_MS) { home.findViewById<View>(R.id.offlineStrip).visibility == View.GONE }
        // Requests are logged as method, host and path, so this checks that Retry reached
        // `/healthz` on `portal.example`.
        assertTrue(portal.requests().any { it.startsWith("GET portal.example /healthz") })
    }

    @Test
    fun theGateOpensSavedAccountsPairingSetupSignInAndRegister() {
        initWorkManager()
        TermsWaiverPrefs.markAccepted(app)
        for (id in listOf("lbk_care_a1", "lbk_admin_b2")) {
            // The accounts are remembered in list order, which makes `lbk_admin_b2` the newest.
            app.keyStore.rememberAccount(id, portal.secretFor(id), portal.labelFor(id), portal.usernameFor(id))
        }
        val home = openHome()
        home.findViewById<View>(R.id.tileGate).performClick()
        val saved = home.findViewById<LinearLayout>(R.id.gateSavedHost)
        // The gate holds one button per remembered account.
        assertEquals(2, saved.childCount)
        // Offline: pairing needs the portal.
        assertFalse(home.findViewById<View>(R.id.btnGatePair).isEnabled)

        // Newest remembered first.
        assertEquals("Open admin.oakridge", (saved.getChildAt(0) as TextView).text.toString())
        // Opening a saved account makes it the loaded key and starts the web board.
        saved.getChildAt(0).performClick()
        assertEquals(LiveBoardWebActivity::class.java.name, next(home).component?.className)
        assertEquals("lbk_admin_b2", app.keyStore.load()?.keyId)

        home.findViewById<View>(R.id.btnGateAppKey).performClick()
        next(home).let {
            assertEquals(SetupActivity::class.java.name, it.component?.className)
            // `EXTRA_FORCE_SETUP` is set to true.
            assertTrue(it.getBooleanExtra(SetupActivity.EXTRA_FORCE_SETUP, false))
        }
        home.findViewById<View>(R.id.btnGateSignIn).performClick()
        assertEquals("https://live.portal.example/php/login.php", next(home).dataString)
        home.findViewById<View>(R.id.btnGateRegister).performClick()
        assertEquals(DiscoverActivity::class.java.name, next(home).component?.className)

        internet(true)
        home.findViewById<View>(R.id.tileGate).performClick()
        home.findViewById<View>(R.id.tileGate).performClick()
        // Pairing becomes enabled once the portal is reachable.
        home.findViewById<View>(R.id.btnGatePair).apply { assertTrue(isEnabled) }.performClick()
        assertEquals(PairPortalActivity::class.java.name, next(home).component?.className)
    }

    @Test
    fun askUsSendsTheQuestionOrQueuesItForALaterFlush() {
        internet(true)
        val home = openHome()
        // Ask Us is reached through the info dialog's positive button; the sheet appears after
        // that, so it is waited for.
        fun askUs(): Dialog {
            home.findViewById<View>(R.id.btnHomeInfo).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { ShadowDialog.getLatestDialog() is BottomSheetDialog }
            return ShadowDialog.getLatestDialog()
        }
        fun send(sheet: Dialog, question: String) {
            sheet.findViewById<EditText>(R.id.askQuestion).setText(question)
            sheet.findViewById<EditText>(R.id.askReply).setText("carer@example.com")
            sheet.findViewById<View>(R.id.btnAskSend).performClick()
        }

        val sheet = askUs()
        sheet.findViewById<View>(R.id.askDisclosureToggle).performClick()
        assertTrue(sheet.findViewById<TextView>(R.id.askDisclosureBody).text.contains("Screen: Home"))
        // A question of only spaces is rejected with a toast, and nothing is sent.
        send(sheet, "  ")
        assertEquals(home.getString(R.string.ask_us_need_question), ShadowToast.getTextOfLatestToast())
        send(sheet, "Do the mats work on carpet?")
        waitFor(HomeFixtures.NET_MS) { ShadowToast.getTextOfLatestToast() == home.getString(R.string.ask_us_sent) }
        // `single()` also asserts that exactly one message reached the portal.
        val sent = portal.contactMessages().single()["body"] as Map<*, *>
        assertEquals("Do the mats work on carpet?", sent["question"])
        assertEquals("carer@example.com", sent["reply_to"])
        // The supplier id comes from the stored decision, not from the sheet.
        assertEquals("acme", sent["supplier_id"])

        // With the portal host down, the question is queued and the portal's message count stays
        // at one.
        portal.setHostDown("portal.example", true)
        send(askUs(), "Is there a door sensor?")
        waitFor(HomeFixtures.NET_MS) { ShadowToast.getTextOfLatestToast() == home.getString(R.string.ask_us_saved_queued) }
        assertEquals(1, portal.contactMessages().size)
        portal.setHostDown("portal.example", false)
        // Home flushes the queue as it opens (onCreate and onResume): the question goes once. One
        // asked while that flush is posting is queued behind it and goes next.
        portal.setPathHeld("send.php", true)
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor(HomeFixtures.NET_MS) { portal.requests().any { it.endsWith("/send.php") } }
        send(askUs(), "Any news on pendants?")
        // The new question sits in the `queue_json` preference while the held flush is in flight.
        waitFor { app.getSharedPreferences("airlert_ask_us", 0).getString("queue_json", "")!!.contains("pendants") }
        portal.setPathHeld("send.php", false)
        waitFor(HomeFixtures.NET_MS) { portal.contactMessages().size > 2 }
        // Waits a further second, so that any duplicate send would arrive before the exact-list
        // check.
        Thread.sleep(1_000)
        // `drop(1)` skips the question sent directly. The queued ones must follow in order, each
        // only once.
        assertEquals(listOf("Is there a door sensor?", "Any news on pendants?"),
            portal.contactMessages().drop(1).map { (it["body"] as Map<*, *>)["question"] })
    }
}
