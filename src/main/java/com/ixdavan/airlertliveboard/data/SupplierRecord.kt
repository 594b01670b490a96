package com.ixdavan.airlertliveboard.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * One supplier brand: identity, contact details, and the text shown in the UI.
 */
data class SupplierRecord(
    val id: String,
    val name: String,
    val legal: String,
    val match: List<String>,
    val tel: String,
    val telDisplay: String,
    val bandTel: String,
    val strapline: String,
    val website: String,
    val shopUrl: String,
    val email: String,
    val wordmark: String,
    val registeredMark: Boolean,
    val splashFooter: String,
    val isDefault: Boolean,

    // Optional fields; the defaults keep them out of the required constructor arguments.

    /** Short product name shown in marketing copy. */
    val productName: String = "",

    /** When true, the Airlert mark is hidden for this supplier. */
    val hideAirlertMark: Boolean = false,

    /** Logo image URL. */
    val logoUrl: String = "",

    /** Logo URL for the Live top bar. */
    val liveLogoUrl: String = "",

    /** Supplier address. */
    val address: String = "",

    /** Per-supplier feature switches, keyed by feature slot. See [featureOn]. */
    val appFeatures: Map<String, Boolean> = emptyMap(),

    /** Separate supplier questions inbox. */
    val questionsEmail: String = "",

    /** When true, questions go to the maker's questions flow instead of [questionsEmail]. */
    val questionsToFp: Boolean = false,

    /** Per-product purchase/info hrefs. See [productHref]. */
    val productUrls: Map<String, String> = emptyMap(),

    /** Optional override for the home screen intro paragraph. */
    val homeDescription: String = "",

    /** Splash logo override URL. */
    val splashUrl: String = "",

    /** Home screen background override URL. */
    val homeBgUrl: String = "",

    // Colour overrides; empty means no override.

    /** Ink colour override. */
    val inkColor: String = "",

    /** Primary (brand accent) colour override. */
    val primaryColor: String = "",

    /** Background surface colour override. */
    val backgroundColor: String = "",
) {
    /** tel: URI keeping only digits and '+', with a leading '+' ensured. */
    fun telUri(): String {
        // Example: "+44 1632 960000" becomes "+441632960000", giving "tel:+441632960000".
        val digits = tel.filter { it.isDigit() || it == '+' }
        // Digits without a leading '+' get one prepended, e.g. "441632960000" becomes
        // "tel:+441632960000".
        return "tel:" + (if (digits.startsWith("+")) digits else "+$digits")
    }

    /** [website] with a scheme it can actually open. */
    fun websiteUrl(): String =
        website.trim().let {
            if (it.startsWith("http://") || it.startsWith("https://")) it else "https://$it"
        }

    /** Wordmark with the trade mark applied where the supplier registered one. */
    fun wordmarkLabel(): String = if (registeredMark) "$wordmark®" else wordmark

    /**
     * Empty optional fields are written as empty strings. fromJson replaces several of them (tel,
     * telDisplay, legal, wordmark, shopUrl) with fallbacks, so a record with those fields empty
     * does not survive a round trip unchanged.
     */
    fun toJson(): JSONObject {
        val arr = JSONArray().apply { match.forEach { put(it) } }
        val o = JSONObject()
            .put(Keys.ID, id)
            .put(Keys.NAME, name)
            .put(Keys.LEGAL, legal)
            .put(Keys.MATCH, arr)
            .put(Keys.TEL, tel)
            .put(Keys.TEL_DISPLAY, telDisplay)
            .put(Keys.BAND_TEL, bandTel)
            .put(Keys.STRAPLINE, strapline)
            .put(Keys.WEBSITE, website)
            .put(Keys.SHOP_URL, shopUrl)
            .put(Keys.EMAIL, email)
            .put(Keys.WORDMARK, wordmark)
            .put(Keys.REGISTERED_MARK, registeredMark)
            .put(Keys.SPLASH_FOOTER, splashFooter)
            .put(Keys.DEFAULT, isDefault)
            .put(Keys.PRODUCT_NAME, productName)
            .put(Keys.HIDE_AIRLERT_MARK, hideAirlertMark)
            .put(Keys.LOGO_URL, logoUrl)
            .put(Keys.LIVE_LOGO_URL, liveLogoUrl)
            .put(Keys.ADDRESS, address)
            .put(Keys.QUESTIONS_EMAIL, questionsEmail)
            .put(Keys.QUESTIONS_TO_FP, questionsToFp)
        // appFeatures and productUrls are written as nested objects because parseFeatures and
        // parseUrls read them back with optJSONObject.
        val feat = JSONObject()
        appFeatures.forEach { (k, v) -> feat.put(k, v) }
        o.put(Keys.APP_FEATURES, feat)
        val pu = JSONObject()
        productUrls.forEach { (k, v) -> pu.put(k, v) }
        o.put(Keys.PRODUCT_URLS, pu)
        o.put(Keys.HOME_DESCRIPTION, homeDescription)
        o.put(Keys.SPLASH_URL, splashUrl)
        o.put(Keys.HOME_BG_URL, homeBgUrl)
        // Colour overrides
        o.put(Keys.INK_COLOR, inkColor)
        o.put(Keys.PRIMARY_COLOR, primaryColor)
        o.put(Keys.BACKGROUND_COLOR, backgroundColor)
        return o
    }

    /**
     * A key missing from appFeatures yields the fallback, which defaults to true, so a feature is
     * on unless the supplier sets it to false explicitly.
     */
    fun featureOn(key: String, fallback: Boolean = true): Boolean =
        appFeatures[key] ?: fallback

    /**
     * A missing or blank per-product href falls back to the trimmed shopUrl, so the result is
     * empty only when both are empty.
     */
    fun productHref(key: String): String =
        productUrls[key]?.trim().orEmpty().ifEmpty { shopUrl.trim() }

    // ── JSON field names ─────────────────────────────────────────────────────
    private object Keys {
        /**
         * These names are the stored JSON format read by fromJson and written by toJson; renaming
         * one stops existing data from being read for that field.
         */
        const val ID = "id"
        const val NAME = "name"
        const val LEGAL = "legal"
        const val MATCH = "match"
        const val TEL = "tel"
        const val TEL_DISPLAY = "tel_display"
        const val BAND_TEL = "band_tel"
        const val STRAPLINE = "strapline"
        const val WEBSITE = "website"
        const val SHOP_URL = "shop_url"
        const val EMAIL = "email"
        const val WORDMARK = "wordmark"
        const val REGISTERED_MARK = "registered_mark"
        const val SPLASH_FOOTER = "splash_footer"
        const val DEFAULT = "default"

        const val PRODUCT_NAME = "product_name"
        const val HIDE_AIRLERT_MARK = "hide_airlert_mark"
        const val LOGO_URL = "logo_url"
        const val LIVE_LOGO_URL = "live_logo_url"
        const val ADDRESS = "address"
        const val APP_FEATURES = "app_features"
        const val QUESTIONS_EMAIL = "questions_email"
        const val QUESTIONS_TO_FP = "questions_to_fp"
        const val PRODUCT_URLS = "product_urls"
        const val HOME_DESCRIPTION = "home_description"
        const val SPLASH_URL = "splash_url"
        const val HOME_BG_URL = "home_bg_url"

        // Brand colour overrides
        const val INK_COLOR = "ink_color"
        const val PRIMARY_COLOR = "primary_color"
        const val BACKGROUND_COLOR = "background_color"
    }

    /**
     * ixdaVan() is built directly and does not go through fromJson, so its values get
     * none of the fallbacks or trimming applied there.
     */
    companion object {
        /** Built-in default supplier record. */
        fun ixdaVan() = SupplierRecord(
            id = "fp",
            name = "Northwind Sensors",
            legal = "Northwind Sensors Ltd, Devon, UK",
            match = listOf("northwind sensors", "northwindsensors", "northwind", "fp"),
            tel = "+441632960000",
            telDisplay = "+44 1632 960000",
            bandTel = "0808 157 0000",
            strapline = "Sensors and pressure mats to monitor those in care.",
            website = "northwind-sensors.example",
            shopUrl = "https://shop.northwind-sensors.example",
            email = "contact@northwind-sensors.example",
            wordmark = "Northwind Sensors",
            registeredMark = true,
            splashFooter = "Designed and made in Devon, UK",
            isDefault = true,
        )

        /** Parse one JSON entry. Null if it has no id or no name. */
        fun fromJson(o: JSONObject): SupplierRecord? {
            val id = o.optString(Keys.ID).trim()
            val name = o.optString(Keys.NAME).trim()
            // Fields are trimmed first, so an id or name of only whitespace also rejects the
            // entry.
            if (id.isEmpty() || name.isEmpty()) return null
            // A missing or non-array match yields an empty list; entries are trimmed and blank
            // ones are dropped.
            val match = buildList {
                o.optJSONArray(Keys.MATCH)?.let { arr ->
                    for (i in 0 until arr.length()) {
                        val p = arr.optString(i).trim()
                        if (p.isNotEmpty()) add(p)
                    }
                }
            }
            // This fallback and the shopUrl one below repeat values from ixdaVan();
            // keep them in step.
            val tel = o.optString(Keys.TEL).trim().ifEmpty { "+441632960000" }
            return SupplierRecord(
                id = id,
                name = name,
                legal = o.optString(Keys.LEGAL).trim().ifEmpty { name },
                match = match,
                tel = tel,
                telDisplay = o.optString(Keys.TEL_DISPLAY).trim().ifEmpty { tel },
                bandTel = o.optString(Keys.BAND_TEL).trim(),
                strapline = o.optString(Keys.STRAPLINE).trim(),
                website = o.optString(Keys.WEBSITE).trim(),
                shopUrl = o.optString(Keys.SHOP_URL).trim()
                    .ifEmpty { "https://shop.northwind-sensors.example" },
                email = o.optString(Keys.EMAIL).trim(),
                wordmark = o.optString(Keys.WORDMARK).trim().ifEmpty { name },
                registeredMark = o.optBoolean(Keys.REGISTERED_MARK, false),
                splashFooter = o.optString(Keys.SPLASH_FOOTER).trim(),
                isDefault = o.optBoolean(Keys.DEFAULT, false),
                productName = o.optString(Keys.PRODUCT_NAME).trim(),
                hideAirlertMark = o.optBoolean(Keys.HIDE_AIRLERT_MARK, false),
                logoUrl = o.optString(Keys.LOGO_URL).trim(),
                liveLogoUrl = o.optString(Keys.LIVE_LOGO_URL).trim(),
                address = o.optString(Keys.ADDRESS).trim(),
                appFeatures = parseFeatures(o.optJSONObject(Keys.APP_FEATURES)),
                questionsEmail = o.optString(Keys.QUESTIONS_EMAIL).trim(),
                questionsToFp = o.optBoolean(Keys.QUESTIONS_TO_FP, false),
                productUrls = parseUrls(o.optJSONObject(Keys.PRODUCT_URLS)),
                homeDescription = o.optString(Keys.HOME_DESCRIPTION).trim(),
                splashUrl = o.optString(Keys.SPLASH_URL).trim(),
                homeBgUrl = o.optString(Keys.HOME_BG_URL).trim(),
                // Colour overrides (empty = no override)
                inkColor = o.optString(Keys.INK_COLOR).trim(),
                primaryColor = o.optString(Keys.PRIMARY_COLOR).trim(),
                backgroundColor = o.optString(Keys.BACKGROUND_COLOR).trim(),
            )
        }

        private fun parseUrls(o: JSONObject?): Map<String, String> {
            if (o == null) return emptyMap()
            // A linked map keeps the order in which the JSON keys were iterated.
            val out = linkedMapOf<String, String>()
            val keys = o.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = o.optString(k).trim()
                // Blank hrefs are left out, so productHref falls back to shopUrl for them.
                if (v.isNotEmpty()) out[k] = v
            }
            return out
        }

        private fun parseFeatures(o: JSONObject?): Map<String, Boolean> {
            if (o == null) return emptyMap()
            val out = linkedMapOf<String, Boolean>()
            val keys = o.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // A value optBoolean cannot read as true is stored as false, so a malformed entry
                // switches the feature off instead of leaving it to featureOn's fallback.
                out[k] = o.optBoolean(k, false)
            }
            return out
        }
    }
}
