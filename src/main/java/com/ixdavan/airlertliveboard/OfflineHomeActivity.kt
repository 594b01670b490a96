/*
 * Offline home screen, opened when a supplier decision is stored. Without a decision it hands
 * straight over to HomeActivity. Otherwise it binds the shared chrome and offline views from the
 * stored supplier record. Retry runs a background connectivity check and returns to HomeActivity
 * only when it passes.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.ixdavan.airlertliveboard.data.NetworkReachability
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.ui.HomeChrome

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shown once a supplier decision exists but the portal is not reachable.
 * Discover works locally; Retry rechecks the connection to the portal.
 */
class OfflineHomeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The redirect returns before setContentView, so none of the views below are bound on this
        // path.
        if (!SupplierStore(this).hasDecision()) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_offline_home)
        // The same resolved record feeds both the chrome and the kicker text, so they always name
        // the same supplier.
        val record = SupplierStore(this).resolved(this)
        HomeChrome.bind(
            activity = this,
            supplier = record,
            onInfo = { },
            onRetry = { retryOnline() },
        )
        findViewById<View>(R.id.offlineStrip).visibility = View.VISIBLE
        val kicker = findViewById<TextView>(R.id.offlineKicker)
        kicker.text = getString(R.string.home_kicker, record.name)
        findViewById<View>(R.id.btnOfflineDiscover).setOnClickListener {
            startActivity(Intent(this, DiscoverActivity::class.java))
        }
        findViewById<View>(R.id.btnOfflineProgrammer).setOnClickListener {
            startActivity(SensorBleSettingsActivity.offlineIntent(this))
        }
    }

    override fun onResume() {
        super.onResume()
        // The null-safe lookup keeps onResume from throwing when the layout holds no strip view.
        findViewById<View>(R.id.offlineStrip)?.visibility = View.VISIBLE
    }

    private fun retryOnline() {
        val btn = findViewById<View>(R.id.btnOfflineRetry)
        // Disabling the button while the check runs blocks overlapping checks from repeated taps.
        btn.isEnabled = false
        lifecycleScope.launch {
            val online = withContext(Dispatchers.IO) {
                // Both checks do network work, so they run on the IO dispatcher, and the portal
                // probe runs only when a connection exists.
                NetworkReachability.hasInternet(this@OfflineHomeActivity) &&
                    NetworkReachability.canReachPortal()
            }
            btn.isEnabled = true
            if (online) {
                // With CLEAR_TOP and SINGLE_TOP, an existing HomeActivity in the task is reused
                // and everything above it is cleared, instead of stacking a new copy.
                startActivity(
                    Intent(this@OfflineHomeActivity, HomeActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    ),
                )
                finish()
            } else {
                Toast.makeText(this@OfflineHomeActivity, R.string.offline_home_still_offline, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
