package com.ixdavan.airlertliveboard

import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Portal pairing: Setup's Create device opens the portal's quick-pair page, whose code opens the board. */
@RunWith(RobolectricTestRunner::class)
class PairPortalTest : PortalTest() {

    private val app get() = RuntimeEnvironment.getApplication() as AirlertLiveBoardApp
    private val pairPage = "https://live.portal.example/php/live_board_pair_quick.php?embed=1"

    /**
     * alertingStarted queries WorkManager, which must be initialised in the test process before
     * getInstance works.
     */
    @Before fun setUp() { initWorkManager() }

    /** PairPortalActivity as Setup's Create device starts it, once the terms are accepted. */
    private fun openFromSetup(): PairPortalActivity {
        TermsWaiverPrefs.markAccepted(app)
        val forced = Intent(app, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_FORCE_SETUP, true)
        val setup = Robolectric.buildActivity(SetupActivity::class.java, forced).setup().get()
        setup.findViewById<android.view.View>(R.id.btnCreateDevice).performClick()
        val intent = shadowOf(setup).nextStartedActivity
        assertEquals(PairPortalActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PairPortalActivity::class.java, intent).setup().get()
    }

    private val PairPortalActivity.web get() = findViewById<WebView>(R.id.pairWebView)

    /** The page at [url] has finished loading, as the WebView reports it. */
    private fun PairPortalActivity.loaded(url: String) = shadowOf(web).webViewClient.onPageFinished(web, url)

    /** Calls the AirlertPair interface as the page's script does. */
    private fun PairPortalActivity.bridge(method: String, vararg args: String?): Any? {
        // getJavascriptInterface returns the object registered under that name. single() fails the
        // test if no method, or more than one overload, carries the name, and invoke throws if the
        // argument count differs.
        val o = shadowOf(web).getJavascriptInterface("AirlertPair")
        return o.javaClass.methods.single { it.name == method }.invoke(o, *args)
    }

    @Test
    fun theQuickPairPageHandsACodeThroughTheBridgeAndTheBoardOpens() {
        val pair = openFromSetup()
        assertEquals(pairPage, shadowOf(pair.web).lastLoadedUrl)
        pair.loaded(pairPage)
        // issuePairingCode has the portal hold a fresh code for key lbk_care_a1. Handing it over
        // the interface should make the activity claim it, call whoami, store that key and
        // username, and finish.
        pair.bridge("onPairingCode", portal.issuePairingCode("lbk_care_a1"))
        waitFor { pair.isFinishing }
        assertEquals("Token received · Willow Ward tablet — connecting…", pair.findViewById<TextView>(R.id.pairStatus).text.toString())
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(pair).nextStartedActivity.component?.className)
        assertEquals("lbk_care_a1", app.keyStore.load()?.keyId)
        assertEquals("carer.willow", app.keyStore.loadUsername())
        assertTrue(portal.requests().any { it.contains("/whoami.php") })
        assertTrue(alertingStarted(pair))
    }

    @Test
    fun anAirlertlivePairNavigationClaimsTheCode() {
        val pair = openFromSetup()
        val code = portal.issuePairingCode("lbk_admin_b2")
        // A true return means the activity takes the airlertlive URL itself instead of letting the
        // WebView load it.
        assertTrue(shadowOf(pair.web).webViewClient.shouldOverrideUrlLoading(pair.web, HomeFixtures.tap("airlertlive://pair?code=$code")))
        waitFor { pair.isFinishing }
        assertEquals("lbk_admin_b2", app.keyStore.load()?.keyId)
    }

    @Test
    fun theBridgeAnswersOnlyOnThePortalHostAndSwitchesToASavedAccount() {
        app.keyStore.save("lbk_care_a1", portal.secretFor("lbk_care_a1"), "Willow Ward tablet")
        app.keyStore.save("lbk_admin_b2", portal.secretFor("lbk_admin_b2"), "Oakridge office")
        val pair = openFromSetup()

        // The page is reported as loaded over plain http rather than https, so the interface must
        // not act. The list is empty, the code is not claimed and no username is stored.
        pair.loaded("http://live.portal.example/php/live_board_pair_quick.php?embed=1")
        assertEquals("[]", pair.bridge("listSavedAccountsJson"))
        pair.bridge("onPairingCode", "482913")
        pair.bridge("rememberPortalAccount", "admin.oakridge")
        // Draining the main looper lets any posted claim run before the test checks that none was
        // sent.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, portal.requests().count { it.contains("/claim.php") })
        assertEquals("", app.keyStore.loadUsername())

        // Once the https page is loaded the same calls take effect. The listed key ids come back
        // as lbk_admin_b2 then lbk_care_a1, the reverse of the order they were saved in.
        pair.loaded(pairPage)
        val listed = JSONArray(pair.bridge("listSavedAccountsJson") as String)
        assertEquals(listOf("lbk_admin_b2", "lbk_care_a1"), (0 until listed.length()).map { listed.getJSONObject(it).getString("keyId") })
        pair.bridge("rememberPortalAccount", "admin.oakridge")
        assertEquals("admin.oakridge", app.keyStore.loadUsername())

        // The switch passes the saved label, not the key id. The looper is drained before the test
        // checks the stored key and the started board.
        pair.bridge("switchSavedAccount", "Willow Ward tablet")
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("lbk_care_a1", app.keyStore.load()?.keyId)
        assertEquals(LiveBoardWebActivity::class.java.name, shadowOf(pair).nextStartedActivity.component?.className)
        assertTrue(pair.isFinishing)
    }
}
