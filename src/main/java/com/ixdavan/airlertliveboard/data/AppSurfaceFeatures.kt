package com.ixdavan.airlertliveboard.data

import org.json.JSONObject

/**
 * Applies remote `force` JSON over the app's `app_*` feature booleans so that explicit
 * `hidden` rows win over the defaults.
 */
object AppSurfaceFeatures {

    const val PROTECTED_APP_KEY = "app_home_gate"

    /** Map `force.*` keys → `app_*` feature bool. */
    val FEATURE_FOR_OFF_KEY: Map<String, String> = linkedMapOf(
        "app_home_products"   to "app_products",
        "app_home_programmer" to "app_programmer",
        "app_home_gate"       to "app_gate",
        "app_home_walkthrough" to "app_walkthrough",
        "app_menu_call"       to "app_call",
        "app_menu_website"    to "app_website",
        "app_menu_shop"       to "app_shop",
        "app_menu_ask_us"     to "", // no matching feature key
        "app_menu_theme"      to "app_theme",
        "app_brand_logo"      to "app_wordmark",
        "app_brand_band"      to "app_band",
        "app_brand_strapline" to "app_band_strapline",
        "app_brand_phone"     to "app_band_phone",
        "app_nav_home"        to "app_nav_home",
        "app_nav_settings"    to "app_nav_settings",
        "app_home_summaries"  to "app_summaries",
        "app_home_contacts"   to "app_contacts",
        "app_home_tokens"     to "app_tokens",
    )

    /** Keys that remote `hidden` flags are never allowed to switch off. */
    val SAFETY_KEYS = setOf(
        "hide_category_alerts",
        "msg_respond",
        "feed_chimes",
        "feed_emergency",
        "msg_hub_status",
    )

    /** Off keys whose `force.*.hidden` flag is explicitly true. */
    fun hiddenOffKeys(forceJson: String?): Set<String> {
        val root = parse(forceJson) ?: return emptySet()
        val out = LinkedHashSet<String>()
        for (offKey in FEATURE_FOR_OFF_KEY.keys) {
            if (hiddenFlag(root, offKey) == true) out.add(offKey)
        }
        return out
    }

    /**
     * Returns a new map: [appFeatures] with any explicit `force.*.hidden` flags overriding
     * `app_*` booleans. Missing [forceJson] or unparseable JSON → unchanged defaults.
     */
    fun apply(appFeatures: Map<String, Boolean>, forceJson: String?): Map<String, Boolean> {
        val root = parse(forceJson) ?: return appFeatures
        val out = appFeatures.toMutableMap()
        for ((offKey, featKey) in FEATURE_FOR_OFF_KEY) {
            if (offKey in SAFETY_KEYS || offKey == PROTECTED_APP_KEY || featKey.isEmpty()) continue
            val hidden = hiddenFlag(root, offKey) ?: continue
            out[featKey] = !hidden
        }
        if (out["app_band"] == false) {
            out["app_band_strapline"] = false
            out["app_band_phone"] = false
        }
        return out
    }

    fun featureOn(appFeatures: Map<String, Boolean>, forceJson: String?, featureKey: String, fallback: Boolean = true): Boolean =
        apply(appFeatures, forceJson)[featureKey] ?: fallback

    private fun parse(forceJson: String?): JSONObject? {
        if (forceJson.isNullOrBlank()) return null
        return runCatching { JSONObject(forceJson) }.getOrNull()
    }

    /** Reads `hidden` as a Boolean; null when the row or the flag is absent. */
    private fun hiddenFlag(root: JSONObject, offKey: String): Boolean? {
        val sub = root.optJSONObject(offKey) ?: return null
        if (!sub.has("hidden") || sub.isNull("hidden")) return null
        return sub.optBoolean("hidden", false)
    }
}
