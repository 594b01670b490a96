package com.ixdavan.airlertliveboard.data

import org.json.JSONObject

/**
 * The pure rules of home WiFi presence: clean up an SSID, decide whether it counts as home, work
 * out the icon state, and build the report payload. It never reads hardware; every fact is passed
 * in.
 */
object HomeWifi {

    /** Most home network names the saved list keeps. */
    const val MAX_SSIDS = 10

    /** Interval between repeat reports. */
    const val REPORT_EVERY_MS = 60_000L

    /**
     * The placeholder the system hands back when the WiFi name can't be read. It is never treated
     * as a real SSID.
     */
    const val UNKNOWN_SSID = "<unknown ssid>"

    enum class Icon { HOME, OFF, TROUBLE }

    // Reasons sent as why_not when no usable SSID could be read.
    const val WHY_NO_PERMISSION = "location permission is off"
    const val WHY_LOCATION_OFF = "location is turned off"
    const val WHY_NO_BACKGROUND = "background location not allowed"
    const val WHY_BATTERY = "battery optimisation stops the app"
    const val WHY_UNREADABLE = "the phone did not give the WiFi name"

    /**
     * Clean up whatever the phone hands us into a usable SSID, or "" if there isn't one.
     * The [UNKNOWN_SSID] placeholder counts as "no usable SSID".
     */
    fun normaliseSsid(raw: String?): String {
        var s = (raw ?: "").trim()
        // Strip surrounding double quotes.
        if (s.length >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length - 1)
        }
        s = s.trim()
        if (s.isEmpty()) return ""
        if (s.equals(UNKNOWN_SSID, ignoreCase = true)) return ""
        return s
    }

    /** Whether a usable SSID can be read from [raw]. */
    fun canReadSsid(raw: String?): Boolean = normaliseSsid(raw).isNotEmpty()

    /**
     * The plain-English reason we couldn't deliver a proper read, or "" when there is nothing to
     * report.
     *
     * Missing permission comes first, then location off. Not joined to WiFi and a readable SSID are
     * quiet states; otherwise background location, battery restriction, then an unreadable name.
     */
    fun whyNot(
        hasLocationPermission: Boolean,
        locationServicesOn: Boolean,
        backgroundAllowed: Boolean,
        batteryRestricted: Boolean,
        onWifi: Boolean,
        rawSsid: String?,
    ): String = when {
        !hasLocationPermission -> WHY_NO_PERMISSION
        !locationServicesOn -> WHY_LOCATION_OFF
        !onWifi -> ""
        canReadSsid(rawSsid) -> ""
        !backgroundAllowed -> WHY_NO_BACKGROUND
        batteryRestricted -> WHY_BATTERY
        else -> WHY_UNREADABLE
    }

    /**
     * The JSON body of a report.
     *
     *  - `feature_on`    : the tracker is switched on.
     *  - `can_read_ssid` : feature on AND a usable SSID was read.
     *  - `why_not`       : the reason passed in; sent "" when the feature is off.
     *  - `on_wifi`       : feature on AND the phone is joined to a WiFi network.
     *  - `ssid`          : the clean SSID, or "" when none could be read (or feature off).
     */
    fun reportPayload(
        deviceId: String,
        featureOn: Boolean,
        onWifi: Boolean,
        rawSsid: String?,
        whyNot: String,
        model: String,
        os: String,
        appVersion: String,
    ): JSONObject {
        val ssid = if (featureOn) normaliseSsid(rawSsid) else ""
        val canRead = featureOn && ssid.isNotEmpty()
        return JSONObject()
            .put("action", "report")
            .put("device_id", deviceId)
            .put("feature_on", featureOn)
            .put("can_read_ssid", canRead)
            .put("why_not", if (featureOn) whyNot else "")
            .put("on_wifi", featureOn && onWifi)
            .put("ssid", ssid)
            .put("model", model)
            .put("os", os)
            .put("app_version", appVersion)
    }

    /**
     * The row icon. A holding-back beat always shows HOME. Otherwise "home" shows HOME, "none",
     * "stale" and "no_ssid" show TROUBLE, and anything else shows OFF.
     */
    fun icon(holdingBack: Boolean, presenceState: String?): Icon {
        if (holdingBack) return Icon.HOME
        return when (presenceState?.trim()?.lowercase()) {
            "home" -> Icon.HOME
            "none", "stale", "no_ssid" -> Icon.TROUBLE
            else -> Icon.OFF
        }
    }

    /**
     * Add a candidate SSID to the saved list: cleaned, deduped case-insensitively, and capped at
     * [MAX_SSIDS]. Returns the list unchanged when there is nothing sensible to add.
     */
    fun addSsid(current: List<String>, candidate: String?): List<String> {
        val v = normaliseSsid(candidate)
        if (v.isEmpty()) return current
        if (current.any { it.equals(v, ignoreCase = true) }) return current
        if (current.size >= MAX_SSIDS) return current
        return current + v
    }

    /** Remove an SSID by case-insensitive match. Unchanged when the name cleans up to nothing. */
    fun removeSsid(current: List<String>, remove: String?): List<String> {
        val target = normaliseSsid(remove)
        if (target.isEmpty()) return current
        return current.filterNot { it.equals(target, ignoreCase = true) }
    }

    /** Is this SSID one of the saved home network names? (case-insensitive). */
    fun looksLikeHome(ssid: String?, homes: List<String>): Boolean {
        val s = normaliseSsid(ssid)
        if (s.isEmpty()) return false
        return homes.any { it.equals(s, ignoreCase = true) }
    }
}
