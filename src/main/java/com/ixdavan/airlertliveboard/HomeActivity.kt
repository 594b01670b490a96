/*
 * Runs the home screen: it first routes the user to supplier selection when a group deep link
 * arrives without stored credentials, or when no supplier decision is stored, and otherwise lays
 * out the home view. The resolved supplier record from SupplierStore drives branding, texts,
 * background colour and which tiles and buttons are shown. bindBranding runs on create, again
 * after a background refresh, and on every resume. A gate card expands and collapses on tap,
 * listing saved accounts and sign-in routes. gateBody is the shared state telling the online check
 * whether that card is open.
 */
package com.ixdavan.airlertliveboard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.ContactQueue
import com.ixdavan.airlertliveboard.data.GroupLookup
import com.ixdavan.airlertliveboard.data.NetworkReachability
import com.ixdavan.airlertliveboard.data.SupplierDirectory
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs
import com.ixdavan.airlertliveboard.data.ThemePrefs
import com.ixdavan.airlertliveboard.ui.AskUsSheet
import com.ixdavan.airlertliveboard.ui.HomeChrome
import com.ixdavan.airlertliveboard.ui.SupplierDial
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Home screen — supplier branding, option tiles and the sign-in / gate card.
 */
class HomeActivity : AppCompatActivity() {

    /**
     * Assigned as the first step of onCreate, before either early redirect, so onResume can read
     * it even on a run that redirected.
     */
    private lateinit var store: SupplierStore
    /**
     * Casts the application object on each read. The key store and cookie jar are reached through
     * it.
     */
    private val app get() = application as AirlertLiveBoardApp
    /**
     * Holds the inflated gate panel while it is expanded and is null while collapsed. toggleGate
     * and applyGateOnlineState both branch on this.
     */
    private var gateBody: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SupplierStore(this)

        // The deep-link check comes before the decision check, so a link with a slug goes to the
        // picker even when a supplier decision already exists, as long as no credentials are
        // stored. Both branches finish this activity so it is not left underneath the picker.
        val slug = SupplierPickActivity.groupSlugFromUri(intent?.data)
        if (slug.isNotEmpty() && !app.keyStore.hasCredentials()) {
            startActivity(Intent(this, SupplierPickActivity::class.java).putExtra(SupplierPickActivity.EXTRA_SLUG, slug))
            finish(); return
        }
        if (!store.hasDecision()) {
            startActivity(Intent(this, SupplierPickActivity::class.java))
            finish(); return
        }
        setContentView(R.layout.activity_home)
        bindOptionTiles()
        bindBranding()

