/*
 * Shows four buttons that each lead somewhere else: the Discover screen, the sensor programmer
 * opened through its offlineIntent, an external shop page in whatever app handles web links, and
 * the Live Board. The Live Board path runs only inside the TermsWaiverPrefs.ensureAccepted
 * callback and then finishes this screen.
 */
package com.ixdavan.airlertliveboard

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs

/**
 * The "Get Started" screen with paths to Discover, the sensor programmer,
 * the shop and the Live Board.
 */
class GetStartedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_started)

        findViewById<Button>(R.id.btnGetStartedDiscover).setOnClickListener {
            startActivity(Intent(this, DiscoverActivity::class.java))
        }
        findViewById<Button>(R.id.btnGetStartedProgrammer).setOnClickListener {
            startActivity(SensorBleSettingsActivity.offlineIntent(this))
        }
        findViewById<Button>(R.id.btnGetStartedShop).setOnClickListener { openShop() }
        findViewById<Button>(R.id.btnGetStartedBoard).setOnClickListener {
            // Open the Live Board only once the terms are accepted, skipping this screen there.
            TermsWaiverPrefs.ensureAccepted(this) {
                startActivity(
                    Intent(this, LiveBoardWebActivity::class.java)
                        .putExtra(LiveBoardWebActivity.EXTRA_SKIP_GET_STARTED, true)
                )
                // Finishing here drops this screen from the back stack, so Back from the Live
                // Board does not return to it.
                finish()
            }
        }
    }

    private fun openShop() {
        val uri = Uri.parse(SHOP_URL)
        // When no installed app can handle ACTION_VIEW for the URL, startActivity throws
        // ActivityNotFoundException; the catch shows a toast instead of crashing.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.discover_no_browser, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        /**
         * Parsed into a Uri by openShop on each tap of the shop button.
         */
        const val SHOP_URL = "https://www.shop.example/?utm_source=live_app&ref=live-app"
    }
}
