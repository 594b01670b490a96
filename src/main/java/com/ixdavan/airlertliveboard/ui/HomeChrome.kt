/*
 * Fills the home screen's header band from a SupplierRecord, wires its info, retry and theme
 * buttons, and shows or hides band pieces by the supplier's feature flags. The offline strip is
 * shown whenever NetworkReachability.hasInternet reports no connection. bind ends with
 * refreshOffline, which can also be called alone later to update just the strip. bindOptionRow
 * fills one reusable option row. Every view lookup is null-safe, so a layout without one of these
 * ids is skipped.
 */
package com.ixdavan.airlertliveboard.ui

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.core.view.isVisible

import com.ixdavan.airlertliveboard.R
import com.ixdavan.airlertliveboard.data.NetworkReachability
import com.ixdavan.airlertliveboard.data.SupplierRecord
import com.ixdavan.airlertliveboard.data.ThemePrefs

/** Wires identity chrome and the offline strip. */
object HomeChrome {

    fun bind(
        activity: Activity,
        supplier: SupplierRecord,
        onInfo: () -> Unit,
        onRetry: () -> Unit,
        onTheme: (() -> Unit)? = null,
    ) {
        activity.findViewById<TextView>(R.id.bandStrapline)?.text = supplier.strapline
        // Uses bandTel unless it is null or blank, and otherwise falls back to telDisplay.
        activity.findViewById<TextView>(R.id.bandPhone)?.text =
            supplier.bandTel?.takeIf { it.isNotBlank() } ?: supplier.telDisplay
        activity.findViewById<TextView>(R.id.wordmarkBox)?.text = supplier.wordmarkLabel()
        activity.findViewById<View>(R.id.btnHomeInfo)?.setOnClickListener { onInfo() }
        activity.findViewById<View>(R.id.btnOfflineRetry)?.setOnClickListener { onRetry() }
        activity.findViewById<View>(R.id.btnHomeTheme)?.setOnClickListener {
            // A null onTheme makes the button open ThemePrefs.showPicker for this activity
            // instead.
            onTheme?.invoke() ?: ThemePrefs.showPicker(activity)
        }

        // Strapline and phone each need app_band as well as their own flag, so turning app_band
        // off hides the band, both lines and the wordmark together.
        val bandOn = supplier.featureOn("app_band", true)
        val straplineOn = bandOn && supplier.featureOn("app_band_strapline", true)
        val phoneOn = bandOn && supplier.featureOn("app_band_phone", true)
        // The teal band stays visible while either line is shown; for example, strapline off and
        // phone on still keeps it.
        activity.findViewById<View>(R.id.tealBand)?.isVisible = straplineOn || phoneOn
        activity.findViewById<View>(R.id.titleBand)?.isVisible = bandOn
        activity.findViewById<View>(R.id.bandStrapline)?.isVisible = straplineOn
        activity.findViewById<View>(R.id.bandPhone)?.isVisible = phoneOn
        activity.findViewById<View>(R.id.wordmarkBox)?.isVisible = bandOn && supplier.featureOn("app_wordmark", true)

        refreshOffline(activity)
    }

    fun refreshOffline(activity: Activity) {
        activity.findViewById<View>(R.id.offlineStrip)?.isVisible = !NetworkReachability.hasInternet(activity)
    }

    /** Primary label with optional secondary text. */
    fun bindOptionRow(
        root: View,
        title: CharSequence,
        secondary: CharSequence? = null,
        @DrawableRes iconRes: Int,
        showChevron: Boolean = true,
    ) {
        root.findViewById<TextView>(R.id.optionTitle)?.text = title
        root.findViewById<TextView>(R.id.optionSecondary)?.apply {
            // Visibility is set in both branches because a reused row may still hold its state
            // from an earlier bind.
            if (secondary.isNullOrBlank()) {
                isVisible = false
            } else {
                isVisible = true
                text = secondary
            }
        }
        root.findViewById<ImageView>(R.id.optionIcon)?.setImageResource(iconRes)
        root.findViewById<View>(R.id.optionChevron)?.isVisible = showChevron
        // Example: "Alerts" with "3 new" gives "Alerts. 3 new"; with a null or blank secondary it
        // gives just "Alerts".
        root.contentDescription = listOfNotNull(title, secondary?.takeIf { it.isNotBlank() }).joinToString(". ")
    }
}
