package com.ixdavan.airlertliveboard.data

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Group lookup against the server: a typed search or an exact slug returns at most three cards
 * carrying branding and colours only.
 *
 * Failures return an empty list rather than throwing.
 */
object GroupLookup {

    /** [colours] is the group's brand palette, keyed by colour name. */
    data class Card(val slug: String, val name: String, val loginLogo: String, val colours: Map<String, String>)

    private const val PREFS = "airlert_group_first_run"
    private const val KEY_PENDING = "pending_json"

    // Timeouts shared by the lookup and first-run calls.
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /**
     * Ask the server for suggestions. Returns up to three cards. Empty list on any failure: no
     * match found, network error, the JSON was malformed, or the text was shorter than three
     * characters.
     */
    fun search(query: String): List<Card> {
        val q = query.trim()
        if (q.length < 3) return emptyList()
        return get(mapOf("q" to q))
    }

    /** Resolve an exact group slug to one card. */
    fun bySlug(slug: String): Card? {
        val s = slug.trim().lowercase()
        if (s.isEmpty()) return null
        return get(mapOf("slug" to s)).firstOrNull()
    }

    private fun get(params: Map<String, String>): List<Card> {
        val lookupUrl = "https://server.example/php/api/v1/groups/lookup.php"
        val httpUrl = lookupUrl.toHttpUrlOrNull() ?: return emptyList()
        val builder = httpUrl.newBuilder()
        params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        val url = builder.build()
        val request = Request.Builder().url(url).get().build()
        return try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful || text.isBlank()) return emptyList()
                parse(text)
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** Builds a supplier record from a lookup card; fields the card doesn't carry keep the built-in defaults. */
    fun toRecord(card: Card): SupplierRecord =
        SupplierRecord.ixdaVan().copy(
            id = card.slug,
            name = card.name,
            wordmark = card.name,
            match = listOf(card.name, card.slug),
            registeredMark = false,
            logoUrl = card.loginLogo,
            liveLogoUrl = card.loginLogo,
            inkColor = card.colours["accent"].orEmpty(),
            primaryColor = card.colours["primary"].orEmpty(),
            backgroundColor = card.colours["background"].orEmpty(),
        )

    private fun parse(text: String): List<Card> = try {
        val root = JSONObject(text)
        val arr = root.optJSONArray("matches") ?: return emptyList()
        val out = mutableListOf<Card>()
        val n = minOf(arr.length(), 3)
        for (i in 0 until n) {
            val o = arr.optJSONObject(i) ?: continue
            val slug = o.optString("slug").trim()
            val name = o.optString("name").trim()
            // The lookup must never expose users, hubs or tickets. Ignore anything that
            // looks like an accidental server-side shape change.
            if (slug.isEmpty() || name.isEmpty()) continue
            if (o.has("users") || o.has("hubs") || o.has("tickets")) continue
            val c = LinkedHashMap<String, String>()
            o.optJSONObject("colours")?.let { col ->
                val keys = col.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = col.optString(k).trim()
                    if (v.isNotEmpty()) c[k] = v
                }
            }
            // Empty when the group has no login logo.
            val logo = o.optString("login_logo").trim()
            out += Card(slug, name, logo, c)
        }
        out
    } catch (_: Exception) {
        emptyList()
    }

    // ---- first-run telemetry ----
    // Fire-and-forget POST. If the network call fails the JSON is stored in SharedPreferences and
    // re-sent by flushFirstRun.

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun firstRunUrl(): String = "https://server.example/php/api/v1/groups/first_run.php"

    /**
     * POST a first-run telemetry record: the typed text, the skipped and matched flags and the
     * resolved group. If the POST fails the payload sits in SharedPreferences for [flushFirstRun].
     */
    fun reportFirstRun(
        context: Context,
        typed: String,
        skipped: Boolean,
        matched: Boolean,
        resolved: SupplierRecord?,
    ) {
        val payload = JSONObject()
            .put("install_id", ContactQueue.installId(context))
            .put("typed", typed.trim())
            .put("skipped", skipped)
            .put("matched", matched)
            .put("matched_slug", resolved?.id ?: "")
            .put("matched_name", resolved?.name ?: "")
            .put("app_version_name", "1.5.4")
            .put("app_version_code", 68)
            .put("flavor", "production")

        if (postFirstRun(payload)) return
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING, payload.toString())
            .apply()
    }

    /**
     * Attach a signed-in server branding snapshot to this device's first-run row (keyed by its
     * install_id) so it records which group the user actually signed into. Same offline queue as
     * [reportFirstRun]: if the POST fails it is stored in SharedPreferences for [flushFirstRun].
     */
    fun attachSignedIn(context: Context, branding: JSONObject?) {
        val s = SupplierStore(context)
        val payload = JSONObject()
            .put("install_id", ContactQueue.installId(context))
            .put("typed", s.typedText())
            .put("skipped", !s.wasMatched() && s.typedText().isEmpty())
            .put("matched", s.wasMatched())
            .put("matched_slug", s.resolvedId())
            .put("matched_name", s.resolved(context).name)
            .put("attach", true)
            .put("signed_in_group", branding?.optString("supplier_id").orEmpty())
            .put("signed_in_group_name", branding?.optString("supplier_name").orEmpty())
            .put("app_version_name", "1.5.4")
            .put("app_version_code", 68)
        if (postFirstRun(payload)) return
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING, payload.toString())
            .apply()
    }

    /** Re-POST any queued first-run row from a previous failed send. Cheap when the queue is empty. */
    @Synchronized
    fun flushFirstRun(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY_PENDING, "").orEmpty().trim()
        if (raw.isEmpty()) return
        val payload = runCatching { JSONObject(raw) }.getOrNull() ?: return
        if (postFirstRun(payload)) {
            prefs.edit().remove(KEY_PENDING).apply()
        }
    }

    private fun postFirstRun(payload: JSONObject): Boolean = try {
        val req = Request.Builder()
            .url(firstRunUrl())
            .post(payload.toString().toRequestBody(jsonMedia))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            resp.isSuccessful && runCatching { JSONObject(text) }.getOrNull()?.optBoolean("ok", false) == true
        }
    } catch (_: Exception) {
        false
    }
}
