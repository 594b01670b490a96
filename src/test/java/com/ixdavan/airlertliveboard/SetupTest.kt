/*
 * Drives SetupActivity through its ways of getting a key. These are typing a key id and secret, an
 * airlertlive pairing link, the six-digit auto-fill dialog, a saved-account button, reuse after
 * Clear, and a live link when a key is already stored. Success is judged by the stored key,
 * username and label, the board being started and Setup finishing. Failure is judged by the status
 * text and by how many requests reached the portal. The two helpers at the end find a dialog's
 * input and check that background alerting began; PairPortalTest uses alertingStarted too.
 */
package com.ixdavan.airlertliveboard

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import com.ixdavan.airlertliveboard.bg.AlertWatchService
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SetupTest : PortalTest() {

    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp

    @Before fun setUp() { initWorkManager() }

    /**
     * Forces the form open by default and returns the controller, so a test can send a new intent
     * to the same activity.
     */
    private fun setup(intent: Intent = Intent(app, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_FORCE_SETUP, true)) =
        Robolectric.buildActivity(SetupActivity::class.java, intent).setup()

    private fun link(uri: String) = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClass(app, SetupActivity::class.java)

    private fun SetupActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    private fun claims() = portal.requests().count { it.contains("/claim.php") }

    @Test
    fun savingAKeyChecksItAndOpensTheBoard() {
        val setup = setup().get()
        setup.findViewById<android.widget.EditText>(R.id.inputKeyId).setText("lbk_care_a1")
        setup.findViewById<android.widget.EditText>(R.id.inputSecret).setText(portal.secretFor("lbk_care_a1"))
        setup.findViewById<android.view.View>(R.id.btnSave).performClick()
        waitFor { setup.isFinishing }
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
        assertEquals("lbk_care_a1", (setup.application as AirlertLiveBoardApp).keyStore.load()?.keyId)
        // Neither label nor username is typed. Both come back from the portal's check of the key.
        assertEquals("Willow Ward tablet", app.keyStore.loadLabel())
        assertEquals("carer.willow", app.keyStore.loadUsername())
        assertTrue(alertingStarted(setup))
    }

    @Test
    fun aWrongSecretShowsTheServersReasonAndAnEmptyFieldSendsNothing() {
        val setup = setup().get()
        setup.findViewById<EditText>(R.id.inputKeyId).setText("lbk_care_a1")
        setup.findViewById<EditText>(R.id.inputSecret).setText("not-the-secret")
        setup.findViewById<View>(R.id.btnSave).performClick()
        // Once the status leaves the checking text the reply has arrived. The server's reason
        // follows the generic auth error on a new line.
        waitFor { setup.status() != setup.getString(R.string.status_checking) }
        assertEquals(setup.getString(R.string.error_auth_failed) + "\nWrong key secret", setup.status())
        assertNull(app.keyStore.load())

        val sent = portal.requests().size
        // A secret of only spaces is refused as missing before any request is sent, and Setup
        // stays open.
        setup.findViewById<EditText>(R.id.inputSecret).setText("  ")
        setup.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(setup.getString(R.string.error_missing_fields), setup.status())
        assertEquals(sent, portal.requests().size)
        assertFalse(setup.isFinishing)
    }

    @Test
    fun aPairingLinkClaimsTheCodeAndOpensTheBoardAndAUsedCodeShowsTheServersMessage() {
        val setup = setup(link("airlertlive://pair?code=482913")).get()
        waitFor { setup.isFinishing }
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
        assertEquals("lbk_care_a1", app.keyStore.load()?.keyId)
        assertTrue(portal.pairingCodeUsed("482913"))

        val again = setup()
        // The same code, sent as a new intent to a fresh Setup, is claimed again. The portal's
        // used-code message is shown and Setup stays open.
        again.newIntent(link("airlertlive://pair?code=482913"))
        waitFor { again.get().status() == "That pairing code has already been used." }
        assertFalse(again.get().isFinishing)
    }

    @Test
    fun theAutoFillDialogRefusesAShortCodeBeforeAnyRequestThenClaimsSixDigits() {
        val setup = setup().get()
        // Opens the auto-fill dialog, types into its first EditText, confirms, and drains the
        // looper so the click's work runs.
        fun enter(code: String) {
            setup.findViewById<View>(R.id.btnAutoFill).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            editTextIn(dialog.window!!.decorView).setText(code)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Five digits are refused locally: the no-token status shows and no claim reaches the
        // portal.
        enter("73015")
        assertEquals(setup.getString(R.string.autofill_no_token), setup.status())
        assertEquals(0, claims())

        // Six digits are claimed, and code 730155 yields key lbk_admin_b2 with username
        // admin.oakridge.
        enter("730155")
        waitFor { setup.isFinishing }
        assertEquals("lbk_admin_b2", app.keyStore.load()?.keyId)
        assertEquals("admin.oakridge", app.keyStore.loadUsername())
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
    }

    @Test
    fun aSavedAccountButtonSwitchesToThatAccountAndOpensTheBoard() {
        app.keyStore.save("lbk_care_a1", portal.secretFor("lbk_care_a1"), "Willow Ward tablet")
        app.keyStore.saveUsername("carer.willow")
        app.keyStore.save("lbk_admin_b2", portal.secretFor("lbk_admin_b2"), "Oakridge office")
        app.keyStore.saveUsername("admin.oakridge")
        val setup = setup().get()
        val host = setup.findViewById<ViewGroup>(R.id.savedAccountsHost)
        // Two saved keys give two buttons, each titled from its username through
        // setup_open_saved_account.
        assertEquals(2, host.childCount)
        val willow = (0 until host.childCount).map { host.getChildAt(it) as TextView }
            .single { it.text.toString() == setup.getString(R.string.setup_open_saved_account, "carer.willow") }
        willow.performClick()
        // The switch is checked without any wait, so it and the board start complete within the
        // click.
        assertEquals("lbk_care_a1", app.keyStore.load()?.keyId)
        assertEquals("carer.willow", app.keyStore.loadUsername())
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(setup).nextStartedActivity.component?.className)
        assertTrue(setup.isFinishing)
    }

    @Test
    fun clearWipesTheKeyAndCookiesAndOffersToReuseTheLastDevice() {
        app.keyStore.save("lbk_care_a1", portal.secretFor("lbk_care_a1"), "Willow Ward tablet")
        // A portal session cookie is set first, so Clear can be seen removing every cookie.
        android.webkit.CookieManager.getInstance().setCookie("https://live.portal.example", "airlert_board_session=abc")
        val setup = setup().get()
        setup.findViewById<View>(R.id.btnClear).performClick()
        assertNull(app.keyStore.load())
        assertFalse(android.webkit.CookieManager.getInstance().hasCookies())
        assertEquals("", setup.findViewById<EditText>(R.id.inputKeyId).text.toString())
        val reuse = setup.findViewById<View>(R.id.btnReusePrevious)
        assertEquals(View.VISIBLE, reuse.visibility)

        // Reuse refills both fields from the cleared key, the secret included.
        reuse.performClick()
        assertEquals("lbk_care_a1", setup.findViewById<EditText>(R.id.inputKeyId).text.toString())
        assertEquals(portal.secretFor("lbk_care_a1"), setup.findViewById<EditText>(R.id.inputSecret).text.toString())
    }

    @Test
    fun aLiveLinkWithAKeyStoredOpensTheBoardAtItsFocusId() {
        app.keyStore.save("lbk_care_a1", portal.secretFor("lbk_care_a1"), "Willow Ward tablet")
        // With a key stored, the live link skips the form. focus_data_id is copied to the board
        // intent as the string extra "123".
        val setup = setup(link("airlertlive://live?focus_data_id=123")).get()
        val board = shadowOf(setup).nextStartedActivity
        assertEquals(LiveBoardWebActivity::class.java.name, board.component?.className)
        assertEquals("123", board.getStringExtra("focus_data_id"))
        assertTrue(setup.isFinishing)
    }
}

/** The first EditText under [view]. */
internal fun editTextIn(view: View): EditText {
    if (view is EditText) return view
    // The search is depth-first in child order. runCatching swallows the NoSuchElementException
    // from a branch without an EditText so the loop moves on. A match returns from editTextIn
    // itself through the non-local return.
    if (view is ViewGroup) for (i in 0 until view.childCount) runCatching { return editTextIn(view.getChildAt(i)) }
    throw NoSuchElementException("no EditText")
}

/** Background alerting as a saved key starts it: the poll work is scheduled and the watch service started. */
internal fun alertingStarted(activity: Activity): Boolean {
    // Blocks on the future for unique work airlert_live_alert_poll. nextStartedService takes the
    // service off the queue, so a second call sees the next service or null.
    val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("airlert_live_alert_poll").get()
    val service = shadowOf(activity.application).nextStartedService
    return work.isNotEmpty() && service?.component?.className == AlertWatchService::class.java.name
}
