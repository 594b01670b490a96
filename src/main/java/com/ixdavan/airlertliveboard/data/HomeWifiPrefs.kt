package com.ixdavan.airlertliveboard.data

import android.content.Context
import android.content.SharedPreferences

import com.ixdavan.airlertliveboard.SignInActivity

/**
 * The home-Wi-Fi state: sticky on/off, one-time disclosure gate, and the
 * foreground-service liveness flag the reader consults.
 *
 * `OFF` by default and stays off until it is explicitly enabled.
 *
 * @see HomeWifi the SSID logic + "why we can't read"
 * @see HomeWifiReader the live read
 */
object HomeWifiPrefs {
    private const val PREFS = "airlert_home_wifi"
    private const val KEY_ON = "feature_on"
    private const val KEY_TOLD = "disclosure_shown"   // one-time disclosure gate

    /** Set while the foreground service is running; the reader's "background path" signal. */
    @Volatile var foregroundServiceUp: Boolean = false

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Sticky user toggle. Default `false` (opt-in). */
    fun isOn(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ON, false)

    fun setOn(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean(KEY_ON, on).apply()
    }

    /** Whether the one-time disclosure sheet has already been shown. */
    fun disclosureShown(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_TOLD, false)
    fun markDisclosureShown(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_TOLD, true).apply()
    }

    /** This install's id, as provided by sign-in. */
    fun deviceId(ctx: Context): String = SignInActivity.installId(ctx)
}
