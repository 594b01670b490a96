package com.ixdavan.airlertliveboard.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Last known account identity for the management console, plus compact mirrors
 * of the hubs and contact cards.
 *
 * Everything lives in [AccountCache], keyed per account. This store only:
 *  - [save] — persists the signed-in identity
 *  - [load] / [loadFor] — read it back (active account / a specific key_id)
 *  - [displayLine] — the one-line account banner
 *  - [saveHubs] / [loadHubs] — hub list snapshot
 *  - [saveContacts] / [loadContacts] — mirror of the contact cards
 *
 * Contact destinations are stored as masked strings only.
 *
 * The old single-account `airlert_account_profile` prefs are migrated into
 * the cache by [load] when the active account has no profile yet, then cleared.
 */
object AccountProfileStore {
    data class Profile(
        val username: String,
        val role: String,
        val label: String,
        val keyId: String,
        val savedAtMs: Long,
        val simpleView: Boolean = false,
    )

    /**
     * [simpleView] — the per-account "Simple view" toggle. Pass null to leave
     * the stored value untouched; if none is stored yet, it defaults to true
     * for the "user" role.
     */
    fun save(context: Context, username: String, role: String, label: String, keyId: String, simpleView: Boolean? = null) {
        /**
         * A blank keyId falls back to the active account. If that is blank too, nothing is saved.
         */
        val slot = keyId.trim().ifBlank { AccountCache.activeKeyId(context) }
        if (slot.isBlank()) return
        AccountCache.update(context, slot) {
            it.put("username", username.trim())
            it.put("role", role.trim())
            it.put("label", label.trim())
            if (simpleView != null) {
                it.put("simpleView", simpleView)
            } else if (!it.has("simpleView")) {
                // The default applies only when no value is stored, so a toggle the user set
                // survives later saves. Role "User" in any case counts as "user".
                it.put("simpleView", role.trim().equals("user", ignoreCase = true))
            }
            // savedAtMs is stamped only when none is stored yet, so later saves keep the first
            // sign-in time.
            if (it.optLong("savedAtMs", 0L) <= 0L) it.put("savedAtMs", System.currentTimeMillis())
        }
    }

    fun load(context: Context): Profile? {
        val keyId = AccountCache.activeKeyId(context)
        return loadFor(context, keyId) ?: adoptLegacy(context, keyId)
    }

    fun loadFor(context: Context, keyId: String): Profile? {
        if (keyId.isBlank()) return null
        val slot = AccountCache.read(context, keyId)
        val username = slot.optString("username").trim()
        val label = slot.optString("label").trim()
        val role = slot.optString("role").trim()
        // A slot with no identity fields counts as no profile. This lets load() fall through to
        // the legacy migration.
        if (username.isBlank() && label.isBlank() && role.isBlank()) return null
        return Profile(
            username = username,
            role = role,
            label = label,
            keyId = keyId,
            savedAtMs = slot.optLong("savedAtMs", 0L),
            simpleView = slot.optBoolean("simpleView", false),
        )
    }

    fun displayLine(context: Context): String {
        val p = load(context) ?: return "Account unknown — open Settings when online"
        // The name falls back from username to label to keyId.
        val name = p.username.ifBlank { p.label.ifBlank { p.keyId } }
        val role = p.role.ifBlank { "user" }
        return "Signed in as $name · $role"
    }

    /** One hub — plain strings. */
    data class Hub(
        val name: String,
        val place: String,
        val deviceCode: String,
        val lastSeen: String,
        val status: String,
    )

    /** Stores the hub list for the given account so it can be read back offline. */
    fun saveHubs(context: Context, keyId: String, hubs: List<Hub>) {
        if (keyId.isBlank()) return
        AccountCache.update(context, keyId) {
            // The whole list is replaced. An empty list stores an empty array, which reads back as
            // no hubs.
            it.put("hubs", JSONArray().apply {
                hubs.forEach { h ->
                    put(
                        JSONObject()
                            .put("name", h.name)
                            .put("place", h.place)
                            .put("deviceCode", h.deviceCode)
                            .put("lastSeen", h.lastSeen)
                            .put("status", h.status),
                    )
                }
            })
        }
    }