        findViewById<View>(R.id.tileDemo).setOnClickListener {
            startActivity(DemoActivity.intent(this))
        }
        findViewById<View>(R.id.tileProducts).setOnClickListener {
            startActivity(Intent(this, DiscoverActivity::class.java))
        }
        findViewById<View>(R.id.tileProgrammer).setOnClickListener {
            startActivity(SensorBleSettingsActivity.offlineIntent(this))
        }
        findViewById<View>(R.id.tileGate).setOnClickListener { toggleGate() }
        findViewById<View>(R.id.homeWalkthrough).setOnClickListener {
            startActivity(DiscoverActivity.walkthroughIntent(this))
        }
        findViewById<View>(R.id.homeWebsite).setOnClickListener {
            openUrl(store.resolved(this).websiteUrl())
        }
        // The directory refresh and queue flushes run on the IO dispatcher. The branding is then
        // rebound on Main, because view updates must happen on the UI thread and the refresh may
        // have changed the resolved record.
        lifecycleScope.launch(Dispatchers.IO) {
            SupplierDirectory.refreshQuietly(this@HomeActivity)
            ContactQueue.flush(this@HomeActivity)
            GroupLookup.flushFirstRun(this@HomeActivity)
            withContext(Dispatchers.Main) { bindBranding() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent so later reads of intent see the new link. Unlike
        // onCreate, this path opens the picker without finishing the home screen.
        setIntent(intent)
        val slug = SupplierPickActivity.groupSlugFromUri(intent.data)
        if (slug.isNotEmpty() && !app.keyStore.hasCredentials()) {
            startActivity(Intent(this, SupplierPickActivity::class.java).putExtra(SupplierPickActivity.EXTRA_SLUG, slug))
        }
    }

    override fun onResume() {
        super.onResume()
        // Returns before touching any view when no decision is stored.
        if (!store.hasDecision()) return
        bindBranding()
        HomeChrome.refreshOffline(this)
        // Re-checks connectivity only while the gate panel is open, since the pair button exists
        // only then.
        if (gateBody != null) applyGateOnlineState()
        lifecycleScope.launch(Dispatchers.IO) {
            ContactQueue.flush(this@HomeActivity)
            GroupLookup.flushFirstRun(this@HomeActivity)
        }
    }

    /**
     * Sets title, secondary text and icon for the four tiles. Their click handlers are attached
     * separately in onCreate.
     */
    private fun bindOptionTiles() {
        HomeChrome.bindOptionRow(
            findViewById(R.id.tileDemo),
            getString(R.string.home_tile_demo), getString(R.string.home_tile_demo_secondary),
            R.drawable.ic_option_demo,
        )
        HomeChrome.bindOptionRow(
            findViewById(R.id.tileProducts),
            getString(R.string.home_tile_products), getString(R.string.home_tile_products_secondary),
            R.drawable.ic_option_products,
        )
        HomeChrome.bindOptionRow(
            findViewById(R.id.tileProgrammer),
            getString(R.string.home_tile_programmer), getString(R.string.home_tile_programmer_secondary),
            R.drawable.ic_option_programmer,
        )
        HomeChrome.bindOptionRow(
            findViewById(R.id.tileGate),
            getString(R.string.home_tile_gate), getString(R.string.home_tile_gate_secondary),
            R.drawable.ic_option_sign_in,
        )
    }

    /**
     * Public and re-entrant: each call rereads the resolved record and overwrites every text and
     * visibility it sets, so repeated calls are harmless.
     */
    fun bindBranding() {
        val r = store.resolved(this)
        HomeChrome.bind(
            this,
            r,
            { showHomeInfo() },
            { retryOnline() },
            { ThemePrefs.showPicker(this) },
        )
        // Install name for "by <Company>": product name, else company name (OEM mode) or AIRlert
        val installBrand = r.productName.ifBlank { if (r.hideAirlertMark) r.name else "AIRlert" }
        findViewById<TextView>(R.id.homeKicker).text = if (r.hideAirlertMark) {
            val wm = r.wordmark.ifBlank { r.name }
            // Formats the kicker with the wordmark, falling back to the name, then swaps the
            // literal "AIRlert LIVE by" for the install brand. If the formatted resource lacks
            // that exact text, the string stays as formatted. Example: a blank productName with
            // hideAirlertMark true and name "Acme" gives installBrand "Acme".
            getString(R.string.home_kicker, wm).replace("AIRlert LIVE by", "$installBrand by")
        } else {
            getString(R.string.home_kicker, r.name)
        }
        findViewById<TextView>(R.id.homeTitle)?.apply {
            if (r.hideAirlertMark && installBrand.isNotBlank()) {
                // Appends the trademark sign to the install brand.
                text = "$installBrand\u2122"
            } else {
                setText(R.string.home_title)
            }
        }
        findViewById<TextView>(R.id.homeBody)?.text = r.homeDescription.ifBlank { getString(R.string.home_body) }
        if (r.backgroundColor.isNotBlank()) {
            // Color.parseColor throws on text it cannot parse, so runCatching discards the failure
            // and the existing background stays.
            runCatching {
                findViewById<View>(android.R.id.content)
                    .setBackgroundColor(Color.parseColor(r.backgroundColor))
            }
        }
        // Shows the address when present, otherwise the legal text.
        findViewById<TextView>(R.id.homeLegal).text = r.address.ifBlank { r.legal }
        findViewById<TextView>(R.id.homeWebsite).apply {
            text = r.website
            visibility = if (r.featureOn("app_website", true)) View.VISIBLE else View.GONE
        }

        // Each of these visibility flags calls featureOn with true as its second argument. A
        // hidden element uses GONE, so it takes no space in the layout.
        findViewById<View>(R.id.tileProducts).visibility =
            if (r.featureOn("app_products", true)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.tileProgrammer).visibility =
            if (r.featureOn("app_programmer", true)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.gateCard).visibility =
            if (r.featureOn("app_gate", true)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.homeWalkthrough).visibility =
            if (r.featureOn("app_walkthrough", true)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.homeCall).visibility =
            if (r.featureOn("app_call", true)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnHomeInfo)?.visibility =
            if (r.featureOn("app_ask_us", true)) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btnHomeTheme)?.visibility =
            if (r.featureOn("app_theme", true)) View.VISIBLE else View.GONE

        SupplierDial.bindRow(
            findViewById(R.id.callLabel),
            findViewById(R.id.callNumber),
            r,
        )
    }

    /**
     * Acts as a toggle. A second tap removes the panel and clears gateBody; otherwise a fresh
     * panel is inflated and bound each time.
     */
    private fun toggleGate() {
        val host = findViewById<LinearLayout>(R.id.gateCard)
        if (gateBody != null) {
            host.removeView(gateBody)
            gateBody = null
            return
        }
        // Inflating with attachToRoot false and then calling addView appends the panel after the
        // card's existing children.
        val body = layoutInflater.inflate(R.layout.home_gate_body, host, false)
        host.addView(body)
        gateBody = body
        bindGate(body)
    }

