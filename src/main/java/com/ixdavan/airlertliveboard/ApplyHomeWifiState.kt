package com.ixdavan.airlertliveboard

import android.view.View
import com.ixdavan.airlertliveboard.data.HomeWifi
import org.json.JSONObject

/** Colour the home-Wi-Fi button from a home_wifi snapshot, or hide it when home Wi-Fi isn't in use. */
internal fun LiveBoardWebActivity.applyHomeWifiState(state: JSONObject) {
    // A missing in_use flag counts as false, so the button is hidden.
    if (!state.optBoolean("in_use", false)) {
        binding.btnHomeWifi.visibility = View.GONE
        return
    }
    // Null when the snapshot has no presence object; passed to HomeWifi.icon as is.
    val presence = state.optJSONObject("presence")?.optString("state")
    binding.btnHomeWifi.visibility = View.VISIBLE
    binding.btnHomeWifi.setTextColor(
        when (HomeWifi.icon(state.optBoolean("holding_back", false), presence)) {
            // Opaque ARGB literals; toInt() keeps the bit pattern.
            HomeWifi.Icon.HOME -> 0xFF4FC3F7.toInt()
            HomeWifi.Icon.TROUBLE -> 0xFFFFB74D.toInt()
            HomeWifi.Icon.OFF -> 0xFF5B6B7F.toInt()
        },
    )
}
