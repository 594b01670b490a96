package com.ixdavan.airlertliveboard

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.ixdavan.airlertliveboard.bg.BatteryGuard
import com.ixdavan.airlertliveboard.data.DevicePermissions

/**
 * The Ready page: the terms waiver and what background alerting needs.
 */
class ReadyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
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
