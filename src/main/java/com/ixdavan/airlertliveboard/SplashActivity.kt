/*
 * Shows a branded splash while the network is checked, then opens Home after a fixed delay and
 * closes itself. The status text and its content description are set together from the current
 * reachability. Footer text and background colour come from the stored supplier record, which
 * signed-in brand data may override. A main-thread handler holds the pending switch to Home so
 * that destroying the activity can cancel it.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ixdavan.airlertliveboard.data.BrandPackCache
import com.ixdavan.airlertliveboard.data.NetworkReachability
import com.ixdavan.airlertliveboard.data.SupplierRecord
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.ui.AirlertLogoBadgeView

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        installSplashScreen()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<AirlertLogoBadgeView>(R.id.splashBadge).playHeartbeat()
        findViewById<TextView>(R.id.splashStatus).apply {
            text = if (NetworkReachability.hasInternet(this@SplashActivity)) {
                "Connecting"
            } else {
                "No internet"
            }
            contentDescription = text
        }

        val splashSupplier = splashSupplier()
        if (splashSupplier.splashFooter.isNotBlank()) {
            findViewById<TextView>(R.id.splashByline).text = splashSupplier.splashFooter
        }
        if (splashSupplier.backgroundColor.isNotBlank()) {
            // An unparsable colour string makes parseColor throw, and runCatching swallows that so
            // the default background stays.
            runCatching {
                window.decorView.setBackgroundColor(Color.parseColor(splashSupplier.backgroundColor))
            }
        }

        // After 1400 ms Home is started with SINGLE_TOP and CLEAR_TOP, so an existing Home
        // instance is reused rather than stacked, and the splash finishes.
        handler.postDelayed({
            startActivity(
                Intent(this, HomeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            )
            finish()
        }, 1400)
    }

    override fun onDestroy() {
        // Leaving the splash before the delay drops the pending open of Home.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Starts from the resolved supplier record and returns it unchanged unless cached branding
     * exists, a brand is signed in, and it yields a footer or background.
     */
    private fun splashSupplier(): SupplierRecord {
        val base = SupplierStore(this).resolved(this)
        val brandJson = BrandPackCache.brandingJson(this) ?: return base
        if (!BrandPackCache.hasSignedInBrand(this)) return base
        val pack = brandJson.optJSONObject("brand_pack")
        val copy = pack?.optJSONObject("copy")
        // The footer prefers brand_pack.copy.splash_footer and falls back to a top-level
        // splash_footer; blank values count as missing.
        val footer = copy?.optString("splash_footer")?.trim()?.ifBlank { null }
            ?: brandJson.optString("splash_footer").trim().ifBlank { null }.orEmpty()
        // The background order is reversed: top-level background_color wins over
        // brand_pack.script.colours.background.
        val background = brandJson.optString("background_color").trim().ifBlank { null }
            ?: pack?.optJSONObject("script")?.optJSONObject("colours")?.optString("background")?.trim()?.ifBlank { null }
            ?: ""
        if (footer.isBlank() && background.isBlank()) return base
        // Each field falls back to the base value on its own, so a brand giving only a colour
        // keeps the base footer.
        return base.copy(
            splashFooter = footer.ifBlank { base.splashFooter },
            backgroundColor = background.ifBlank { base.backgroundColor },
        )
    }
}
