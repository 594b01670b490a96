/*
 * Shows or hides the arc status button from a status JSON object. The button is hidden unless
 * arc_configured is true and the links array is present and non-empty. Otherwise it is shown, with
 * its text colour picked by whether every link reports systems_ok.
 */
package com.ixdavan.airlertliveboard

import org.json.JSONObject

internal suspend fun applyArcTickStatus(status: JSONObject, activity: LiveBoardWebActivity) {
    val arcLinks = status.optJSONArray("links")
    val configured = status.optBoolean("arc_configured", false)
    if (!configured || arcLinks == null || arcLinks.length() == 0) {
        activity.binding.btnArcStatus.visibility = android.view.View.GONE
        return
    }
    var allReady = true
    for (i in 0 until arcLinks.length()) {
        val link = arcLinks.optJSONObject(i)
        // A null entry counts as not ready, so one missing or failing link selects the second
        // colour.
        if (link == null || !link.optBoolean("systems_ok", false)) allReady = false
    }
    activity.binding.btnArcStatus.visibility = android.view.View.VISIBLE
    activity.binding.btnArcStatus.setTextColor(
        if (allReady) 0xFF4FC3F7.toInt() else 0xFFEF5350.toInt(),
    )
}
