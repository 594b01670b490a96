/*
 * Robolectric tests of the first-run path. One test covers the splash screen, which shows a brand
 * pack saved from a portal reply. The others cover the supplier pick screen, which matches typed
 * text or a group link and records the choice. Each pick screen is built from the intent
 * `HomeActivity` started, so Home's routing is exercised first. After Accept or Skip, the decision
 * is read back from `SupplierStore`, and the report the app posts is read from
 * `portal.firstRuns()`.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ixdavan.airlertliveboard.data.BrandPackCache
import com.ixdavan.airlertliveboard.data.SupplierStore
import java.time.Duration
import org.json.JSONObject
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

/** Splash branding and the first-run supplier pick, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest : PortalTest() {

    /**
     * Not cast: this file only needs a plain `Context` for the caches and stores.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun splashShowsTheSignedInBrandPack() {
        // The JSON mirrors a portal reply: `supplier_id`, plus a `brand_pack` with
        // `copy.splash_footer` and `script.colours.background`. It is saved before the splash is
        // built, so the splash reads the pack as it is created.
        BrandPackCache.saveFromPortal(app, JSONObject("""{"supplier_id":"oakridge",
            "brand_pack":{"copy":{"splash_footer":"Cared for by Oakridge"},"script":{"colours":{"background":"#F1F8E9"}}}}"""))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals("Cared for by Oakridge", splash.findViewById<TextView>(R.id.splashByline).text.toString())
        // The brand colour is applied to the window's decor view, not to a layout view.
        assertEquals(Color.parseColor("#F1F8E9"), (splash.window.decorView.background as ColorDrawable).color)
        // Nothing in the layout covers the window's colour.
        assertNull(splash.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).background)
    }

    @Test
    fun typingMatchesTheDirectoryAndTheGroupLookupAndAcceptStoresIt() {
        // `create()` is enough for Home, with no decision stored, to start the pick screen; that
        // intent is taken as is.
        val home = Robolectric.buildActivity(HomeActivity::class.java).create().get()
        val pick = Robolectric.buildActivity(SupplierPickActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val input = pick.findViewById<EditText>(R.id.inputSupplier)
        val resolved = pick.findViewById<TextView>(R.id.resolvedName)
        val matches = pick.findViewById<LinearLayout>(R.id.matchList)

        // "oak": the supplier directory the portal lists, matched on the phone before any lookup.
        input.setText("oak")
        // For "oak", the resolved line fills in and no match buttons are listed. `NET_MS` allows
        // for the directory coming from the portal.
        waitFor(HomeFixtures.NET_MS) { resolved.text.toString() == "Using Oakridge Care Group" }
        assertEquals(0, matches.childCount)

        // "elm" is in no supplier's directory entry: the portal's group lookup finds it.
        input.setText("elm")
        // Advances the main looper 300 ms, so that work posted after the text change can run
        // before the lookup is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitFor(HomeFixtures.NET_MS) { matches.childCount == 1 }
        val hit = matches.getChildAt(0) as Button
        assertEquals("Elmhurst Homes", hit.text.toString())
        // Picking a match sets the resolved line straight away and clears the match list.
        hit.performClick()
        assertEquals("Using Elmhurst Homes", resolved.text.toString())
        assertEquals(0, matches.childCount)

        pick.findViewById<View>(R.id.btnAccept).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(pick).nextStartedActivity.component?.className)
        val store = SupplierStore(app)
        // Accept records both a decision and a match; Skip, in the next test, records a decision
        // without a match.
        assertTrue(store.hasDecision() && store.wasMatched())
        assertEquals("elmhurst", store.resolvedId())
        // The first-run report is posted off the main thread, so it is waited for before the body
        // is read.
        waitFor(HomeFixtures.NET_MS) { portal.firstRuns().isNotEmpty() }
        val report = portal.firstRuns()[0]["body"] as Map<*, *>
        assertEquals("elmhurst", report["matched_slug"])
        assertEquals(false, report["skipped"])
    }

    @Test
    fun aGroupLinkOpensThePickWithTheGroupLookedUp() {
        // A VIEW intent carrying a `g` query parameter, as a tapped group link arrives at Home.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://board-service.example/join?g=Elmhurst"))
        val home = Robolectric.buildActivity(HomeActivity::class.java, link).create().get()
        val toPick = shadowOf(home).nextStartedActivity
        assertEquals(SupplierPickActivity::class.java.name, toPick.component?.className)

        val pick = Robolectric.buildActivity(SupplierPickActivity::class.java, toPick).setup().get()
        // The input holds `"elmhurst"`, lower case, although the link carried `"Elmhurst"`.
        assertEquals("elmhurst", pick.findViewById<EditText>(R.id.inputSupplier).text.toString())
        val resolved = pick.findViewById<TextView>(R.id.resolvedName)
        // The lookup runs when the screen opens, with no typing.
        waitFor(HomeFixtures.NET_MS) { resolved.text.toString() == "Using Elmhurst Homes" }

        pick.findViewById<View>(R.id.btnSkip).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(pick).nextStartedActivity.component?.className)
        assertTrue(SupplierStore(app).hasDecision())
        assertFalse(SupplierStore(app).wasMatched())
        waitFor(HomeFixtures.NET_MS) { portal.firstRuns().isNotEmpty() }
        // A skip is still reported, with `skipped` true.
        assertEquals(true, (portal.firstRuns()[0]["body"] as Map<*, *>)["skipped"])
    }
}
