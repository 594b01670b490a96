/*
 * Checks the promo screens by the URLs they load and the intents they start, never by rendered
 * output. Discover loads bundled asset pages and brands them by script once a page finishes, and
 * it turns tracked shop links into the supplier's own address. Demo keeps portal-host demo links
 * in its full-screen WebView and hands other links out as VIEW intents. Get Started routes each
 * button to its screen or link. The branding and shop address Discover is checked against follow
 * from the HomeFixtures.choose() call made first.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Discover (the bundled promo pages), Demo and Get Started. WebViews render nothing here: what they load is checked. */
@RunWith(RobolectricTestRunner::class)
class PromoScreensTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun discoverShowsTheBundledPagesInTheSuppliersBrand() {
        HomeFixtures.choose()
        // The asset files are read directly to confirm they carry the badge and foot markup, and
        // the utm_content-tagged links that the later link test taps.
        val index = app.assets.open("promo/index.html").bufferedReader().readText()
        assertTrue(index.contains("class=\"badge\"") && index.contains("class=\"foot\"") && index.contains("utm_content=pressure_mat"))
        assertTrue(app.assets.open("promo/walkthrough.html").bufferedReader().readText().contains("utm_content="))

        val discover = Robolectric.buildActivity(DiscoverActivity::class.java).setup().get()
        val web = discover.findViewById<WebView>(R.id.discoverWeb)
        val page = shadowOf(web)
        assertEquals("file:///android_asset/promo/index.html", page.lastLoadedUrl)

        // onPageFinished is called by hand since the WebView never loads. The script it evaluates
        // must carry the supplier name and shop URL as JSON, with slashes escaped as \/.
        page.webViewClient.onPageFinished(web, page.lastLoadedUrl)
        val js = page.lastEvaluatedJavascript
        assertTrue(js.contains("\"name\":\"Acme Care\"") && js.contains("https:\\/\\/www.shop.example\\/acme-mat"))

        // A tap on the portal-host shop link tagged utm_content=pressure_mat is taken over and
        // rewritten. The VIEW intent it starts points at the supplier's shop address instead.
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(web, HomeFixtures.tap("https://live.portal-host.example/shop/?utm_content=pressure_mat")))
        shadowOf(discover).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://www.shop.example/acme-mat", it.dataString)
        }

        // Back walks the page history, then leaves.
        page.pushEntryToHistory("file:///android_asset/promo/index.html")
        page.pushEntryToHistory("file:///android_asset/promo/walkthrough.html")
        // With two history entries, the first back calls goBack once and keeps the activity. The
        // second, with no earlier entry left, finishes it.
        discover.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(discover.isFinishing)
        discover.onBackPressedDispatcher.onBackPressed()
        assertTrue(discover.isFinishing)

        // The Ask us item is looked up by its id 47 and its title checked. Clicking it shows a
        // bottom sheet holding the question field.
        val ask = discover.findViewById<Toolbar>(R.id.discoverToolbar).menu.findItem(47)
        assertEquals(discover.getString(R.string.ask_us), ask.title.toString())
        shadowOf(discover).clickMenuItem(ask.itemId)
        assertNotNull((ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<EditText>(R.id.askQuestion))
    }

    @Test
    fun demoLoadsFullScreenAndKeepsOnlyPortalLinks() {
        val demo = Robolectric.buildActivity(DemoActivity::class.java, DemoActivity.intent(app)).setup().get()
        // The WebView is reached as the first child of the content view, since no id is used for
        // it.
        val web = demo.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://live.portal-host.example/php/careshow_demo/?show=1", shadowOf(web).lastLoadedUrl)
        assertTrue(demo.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        val client = shadowOf(web).webViewClient
        // A false return keeps a portal-host demo page inside the WebView. An off-host shop link
        // returns true and is handed out as a VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, HomeFixtures.tap("https://live.portal-host.example/php/careshow_demo/?show=2")))
        assertTrue(client.shouldOverrideUrlLoading(web, HomeFixtures.tap("https://www.shop.example/mat")))
        assertEquals("https://www.shop.example/mat", shadowOf(demo).nextStartedActivity.dataString)

        // A demo link on the portal's host opens in the demo screen.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://portal-host.example/php/careshow_demo/?show=3"))
        // Opened from a VIEW link on the bare portal host, the demo loads that exact URL rather
        // than its default show=1 page.
        val fromLink = Robolectric.buildActivity(DemoActivity::class.java, link).setup().get()
        val linkWeb = fromLink.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://portal-host.example/php/careshow_demo/?show=3", shadowOf(linkWeb).lastLoadedUrl)
    }

    @Test
    fun getStartedOffersDiscoverProgrammerShopAndTheBoard() {
        TermsWaiverPrefs.markAccepted(app)
        val start = Robolectric.buildActivity(GetStartedActivity::class.java, Intent(app, GetStartedActivity::class.java)).setup().get()
        // tap clicks a button and returns the next intent the activity started, which also takes
        // it off the shadow's queue.
        fun tap(id: Int) = start.findViewById<android.view.View>(id).performClick().let { shadowOf(start).nextStartedActivity }
        assertEquals(DiscoverActivity::class.java.name, tap(R.id.btnGetStartedDiscover).component?.className)
        assertEquals(SensorBleSettingsActivity::class.java.name, tap(R.id.btnGetStartedProgrammer).component?.className)
        assertEquals(GetStartedActivity.SHOP_URL, tap(R.id.btnGetStartedShop).dataString)
        // The board button's intent carries EXTRA_SKIP_GET_STARTED set to true, and Get Started
        // finishes after starting it.
        tap(R.id.btnGetStartedBoard).let {
            assertEquals(LiveBoardWebActivity::class.java.name, it.component?.className)
            assertTrue(it.getBooleanExtra(LiveBoardWebActivity.EXTRA_SKIP_GET_STARTED, false))
        }
        assertTrue(start.isFinishing)
    }
}
