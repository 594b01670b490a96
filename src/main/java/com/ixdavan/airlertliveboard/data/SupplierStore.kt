/*
 * Keeps the user's supplier choice in a private preferences file and rebuilds the supplier record
 * from it. save writes the chosen record as a JSON snapshot, and resolved reads that snapshot
 * back. resolved prefers a matching directory entry unless the snapshot came from the portal, then
 * applies any stored options-off-force JSON on top. applyFromPortal merges portal branding onto a
 * base record and saves the result with the portal flag set. It also stores the branding on the
 * active account, so applySavedForAccount can replay it later.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import org.json.JSONObject

class SupplierStore(context: Context) {
  /**
   * Uses the application context so the store does not hold on to an Activity; every instance
   * reads and writes the same preferences file.
   */
  private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun hasDecision(): Boolean = prefs.getBoolean(KEY_DECIDED, false)

  fun typedText(): String = prefs.getString(KEY_TYPED, "")?.trim().orEmpty()

  /**
   * Yields "fp" when nothing has been saved, or when the stored id is blank after trimming.
   */
  fun resolvedId(): String = prefs.getString(KEY_ID, "fp")?.trim().orEmpty().ifBlank { "fp" }

  /**
   * save writes the record id under this key, so after a save this returns the same value as
   * resolvedId.
   */
  fun groupSlug(): String = prefs.getString(KEY_SLUG, "")?.trim().orEmpty()

  fun wasMatched(): Boolean = prefs.getBoolean(KEY_MATCHED, false)

  /**
   * All keys go into one editor and are applied together, so readers see either the old choice or
   * the whole new one.
   */
  fun save(typed: String, resolved: SupplierRecord, matched: Boolean, fromPortal: Boolean = false) {
    prefs.edit()
      .putBoolean(KEY_DECIDED, true)
      .putString(KEY_TYPED, typed)
      .putString(KEY_ID, resolved.id)
      .putBoolean(KEY_MATCHED, matched)
      .putString(KEY_SNAPSHOT, resolved.toJson().toString())
      .putString(KEY_SLUG, resolved.id)
      .putBoolean(KEY_FROM_PORTAL, fromPortal)
      .apply()
  }

  fun resolved(context: Context): SupplierRecord {
    val snapshot = prefs.getString(KEY_SNAPSHOT, null)
    if (!snapshot.isNullOrBlank()) {
      // Malformed JSON, or a null from fromJson, gives null here, and the code then falls back to
      // the id lookup below.
      val parsed = runCatching { SupplierRecord.fromJson(JSONObject(snapshot)) }.getOrNull()
      if (parsed != null) {
        val directory = SupplierDirectory.loadCachedOrFallback(context)
        // A directory entry with the same id, ignoring case, wins over a chosen snapshot. A snapshot
        // with portal branding, or one the directory has no match for, is used as stored.
        val fresh = if (prefs.getBoolean(KEY_FROM_PORTAL, false)) parsed
          else directory.firstOrNull { it.id.equals(parsed.id, ignoreCase = true) } ?: parsed
        return withSurfaceFeatures(fresh)
      }
    }
    // Reached when there is no snapshot or it cannot be parsed: the id is matched without case,
    // and the default record is used if no entry matches.
    val id = resolvedId()
    val fallback = SupplierDirectory.loadCachedOrFallback(context)
      .firstOrNull { it.id.equals(id, ignoreCase = true) }
      ?: SupplierDirectory.defaultRecord()
    return withSurfaceFeatures(fallback)
  }

  /**
   * The force JSON is applied on each read and is never written into the snapshot, so changing or
   * clearing it takes effect on the next resolved call.
   */
  private fun withSurfaceFeatures(record: SupplierRecord): SupplierRecord {
    val json = optionsOffForceJson()
    if (json.isBlank()) return record
    return record.copy(
      appFeatures = AppSurfaceFeatures.apply(record.appFeatures, json),
    )
  }

  /** Applies the portal branding to the chosen supplier and saves it as the current choice. */
  fun applyFromPortal(context: Context, branding: JSONObject) {
    // optString returns an empty string for a missing key, so branding without supplier_id leaves
    // the stored choice untouched.
    val supplierId = branding.optString("supplier_id").trim()
    if (supplierId.isEmpty()) return
    val directory = SupplierDirectory.loadCachedOrFallback(context)
    // An unknown supplier gets a minimal record built from just the id and supplier_name; if
    // fromJson yields null, nothing is saved.
    val base = directory.firstOrNull { it.id.equals(supplierId, ignoreCase = true) }
      ?: SupplierRecord.fromJson(JSONObject().put("id", supplierId).put("name", branding.optString("supplier_name")))
      ?: return

    val features = branding.optJSONObject("app_features")
    val urls = branding.optJSONObject("product_urls")
    // Portal flags override base flags key by key, and keys the portal omits keep their base
    // value; a value that cannot be read as a boolean becomes false.
    val mergedFeatures = base.appFeatures.toMutableMap().apply {
      features?.keys()?.forEach { key -> put(key, features.optBoolean(key, false)) }
    }
    // Blank portal URLs are skipped, so an empty string never erases a base URL.
    val mergedUrls = base.productUrls.toMutableMap().apply {
      urls?.keys()?.forEach { key ->
        val value = urls.optString(key).trim()
        if (value.isNotEmpty()) put(key, value)
      }
    }

    val brandPack = branding.optJSONObject("brand_pack")
    val copy = brandPack?.optJSONObject("copy")
    val slots = brandPack?.optJSONObject("slots")
    val script = brandPack?.optJSONObject("script")
    val scriptColours = script?.optJSONObject("colours")
    // Each text field takes the trimmed portal value, or the base value when that is blank or
    // missing.
    val updated = base.copy(
      productName = branding.optString("product_name").trim().ifBlank { base.productName },
      wordmark = branding.optString("wordmark").trim().ifBlank { base.wordmark },
      tel = branding.optString("tel").trim().ifBlank { base.tel },
      telDisplay = branding.optString("tel_display").trim().ifBlank { base.telDisplay },
      email = branding.optString("email").trim().ifBlank { base.email },
      website = branding.optString("website").trim().ifBlank { base.website },
      shopUrl = branding.optString("shop_url").trim().ifBlank { base.shopUrl },
      address = branding.optString("address").trim().ifBlank { base.address },
      logoUrl = slotUrl(slots, "app_logo", branding.optString("logo_url").trim().ifBlank { base.logoUrl }),
      liveLogoUrl = slotUrl(slots, "live_logo", branding.optString("live_logo_url").trim().ifBlank { base.liveLogoUrl }),
      appFeatures = mergedFeatures,
      strapline = copyText(copy, "login_tagline", base.strapline),
      splashFooter = copyText(copy, "splash_footer", base.splashFooter),
      splashUrl = slotUrl(slots, "splash", base.splashUrl),
      homeDescription = copyText(copy, "home_description", base.homeDescription),
      homeBgUrl = slotUrl(slots, "home_bg", base.homeBgUrl),
      inkColor = colour(scriptColours, "ink", base.inkColor),
      primaryColor = colour(scriptColours, "primary", base.primaryColor),
      backgroundColor = colour(scriptColours, "background", base.backgroundColor),
      hideAirlertMark = if (branding.has("hide_airlert_mark")) {
        // The has check keeps the base value when the key is absent; a value present but not
        // boolean also falls back to the base.
        branding.optBoolean("hide_airlert_mark", base.hideAirlertMark)
      } else base.hideAirlertMark,
      productUrls = mergedUrls,
      questionsEmail = branding.optString("questions_email").trim().ifBlank { base.questionsEmail },
      questionsToFp = if (branding.has("questions_to_fp")) {
        branding.optBoolean("questions_to_fp", base.questionsToFp)
      } else base.questionsToFp,
    )

    // The stored override is replaced only when the portal sends one, and an absent key leaves any
    // earlier value in place.
    val forceJson = branding.optJSONObject("options_off_force")
    if (forceJson != null) {
      prefs.edit().putString(KEY_OPTIONS_OFF_FORCE, forceJson.toString()).apply()
    }

    // Keeps whatever the user typed before; if nothing was typed, the record name is used instead.
    val typed = typedText().ifBlank { updated.name }
    // fromPortal = true makes resolved use this snapshot as stored, without swapping in a
    // directory entry.
    save(typed, updated, matched = true, fromPortal = true)
    rememberForActiveAccount(context, branding)

    // These run on a separate thread after the choice is saved, and the method returns without
    // waiting for them.
    Thread {
      BrandPackCache.saveFromPortal(context, branding)
      GroupLookup.attachSignedIn(context, branding)
    }.start()
  }

  private fun copyText(copy: JSONObject?, key: String, fallback: String): String {
    val value = copy?.optString(key)?.trim()
    // Gives fallback when copy is null, the key is missing, or the text is blank.
    return value?.ifBlank { fallback } ?: fallback
  }

  private fun slotUrl(slots: JSONObject?, key: String, fallback: String): String {
    val slot = slots?.optJSONObject(key) ?: return fallback
    // A slot without "show" counts as shown. For example, {"show":false,"url":"x"} gives fallback,
    // and {"url":" "} also gives fallback.
    return if (slot.optBoolean("show", true)) {
      slot.optString("url").trim().ifBlank { fallback }
    } else {
      fallback
    }
  }

  private fun colour(scriptColours: JSONObject?, key: String, fallback: String): String {
    val raw = scriptColours?.optString(key)?.trim().orEmpty()
    // Only #rgb or #rrggbb is accepted, such as "#0af" or "#00aaff"; "red" or "#00aaff80" keeps
    // the fallback.
    return if (raw.matches(Regex("^#([0-9a-fA-F]{3}|[0-9a-fA-F]{6})$"))) raw else fallback
  }

  private fun rememberForActiveAccount(context: Context, branding: JSONObject) {
    val keyId = AccountCache.activeKeyId(context)
    // Without an active account the branding is not remembered, so applySavedForAccount has
    // nothing to replay for it.
    if (keyId.isBlank()) return
    AccountCache.update(context, keyId) { slot ->
      slot.put("brandSnapshot", branding)
    }
  }

  /** Re-applies the portal branding saved for the given account, if any. */
  fun applySavedForAccount(context: Context, keyId: String): Boolean {
    if (keyId.isBlank()) return false
    val slot = AccountCache.read(context, keyId)
    val brand = slot.optJSONObject("brandSnapshot") ?: return false
    // applyFromPortal would return early without a supplier_id, so this check makes the method
    // report false instead of true.
    if (brand.optString("supplier_id").isBlank()) return false
    // applyFromPortal also writes the branding to whichever account is active, which may differ
    // from keyId.
    applyFromPortal(context, brand)
    return true
  }

  fun optionsOffForceJson(): String = prefs.getString(KEY_OPTIONS_OFF_FORCE, "")?.trim().orEmpty()

  companion object {
    private const val PREFS = "airlert_supplier_choice"
    private const val KEY_OPTIONS_OFF_FORCE = "options_off_force_json"
    private const val KEY_FROM_PORTAL = "snapshot_from_portal"
    private const val KEY_DECIDED = "decided"
    private const val KEY_TYPED = "typed"
    private const val KEY_ID = "resolved_id"
    private const val KEY_MATCHED = "matched"
    private const val KEY_SNAPSHOT = "snapshot_json"
    private const val KEY_SLUG = "group_slug"
  }
}
