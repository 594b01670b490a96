package com.ixdavan.airlertliveboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import com.ixdavan.airlertliveboard.bg.BatteryGuard
import com.ixdavan.airlertliveboard.data.DevicePermissions
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs

/**
 * The Ready page: the terms waiver and what background alerting needs.
 */
class ReadyActivity : AppCompatActivity() {

    /** Opened by [fixIntent] over the board (terms already accepted): finishing returns there. */
    private var fixing = false

    /** Whatever the user grants, the page goes on to the battery exemption. */
    private val runtimePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { askExemptionAndGoOn() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ready)
        title = getString(R.string.terms_waiver_title)
        fixing = TermsWaiverPrefs.isAccepted(this)
        findViewById<Button>(R.id.btnReadyAgree).setOnClickListener { agree() }
        // Nothing is recorded, so the terms are asked again next time.
        findViewById<Button>(R.id.btnReadyCancel).setOnClickListener { finish() }
    }

    private fun agree() {
        TermsWaiverPrefs.markAccepted(this)
        val missing = DevicePermissions.missingForBestExperience(this)
        if (missing.isNotEmpty()) runtimePermissions.launch(missing) else askExemptionAndGoOn()
    }

    /** Opens the board (a key is stored) or home, with the system's exemption prompt over it. */
    private fun askExemptionAndGoOn() {
        if (!fixing) {
            val hasKey = (application as AirlertLiveBoardApp).keyStore.hasCredentials()
            startActivity(Intent(this, if (hasKey) LiveBoardWebActivity::class.java else HomeActivity::class.java))
        }
        if (!BatteryGuard.isExempt(this)) {
            BatteryGuard.markAskedByReadyPage(this)
            try { startActivity(BatteryGuard.exemptionIntent(this)) } catch (_: Exception) { }
        }
        finish()
    }

    companion object {
        /**
         * True when something alerting needs is missing: the notification permission, or the
         * battery optimisation exemption.
         */
        fun alertsMayBeMissed(context: Context): Boolean =
            !DevicePermissions.hasNotificationPermission(context) || !BatteryGuard.isExempt(context)

        /** Opens the Ready page, where what [alertsMayBeMissed] finds missing is put right. */
        fun fixIntent(context: Context): Intent = Intent(context, ReadyActivity::class.java)
    }
}