    private fun bindGate(body: View) {
        body.findViewById<View>(R.id.btnGateSavedInfo).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.gate_saved_info)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
        // The saved-account list is cleared before it is rebuilt, so the container only ever holds
        // buttons for the current list.
        val savedHost = body.findViewById<LinearLayout>(R.id.gateSavedHost)
        savedHost.removeAllViews()
        // Converts 8 dp to pixels. For example, at density 2.0 this is 16 px, used as the top
        // margin for each account button.
        val gap = (8 * resources.displayMetrics.density).toInt()
        for (acc in app.keyStore.listSavedAccounts()) {
            // The label falls back from username, to label, to keyId, taking the first one that is
            // not blank.
            val name = acc.username.ifBlank { acc.label.ifBlank { acc.keyId } }
            val b = MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
            b.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = gap }
            b.text = getString(R.string.setup_open_saved_account, name)
            b.isAllCaps = false
            b.textSize = 15f
            b.setOnClickListener { openSavedAccount(acc) }
            savedHost.addView(b)
        }
        body.findViewById<View>(R.id.btnGatePair).setOnClickListener {
            TermsWaiverPrefs.ensureAccepted(this) {
                startActivity(Intent(this, PairPortalActivity::class.java))
            }
        }
        body.findViewById<View>(R.id.btnGateAppKey).setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_FORCE_SETUP, true))
        }
        body.findViewById<View>(R.id.btnGateAppKey).visibility =
            if (store.resolved(this).featureOn("app_tokens", true)) View.VISIBLE else View.GONE
        body.findViewById<View>(R.id.btnGateSignIn).setOnClickListener {
            openUrl("https://live.portal.example/php/login.php")
        }
        body.findViewById<View>(R.id.btnGateRegister).setOnClickListener {
            startActivity(DiscoverActivity.walkthroughIntent(this))
        }
        // Binding ends by applying the current connectivity, so the pair button starts out enabled
        // or disabled to match it.
        applyGateOnlineState()
    }

    /**
     * Returns when the panel is collapsed. Only the pair button depends on whether the device has
     * internet.
     */
    private fun applyGateOnlineState() {
        val body = gateBody ?: return
        val online = NetworkReachability.hasInternet(this)
        body.findViewById<View>(R.id.btnGatePair).isEnabled = online
    }

    private fun openSavedAccount(acc: AppKeyStore.SavedAccount) {
        // Everything below runs inside the terms-acceptance callback. A failed switch shows a
        // toast and stops, so the cookie clearing, background scheduling and live board run only
        // after a successful switch.
        TermsWaiverPrefs.ensureAccepted(this) {
            if (!app.keyStore.switchToSavedAccount(acc.keyId)) {
                Toast.makeText(this, "Could not open that saved account.", Toast.LENGTH_SHORT).show()
                return@ensureAccepted
            }
            // Any exception from clearing cookies is swallowed so that opening the account
            // continues.
            try { app.cookieJar.clear() } catch (_: Exception) {}
            AlertPollWorker.schedule(this)
            AlertWatchService.start(this)
            startActivity(Intent(this, LiveBoardWebActivity::class.java))
        }
    }

    /**
     * All three buttons open AskUsSheet; they differ only in the two strings passed.
     */
    private fun showHomeInfo() {
        AlertDialog.Builder(this)
            .setTitle(R.string.home_info_title)
            .setMessage(R.string.home_info_body)
            .setPositiveButton(R.string.home_info_ask) { _, _ ->
                AskUsSheet.show(this, "Home", "help")
            }
            .setNeutralButton(R.string.home_info_distribute) { _, _ ->
                AskUsSheet.show(this, "Home", "trade")
            }
            .setNegativeButton(R.string.supplier_ask_admin) { _, _ ->
                AskUsSheet.show(this, "Organisation", "help")
            }
            .show()
    }

    private fun retryOnline() {
        lifecycleScope.launch {
            // Both checks run on IO. The && skips canReachPortal when the device has no internet.
            val ok = withContext(Dispatchers.IO) {
                NetworkReachability.hasInternet(this@HomeActivity) &&
                    NetworkReachability.canReachPortal()
            }
            // The offline indicator refreshes whatever the result. Only on success does the gate
            // re-enable and the contact queue flush.
            HomeChrome.refreshOffline(this@HomeActivity)
            if (!ok) {
                Toast.makeText(this@HomeActivity, R.string.offline_home_still_offline, Toast.LENGTH_SHORT).show()
            } else {
                applyGateOnlineState()
                withContext(Dispatchers.IO) { ContactQueue.flush(this@HomeActivity) }
            }
        }
    }

    /**
     * ACTION_VIEW throws ActivityNotFoundException when no installed app can open the URL. A long
     * toast is shown in that case.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.discover_no_browser, Toast.LENGTH_LONG).show()
        }
    }
}
