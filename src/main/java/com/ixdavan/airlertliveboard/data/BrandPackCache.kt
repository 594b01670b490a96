/*
 * Keeps the latest portal branding object in private shared preferences, along with its group id
 * and menu version. It also keeps brand images as files in an app-private directory.
 * saveFromPortal is the only method that writes the preference keys, and the readers trim stored
 * strings and treat an empty one as absent. saveFromPortal clears all images when the version
 * changes or is empty, so write images only after the branding they belong to is saved.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONObject

/**
 * Local cache for the portal branding JSON and its brand images.
 */
object BrandPackCache {
    private const val PREFS = "airlert_brand_pack_cache"
    private const val KEY_GROUP = "last_group_id"
    private const val KEY_VERSION = "brand_menu_version"
    private const val KEY_JSON = "branding_json"
    /**
     * Upper bound on the size of one image accepted by writeImageIfOk, 256 × 1024 = 262144 bytes.
     */
    const val MAX_IMAGE_BYTES = 256 * 1024

    fun lastGroupId(context: Context): String =
        prefs(context).getString(KEY_GROUP, "")?.trim().orEmpty()

    fun version(context: Context): String =
        prefs(context).getString(KEY_VERSION, "")?.trim().orEmpty()

    /**
     * Returns null both when nothing is stored and when the stored text does not parse as a JSON
     * object.
     */
    fun brandingJson(context: Context): JSONObject? {
        val raw = prefs(context).getString(KEY_JSON, "")?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /**
     * True only when a non-blank group id and parseable branding JSON are both stored.
     */
    fun hasSignedInBrand(context: Context): Boolean {
        if (lastGroupId(context).isEmpty()) return false
        return brandingJson(context) != null
    }

    fun saveFromPortal(context: Context, branding: JSONObject) {
        val group = branding.optString("supplier_id").trim()
        // Branding without a supplier_id is ignored entirely: nothing is stored and no images are
        // deleted.
        if (group.isEmpty()) return
        val newVersion = branding.optString("brand_menu_version").trim()
        val previousVersion = version(context)
        prefs(context)
            .edit()
            .putString(KEY_GROUP, group)
            .putString(KEY_VERSION, newVersion)
            .putString(KEY_JSON, branding.toString())
            .apply()
        // Cached images belong to the old brand menu version; drop them when it changes.
        if (newVersion.isEmpty() || newVersion != previousVersion) {
            // A failed delete is swallowed, so saving the branding still counts as done.
            runCatching { imageDir(context).deleteRecursively() }
        }
    }

    /**
     * Removes every character outside lowercase letters, digits, underscore and hyphen, so slot
     * "Logo_Main" maps to "ogo_ain.bin".
     */
    fun imageFile(context: Context, slot: String): File =
        File(imageDir(context), slot.replace(Regex("[^a-z0-9_-]"), "") + ".bin")

    /**
     * Returns false without writing for empty input or input over MAX_IMAGE_BYTES, and any file
     * error also yields false.
     */
    fun writeImageIfOk(context: Context, slot: String, bytes: ByteArray): Boolean {
        if (bytes.isEmpty() || bytes.size > MAX_IMAGE_BYTES) return false
        return runCatching {
            val file = imageFile(context, slot)
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            true
        }.getOrDefault(false)
    }

    fun fallbackSupplier(context: Context): SupplierRecord =
        SupplierDirectory.defaultRecord()

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun imageDir(context: Context): File =
        File(context.applicationContext.filesDir, "brand-pack")
}
