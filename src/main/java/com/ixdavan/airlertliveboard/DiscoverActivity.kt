package com.ixdavan.airlertliveboard

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.ui.AskUsSheet
import com.ixdavan.airlertliveboard.ui.SupplierDial
import org.json.JSONObject

/**
 * In-app product discovery: a bundled, offline WebView over the promo
 * assets. Product links are re-aimed at the supplier's own destinations
 * and go out via a real browser intent.
 */
class DiscoverActivity : AppCompatActivity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discover)

        val toolbar = findViewById<Toolbar>(R.id.discoverToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.home_tile_products)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val supplier = SupplierStore(this).resolved(this)

        // Supplier call row: label and number.
        SupplierDial.bindRow(
            findViewById<TextView>(R.id.callLabel),
            findViewById<TextView>(R.id.callNumber),
            supplier
        )

        web = findViewById(R.id.discoverWeb)
        web.apply {
            settings.apply {
                javaScriptEnabled = true   // needed for the injected branding script
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                // The discovery section is fully bundled — it must NEVER touch
                // the network.
                blockNetworkLoads = true
                mediaPlaybackRequiresUserGesture = true
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest
                ): Boolean {
                    val uri = request.url ?: return false
                    return when (uri.scheme?.lowercase()) {
                        // Web links always leave in a real browser, after
                        // product links are re-aimed.
                        "http", "https" -> { openOutside(rewriteProductUrl(uri)); true }
                        "mailto", "tel" -> { openOutside(uri); true }
                        else -> false
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    screenLabel = if ((url ?: "").contains("walkthrough"))
                        "Products > Walkthrough" else "Products"
                    injectBranding()
                }
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack()
                else {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        if (savedInstanceState == null) {
            // "page" extra opens a given page instead of the discovery
            // index; a blank value falls back to the index.
            val page = intent?.getStringExtra(EXTRA_PAGE).orEmpty()
            web.loadUrl(page.ifBlank { START_URL })
        } else {
            web.restoreState(savedInstanceState)
        }
    }

    // -- Ask a Question -------------------------------------------------
    // The label passed to the sheet follows the current page.

    private var screenLabel: String = "Products"

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_ASK, 0, R.string.ask_us)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == MENU_ASK) {
            AskUsSheet.show(this, screenLabel)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onPause() { super.onPause(); web.onPause() }
    override fun onResume() { super.onResume(); web.onResume() }
    override fun onDestroy() { web.destroy(); super.onDestroy() }

    /** Per-supplier rewording of the managed page's branding text/links. */
    private fun injectBranding() {
        val supplier = SupplierStore(this).resolved(this)
        if (supplier.isDefault) return // house build: leave /promo/ untouched
        val links = JSONObject()
        for ((k, v) in supplier.productUrls) links.put(k, v)
        val payload = JSONObject()
            .put("name", supplier.name)
            .put("legal", supplier.legal)
            .put("shop", supplier.shopUrl)
            .put("product_urls", links)
            .toString()
        val js = """
            (function(){
              var b = $payload;
              var urls = b.product_urls || {};
              var shop = b.shop || '';
              document.querySelectorAll('.badge, .foot').forEach(function(el){
                el.innerHTML = el.innerHTML
                  .replace(/Example Maker Ltd, Sampleshire, United Kingdom\./g, b.legal)
                  .replace(/Example Maker/g, b.name)
                  .replace(/FP Transmitter Programmer/g, 'Windows transmitter programmer');
              });
              document.querySelectorAll('a[href*="utm_content="], a[href*="portal-host.example"]').forEach(function(a){
                try {
                  var u = new URL(a.href, location.href);
                  var key = u.searchParams.get('utm_content') || '';
                  var dest = (key && urls[key]) ? String(urls[key]).trim() : '';
                  if (!dest) dest = shop;
                  if (dest) a.href = dest;
                } catch (e) {}
              });
            })();
        """.trimIndent()
        web.evaluateJavascript(js, null)
    }

    /** Re-aim a managed product link at the per-supplier destination map. */
    private fun rewriteProductUrl(uri: Uri): Uri {
        val supplier = SupplierStore(this).resolved(this)
        val utmKey = uri.getQueryParameter("utm_content").orEmpty()
        var target = if (utmKey.isNotBlank()) supplier.productHref(utmKey) else ""
        // Other portal-host links fall back to the supplier's shop.
        if (target.isBlank() && (uri.host ?: "").contains("portal-host.example")
            && supplier.shopUrl.isNotBlank()) {
            target = supplier.shopUrl
        }
        return if (target.isNotBlank()) Uri.parse(target) else uri
    }

    private fun openOutside(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.discover_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val START_URL = "file:///android_asset/promo/index.html"
        /** Intent extra: a page to open directly. */
        private const val EXTRA_PAGE = "page"
        /** The full walkthrough page. */
        private const val WALKTHROUGH_URL =
            "file:///android_asset/promo/walkthrough.html"
        private const val MENU_ASK = 47

        /** Intent that opens the discovery page at the walkthrough hub. */
        fun walkthroughIntent(context: Context): Intent =
            Intent(context, DiscoverActivity::class.java)
                .putExtra(EXTRA_PAGE, WALKTHROUGH_URL)
    }
}
