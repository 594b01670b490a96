package com.ixdavan.airlertliveboard.data

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.ixdavan.airlertliveboard.R

/**
 * Appearance override. Without a stored choice the mode is "follow system". Stored as a string.
 */
object ThemePrefs {

    private const val PREFS = "airlert_theme"
    private const val KEY_MODE = "mode"

    const val MODE_SYSTEM = "system"
    const val MODE_LIGHT = "light"
    const val MODE_DARK = "dark"

    /**
     * getString is nullable in its signature; the elvis keeps the result non-null.
     */
    fun mode(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_MODE, MODE_SYSTEM) ?: MODE_SYSTEM

    /** Apply the saved mode. */
    fun applyStored(context: Context) {
        AppCompatDelegate.setDefaultNightMode(nightModeFor(mode(context)))
    }

    fun setMode(context: Context, mode: String) {
        // Anything other than light or dark is stored as system, so only the three constants are
        // ever written.
        val m = if (mode == MODE_LIGHT || mode == MODE_DARK) mode else MODE_SYSTEM
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, m)
            .apply()
        // Takes effect process-wide at once; the stored copy is what applyStored later reapplies.
        AppCompatDelegate.setDefaultNightMode(nightModeFor(m))
        // Caller should recreate the Activity so views pick up the new resource qualifiers.
    }

    fun nightModeFor(mode: String): Int = when (mode) {
        MODE_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        MODE_DARK -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }

    /**
     * Is the theme dark? Uses the stored mode, and for "system" reads the live configuration.
     */
    fun isDarkActive(context: Context): Boolean {
        val mode = mode(context)
        if (mode == MODE_DARK) return true
        if (mode == MODE_LIGHT) return false
        // Only reached for system mode; masking keeps just the night bits, so an undefined night
        // state counts as not dark.
        val nightMask = context.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK
        return nightMask == android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    fun label(context: Context, mode: String = mode(context)): String = when (mode) {
        MODE_LIGHT -> context.getString(R.string.theme_light)
        MODE_DARK -> context.getString(R.string.theme_dark)
        else -> context.getString(R.string.theme_system)
    }

    /** Show a single-choice picker; on selection, persist + recreate the host Activity. */
    fun showPicker(activity: Activity) {
        val options = arrayOf(MODE_SYSTEM, MODE_LIGHT, MODE_DARK)
        val labels = options.map { label(activity, it) }.toTypedArray()
        // A stored string outside the three options gives -1 from indexOf; System is preselected
        // instead.
        val current = options.indexOf(mode(activity)).coerceAtLeast(0)
        AlertDialog.Builder(activity)
            .setTitle(R.string.theme_title)
            .setSingleChoiceItems(labels, current) { dialog, which ->
                setMode(activity, options[which])
                dialog.dismiss()
                // Recreating re-inflates the views under the new night mode.
                activity.recreate()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
