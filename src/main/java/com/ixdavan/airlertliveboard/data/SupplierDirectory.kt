package com.ixdavan.airlertliveboard.data

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Fetches + caches the supplier list. Until the first successful fetch, falls
 * back to a built-in default supplier.
 */
object SupplierDirectory {

    private const val PREFS = "airlert_suppliers"
    private const val KEY_CACHE = "directory_json"

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    fun listUrl(): String = "https://api.board-service.example/php" + "/api/v1/app_suppliers/list.php"

    /** Cached list, or the built-in default when nothing is cached. */
    fun loadCachedOrFallback(context: Context): List<SupplierRecord> {
        val cached = readCache(context)
        if (cached.isNotEmpty()) return cached
        return listOf(SupplierRecord.ixdaVan())
    }

    fun defaultRecord(list: List<SupplierRecord> = emptyList()): SupplierRecord =
        list.firstOrNull { it.isDefault }
            ?: list.firstOrNull { it.id.equals("fp", ignoreCase = true) }
            ?: SupplierRecord.ixdaVan()

    /** Refresh from live endpoint; returns cache or fallback on failure. Call off the UI thread. */
    fun refreshQuietly(context: Context): List<SupplierRecord> {
        return try {
            val req = Request.Builder().url(listUrl()).get().build()
            client.newCall(req).execute().use { res ->
                val raw = res.body?.string().orEmpty()
                // A non-2xx status or an empty body falls back without touching the stored cache.
                if (!res.isSuccessful || raw.isBlank()) loadCachedOrFallback(context)
                else {
                    val parsed = parse(raw)
                    if (parsed.isEmpty()) loadCachedOrFallback(context)
                    else {
                        // parse() returns empty when it throws or finds no usable entry, so a
                        // body is cached only after it parsed. A bad response never replaces a good cache.
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .edit().putString(KEY_CACHE, raw).apply()
                        parsed
                    }
                }
            }
        } catch (_: Exception) {
            loadCachedOrFallback(context)
        }
    }

    /**
     * Best match for typed supplier text, or null. Aim: only bind when it is an
     * obvious, unambiguous brand hit — never a guess.
     */
    fun match(typed: String, list: List<SupplierRecord>): SupplierRecord? {
        val t = normalize(typed)
        // Fewer than 3 significant characters never binds.
        if (t.length < 3) return null
        val hits = linkedSetOf<SupplierRecord>()
        list.forEach { s ->
            for (raw in s.match + s.name + s.wordmark) {
                val n = normalize(raw)
                if (n.isEmpty()) continue
                when {
                    // A prefix hit counts from 3 characters, but a mid-string hit needs 4. One hit
                    // per supplier is enough, so the loop stops there.
                    n.startsWith(t) -> { hits.add(s); break }
                    t.length >= 4 && n.contains(t) -> { hits.add(s); break }
                }
            }
        }
        // If two suppliers both hit, for example "air" prefixing both names, the result is null
        // rather than a pick.
        return hits.singleOrNull()
    }

    fun normalize(raw: String): String =
        raw.lowercase(Locale.UK).replace(Regex("[^a-z0-9]"), "")

    private fun readCache(context: Context): List<SupplierRecord> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CACHE, null).orEmpty()
        if (raw.isBlank()) return emptyList()
        return parse(raw)
    }

    private fun parse(raw: String): List<SupplierRecord> {
        return try {
            val arr: JSONArray = when {
                // An object root must carry "suppliers". Any other object text fails as JSONArray
                // and yields an empty list.
                raw.trimStart().startsWith("{") -> {
                    val root = JSONObject(raw)
                    if (root.has("suppliers")) root.optJSONArray("suppliers") ?: JSONArray()
                    else JSONArray(raw)
                }
                else -> JSONArray(raw)
            }
            val out = mutableListOf<SupplierRecord>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                SupplierRecord.fromJson(o)?.let { out.add(it) }
            }
            // A non-empty parse always contains a default or the fp record. fp is inserted first
            // when neither is present. A list with no usable entry parses to empty.
            if (out.isEmpty()) out
            else if (out.any { it.isDefault }) out
            else {
                val fp = SupplierRecord.ixdaVan()
                if (out.any { it.id.equals(fp.id, ignoreCase = true) }) out
                else {
                    out.add(0, fp)
                    out
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
