/*
 * Assembles a heartbeat JSONObject from battery, build and device-identifier facts, then lets the
 * caller's extra lambda add or replace fields before returning it.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings

import org.json.JSONObject

/**
 * Builds the shared device-fact fields (version, device, battery, charging)
 * of a heartbeat body.
 */
object DeviceTelemetry {

    fun heartbeatBody(
        context: Context,
        extra: (JSONObject) -> Unit = {}
    ): JSONObject {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // A null receiver returns the sticky ACTION_BATTERY_CHANGED intent without registering
        // anything; if that intent is null, charging stays null and is reported as false.
        val charging = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)

        return JSONObject().apply {
            put("apk_version", "1.5.4")
            put("apk_version_code", 68)
            put("android_release", Build.VERSION.RELEASE ?: "")
            put("device_model", Build.MODEL ?: "")
            put("device_manufacturer", Build.MANUFACTURER ?: "")
            put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "")
            put("battery_pct", level)
            // CHARGING and FULL both count as charging; any other status, or -1 when the extra is
            // absent, gives false.
            put("charging", charging == BatteryManager.BATTERY_STATUS_CHARGING ||
                    charging == BatteryManager.BATTERY_STATUS_FULL)
            put("bg_ok", true)
            put("event_type", "heartbeat")
            put("message", "heartbeat")
            // Runs last, so keys the caller puts replace the defaults above.
            extra(this)
        }
    }
}
