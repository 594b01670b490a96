package com.ixdavan.airlertliveboard.bg

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Gets the user to let AIRlert LIVE ignore battery optimisation, so it can keep
 * alerting after the app is closed.
 *
 * This uses the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS dialog, which raises a
 * normal system prompt, and falls back to the system exemption list.
 */
object BatteryGuard {

    private const val PREFS = "airlert_live_bg"
    private const val KEY_ASKED = "battery_exempt_asked"

    fun isExempt(context: Context): Boolean {
        // Without a PowerManager the app counts as exempt, so neither prompt asks for the
        // exemption.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    private fun alreadyAsked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ASKED, false)

    private fun markAsked(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ASKED, true).apply()
    }

    /**
     * Lets another screen that already asked record it, so promptOnce does not ask a second time.
     */
    fun markAskedByReadyPage(context: Context) = markAsked(context)

    /**
     * The package: URI names this app, so the system prompt is about AIRlert LIVE and not a list.
     */
    fun exemptionIntent(context: Context): Intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${context.packageName}"))

    fun exemptionListIntent(): Intent =
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

    /**
     * Ask once, only when not yet exempt. Never asks again once the prompt has
     * been shown.
     */
    fun promptOnce(activity: Activity) {
        // The exemption check comes first, so an app that is already exempt never records that it
        // was asked.
        if (isExempt(activity)) return
        if (alreadyAsked(activity)) return
        // The flag is saved before the dialog is shown, so "Not now", back or rotation still count
        // as asked and promptOnce stays silent from then on.
        markAsked(activity)
        showDialog(activity)
    }

    /** Always shows a dialog, so it can be revisited. */
    fun promptNow(activity: Activity) {
        if (isExempt(activity)) {
            AlertDialog.Builder(activity)
                .setTitle("Background alerts are on")
                .setMessage(
                    "AIRlert LIVE is already exempt from battery optimisation, so " +
                        "it can keep alerting after the app is closed.\n\n" +
                        "On Huawei, Xiaomi and Samsung phones also check the vendor " +
                        "list (Battery → App launch / Protected apps) and set " +
                        "AIRlert LIVE to \"Manage manually\" with all options enabled."
                )
                .setPositiveButton("OK", null)
                .show()
            return
        }
        showDialog(activity)
    }

    private fun showDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setTitle("Keep alerts working when closed")
            .setMessage(
                "For AIRlert LIVE to raise alerts after the app is swiped away, Android must " +
                    "stop putting it to sleep.\n\nTap Allow on the next screen.\n\n" +
                    "On Huawei, Xiaomi and Samsung phones also open Settings → " +
                    "Battery → App launch (or Protected apps) and set AIRlert LIVE " +
                    "to \"Manage manually\" with all options enabled."
            )
            .setPositiveButton("Continue") { _, _ -> requestExemption(activity) }
            .setNegativeButton("Not now", null)
            .show()
    }

    private fun requestExemption(activity: Activity) {
        // If the direct request cannot be started, the general exemption list opens instead. If
        // both fail, nothing is shown.
        try {
            activity.startActivity(exemptionIntent(activity))
        } catch (_: Exception) {
            // Fall back to the settings list so the user can at least find us there.
            try {
                activity.startActivity(exemptionListIntent())
            } catch (_: Exception) {
                // Nothing launchable.
            }
        }
    }
}