    fun loadHubs(context: Context, keyId: String = AccountCache.activeKeyId(context)): List<Hub> {
        if (keyId.isBlank()) return emptyList()
        val arr = AccountCache.read(context, keyId).optJSONArray("hubs") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Hub(
                name = o.optString("name"),
                place = o.optString("place"),
                deviceCode = o.optString("deviceCode"),
                lastSeen = o.optString("lastSeen"),
                status = o.optString("status"),
            )
        }
    }

    /** Display-ready contact card; the destination is masked before it is stored. */
    data class Contact(
        val name: String,
        val channel: String,
        val order: Int,
        val destination: String,
        val hubName: String,
    )

    /** Mirrors the contact cards for the given account, destinations always masked. */
    fun saveContacts(context: Context, keyId: String, contacts: List<Contact>) {
        if (keyId.isBlank()) return
        AccountCache.update(context, keyId) {
            it.put("contacts", JSONArray().apply {
                contacts.forEach { c ->
                    put(
                        JSONObject()
                            .put("name", c.name)
                            .put("channel", c.channel)
                            .put("order", c.order)
                            .put("destination", maskDestination(c.destination))
                            .put("hubName", c.hubName),
                    )
                }
            })
            // Unlike savedAtMs, this is refreshed on every contacts save.
            it.put("contactsSavedAtMs", System.currentTimeMillis())
        }
    }

    fun loadContacts(context: Context, keyId: String = AccountCache.activeKeyId(context)): List<Contact> {
        if (keyId.isBlank()) return emptyList()
        val arr = AccountCache.read(context, keyId).optJSONArray("contacts") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            Contact(
                name = o.optString("name"),
                channel = o.optString("channel"),
                order = o.optInt("order"),
                destination = o.optString("destination"),
                hubName = o.optString("hubName"),
            )
        }
    }

    /** Digits → `12… 345`; emails → `jo…@example.com`; fewer than 5 digits → `…`. */
    fun maskDestination(raw: String?): String {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return ""
        if (value.contains("@")) {
            val local = value.substringBefore("@")
            val domain = value.substringAfter("@")
            val head = if (local.length > 2) local.take(2) else local
            return "$head…@$domain"
        }
        val digits = value.filter { it.isDigit() }
        if (digits.length < 5) return "…"
        // For example, "+1 (555) 123-4567" has the digits 15551234567 and masks to "15… 567".
        return "${digits.take(2)}… ${digits.takeLast(3)}"
    }

    /** Migration of the pre-cache single-account prefs; the prefs are cleared either way. */
    private fun adoptLegacy(context: Context, keyId: String): Profile? {
        val legacy = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        val username = legacy.getString("username", null)?.trim().orEmpty()
        val legacyKeyId = legacy.getString("key_id", null)?.trim().orEmpty()
        val role = legacy.getString("role", null)?.trim().orEmpty()
        val label = legacy.getString("label", null)?.trim().orEmpty()
        val savedAtMs = legacy.getLong("saved_at_ms", 0L)
        val simpleView = legacy.getBoolean("simple_view", false)
        // The legacy prefs are cleared before any check, so migration is attempted once: a legacy
        // profile for another key_id, or with no identity fields, is dropped rather than kept for
        // a later account.
        legacy.edit().clear().apply()
        if (keyId.isBlank()) return null
        // A blank legacy key_id is adopted into whichever account is active. A different key_id,
        // ignoring case, is discarded.
        if (legacyKeyId.isNotBlank() && !legacyKeyId.equals(keyId, ignoreCase = true)) return null
        if (username.isBlank() && label.isBlank() && role.isBlank()) return null
        AccountCache.update(context, keyId) {
            it.put("username", username)
            it.put("role", role)
            it.put("label", label)
            it.put("simpleView", simpleView)
            // Writing nothing when the legacy time is zero lets a later save() stamp the current
            // time instead.
            if (savedAtMs > 0L) it.put("savedAtMs", savedAtMs)
        }
        return Profile(username, role, label, keyId, savedAtMs, simpleView)
    }

    private const val LEGACY_PREFS = "airlert_account_profile"
}
