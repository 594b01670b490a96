package com.ixdavan.airlertliveboard

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixdavan.airlertliveboard.data.AccountProfileStore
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

@RunWith(RobolectricTestRunner::class)
class SignInTest : PortalTest() {

    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp

    @Before fun setUp() { initWorkManager() }

    /** The intent LiveBoardWebActivity's signOutToSignIn builds. */
    private fun signedOut(username: String) = Robolectric.buildActivity(
        SignInActivity::class.java,
        Intent(app, SignInActivity::class.java)
            .putExtra("airlert_signed_out", true)
            .putExtra("airlert_signin_username", username),
    ).setup().get()

    /**
     * Only the password is typed; the username is whatever the field already holds, either the
     * prefilled extra or a value a test set.
     */
    private fun SignInActivity.signIn(password: String) {
        findViewById<EditText>(R.id.inputPassword).setText(password)
        findViewById<View>(R.id.btnSignIn).performClick()
    }

    private fun SignInActivity.status() = findViewById<TextView>(R.id.signInStatus).text.toString()

    @Test
    fun signingInStoresTheReturnedAccountAndOpensTheBoard() {
        val screen = signedOut("carer.willow")
        assertEquals("carer.willow", screen.findViewById<EditText>(R.id.inputUsername).text.toString())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.signInNote).visibility)

        screen.signIn("willow-pass-1")
        // The screen finishes once it has the portal's answer and has opened the board; until then
        // the main looper has to be pumped.
        waitFor { screen.isFinishing }
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertEquals(portal.secretFor("lbk_care_a1"), app.keyStore.load()?.secret)
        assertEquals("lbk_care_a1", app.keyStore.load()?.keyId)
        assertEquals("Willow Ward tablet", app.keyStore.loadLabel())
        assertEquals("carer.willow", app.keyStore.loadUsername())
        assertEquals("user", AccountProfileStore.load(app)?.role)
        assertEquals(listOf("lbk_care_a1"), app.keyStore.listSavedAccounts().map { it.keyId })
        assertTrue(alertingStarted(screen))

        // The portal got this install's id and the device name; the accepted password is kept.
        val sent = portal.signIns().single()["body"] as Map<*, *>
        assertEquals(SignInActivity.installId(app), sent["install_id"])
        assertEquals("willow-pass-1", app.keyStore.savedPassword("carer.willow"))
        assertTrue((sent["device"] as String).isNotBlank())
    }

    @Test
    fun refusalsShowThePortalsMessageAndStoreNothingAndEmptyFieldsSendNothing() {
        app.keyStore.saveSignIn("carer.willow", "old-pass")
        val screen = signedOut("carer.willow")
        assertEquals("old-pass", screen.findViewById<EditText>(R.id.inputPassword).text.toString())
        screen.signIn("wrong-pass")
        waitFor { portal.signIns().size == 1 && screen.status() != screen.getString(R.string.status_signing_in) }
        assertEquals("Wrong username or password", screen.status())
        // A refused password also clears the one saved before it.
        assertEquals("", app.keyStore.savedPassword("carer.willow"))

        screen.findViewById<EditText>(R.id.inputUsername).setText("nobody.here")
        screen.signIn("willow-pass-1")
        waitFor { portal.signIns().size == 2 && screen.status() != screen.getString(R.string.status_signing_in) }
        assertEquals("Wrong username or password", screen.status())
        assertNull(app.keyStore.load())
        assertTrue(app.keyStore.listSavedAccounts().isEmpty())

        // The username field still holds nobody.here, so only the password is empty; the count
        // staying at 2 shows no request went out.
        screen.signIn("")
        assertEquals(screen.getString(R.string.signin_missing_fields), screen.status())
        assertEquals(2, portal.signIns().size)
        assertFalse(screen.isFinishing)
    }
}
