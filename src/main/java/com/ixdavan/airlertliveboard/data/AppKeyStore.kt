/*
 * Keeps an app key (key id plus secret), its label and a portal username in encrypted shared
 * preferences, along with saved sign-in passwords. Three stores live side by side: an active slot,
 * a last-device slot, and a JSON array of up to 12 saved accounts with the most recent first.
 * save, saveLabel and saveUsername write the slots and then call rememberAccount, which moves that
 * key to the front of the array. listSavedAccounts merges the array with both slots, and
 * switchToSavedAccount copies a match back into both slots.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each instance opens the same named preferences file, so separate instances read and write the
 * same values.
 */
class AppKeyStore(context: Context) {

    /**
     * The active key pair; load returns it only when both trimmed parts are non-empty.
     */
    data class Credentials(val keyId: String, val secret: String)

    /**
     * A copy of the most recently saved or switched-to key pair; the label may be empty.
     */
    data class LastDevice(val keyId: String, val secret: String, val label: String)

    /**
     * A saved key for a portal user (by username).
     */
    data class SavedAccount(
        val keyId: String,
        val secret: String,
        val label: String,
        val username: String
    )

    /**
     * Preference names are encrypted deterministically with AES256-SIV, so lookups by name still
     * work; values use AES256-GCM under a Keystore-backed master key.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "airlert_live_board_app_key",
        MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * A value of only spaces counts as blank here, and load trims it to empty, so the two methods
     * agree.
     */
    fun hasCredentials(): Boolean {
        val id = prefs.getString(KEY_ID, null).orEmpty()
        val secret = prefs.getString(KEY_SECRET, null).orEmpty()
        return id.isNotBlank() && secret.isNotBlank()
    }

    fun load(): Credentials? {
        val id = prefs.getString(KEY_ID, null)?.trim().orEmpty()
        val secret = prefs.getString(KEY_SECRET, null)?.trim().orEmpty()
        if (id.isEmpty() || secret.isEmpty()) return null
        return Credentials(id, secret)
    }

    /**
     * A blank label keeps the stored active label: after saveLabel("Kitchen"), save("a", "s")
     * still stores "Kitchen". Both slots are written in one edit.
     */
    fun save(keyId: String, secret: String, label: String = "") {
        val id = keyId.trim()
        val sec = secret.trim()
        val resolvedLabel = label.trim().ifBlank {
            prefs.getString(KEY_LABEL, null).orEmpty()
        }
        prefs.edit()
            .putString(KEY_ID, id)
            .putString(KEY_SECRET, sec)
            .putString(KEY_LABEL, resolvedLabel)
            .putString(LAST_KEY_ID, id)
            .putString(LAST_KEY_SECRET, sec)
            .putString(LAST_LABEL, resolvedLabel)
            .apply()
        // The username passed here is whatever is stored as active, which may belong to the
        // previously active key.
        rememberAccount(
            id,
            sec,
            resolvedLabel,
            prefs.getString(KEY_USERNAME, null).orEmpty()
        )
    }

    /**
     * A blank label is ignored. Both label slots are written even without credentials, but then
     * the account list is left unchanged.
     */
    fun saveLabel(label: String) {
        val text = label.trim()
        if (text.isEmpty()) return
        prefs.edit()
            .putString(KEY_LABEL, text)
            .putString(LAST_LABEL, text)
            .apply()
        val credentials = load() ?: return
        rememberAccount(
            credentials.keyId,
            credentials.secret,
            text,
            prefs.getString(KEY_USERNAME, null).orEmpty()
        )
    }

    /**
     * When no credentials are active, the username is still stored and is picked up by the next
     * save.
     */
    fun saveUsername(username: String) {
        val text = username.trim()
        if (text.isEmpty()) return
        prefs.edit().putString(KEY_USERNAME, text).apply()
        val credentials = load() ?: return
        rememberAccount(credentials.keyId, credentials.secret, loadLabel(), text)
    }

    /**
     * Falls back to the last-device label, for example after clear(), which removes KEY_LABEL but
     * not LAST_LABEL.
     */
    fun loadLabel(): String {
        val active = prefs.getString(KEY_LABEL, null)?.trim().orEmpty()
        if (active.isNotBlank()) return active
        return prefs.getString(LAST_LABEL, null)?.trim().orEmpty()
    }

    fun loadUsername(): String = prefs.getString(KEY_USERNAME, null)?.trim().orEmpty()

    /**
     * clear() does not remove these keys, so this still returns the pair after clear().
     */
    fun loadLastDevice(): LastDevice? {
        val id = prefs.getString(LAST_KEY_ID, null)?.trim().orEmpty()
        val secret = prefs.getString(LAST_KEY_SECRET, null)?.trim().orEmpty()
        if (id.isEmpty() || secret.isEmpty()) return null
        return LastDevice(id, secret, prefs.getString(LAST_LABEL, null)?.trim().orEmpty())
    }

    /**
     * Skips entries that are not objects or that lack a key id or secret. Key ids are compared
     * ignoring case.
     */
    fun listSavedAccounts(): List<SavedAccount> {
        val accounts = mutableListOf<SavedAccount>()
        val arr = readAccountsArray()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val keyId = obj.optString("keyId").trim()
            val secret = obj.optString("secret").trim()
            if (keyId.isEmpty() || secret.isEmpty()) continue
            accounts.add(
                SavedAccount(
                    keyId = keyId,
                    secret = secret,
                    label = obj.optString("label").trim(),
                    username = obj.optString("username").trim()
                )
            )
        }

        // Backfill from the active and last-device slots when they are not in the list yet.
        val active = load()
        if (active != null && accounts.none { it.keyId.equals(active.keyId, ignoreCase = true) }) {
            accounts.add(0, SavedAccount(active.keyId, active.secret, loadLabel(), loadUsername()))
        }
        val last = loadLastDevice()
        if (last != null && accounts.none { it.keyId.equals(last.keyId, ignoreCase = true) }) {
            // The username is empty because the last-device slot stores none.
            accounts.add(SavedAccount(last.keyId, last.secret, last.label, ""))
        }
        // With 12 stored entries and a missing active key, the active key goes first and the last
        // stored entry is dropped.
        return accounts.take(12)
    }

    /**
     * Moves the key to the front and keeps the others in their order. Any other entries with the
     * same key id (ignoring case) are dropped. For example, [A, B, C] after rememberAccount(B)
     * becomes [B, A, C].
     */
    fun rememberAccount(keyId: String, secret: String, label: String, username: String) {
        val id = keyId.trim()
        val sec = secret.trim()
        if (id.isEmpty() || sec.isEmpty()) return
        val existing = readAccountsArray()
        var preservedUsername = username.trim()
        var preservedLabel = label.trim()
        // Fill missing username/label from the first stored entry with the same key id.
        for (i in 0 until existing.length()) {
            val obj = existing.optJSONObject(i) ?: continue
            if (obj.optString("keyId").trim().equals(id, ignoreCase = true)) {
                if (preservedUsername.isEmpty()) {
                    preservedUsername = obj.optString("username").trim()
                }
                if (preservedLabel.isEmpty()) {
                    preservedLabel = obj.optString("label").trim()
                }
                break
            }
        }
        val next = JSONArray()
        next.put(
            JSONObject()
                .put("keyId", id)
                .put("secret", sec)
                .put("label", preservedLabel)
                .put("username", preservedUsername)
        )
        for (i in 0 until existing.length()) {
            val obj = existing.optJSONObject(i) ?: continue
            val otherId = obj.optString("keyId").trim()
            if (otherId.isEmpty() || otherId.equals(id, ignoreCase = true)) continue
            next.put(obj)
            // This is checked after the put, so the array never holds more than 12 entries.
            if (next.length() >= 12) break
        }
        // Every call rewrites the whole array.
        prefs.edit().putString(ACCOUNTS_JSON, next.toString()).apply()
    }

    /** Updates the portal username for the active credentials (keeps keyId/secret). */
    fun rememberPortalUsername(username: String) {
        val name = username.trim()
        if (name.isEmpty()) return
        prefs.edit().putString(KEY_USERNAME, name).apply()
        val credentials = load() ?: return
        rememberAccount(credentials.keyId, credentials.secret, loadLabel(), name)
    }

    /**
     * Makes the first saved account whose username, label or key id matches [match] active.
     * Returns false if none matches.
     */
    fun switchToSavedAccount(match: String): Boolean {
        val needle = match.trim()
        if (needle.isEmpty()) return false
        // For each account in listSavedAccounts order, the username, label and key id are checked,
        // and the first account that matches wins. The backfilled active and last-device entries
        // can match too.
        val account = listSavedAccounts().firstOrNull {
            it.username.equals(needle, ignoreCase = true) ||
                it.label.equals(needle, ignoreCase = true) ||
                it.keyId.equals(needle, ignoreCase = true)
        } ?: return false
        // The stored account list is not reordered here, unlike save.
        prefs.edit()
            .putString(KEY_ID, account.keyId)
            .putString(KEY_SECRET, account.secret)
            .putString(KEY_LABEL, account.label)
            .putString(KEY_USERNAME, account.username)
            .putString(LAST_KEY_ID, account.keyId)
            .putString(LAST_KEY_SECRET, account.secret)
            .putString(LAST_LABEL, account.label)
            .apply()
        return true
    }

    /**
     * Only the active slot is removed. The last-device slot, the account list and sign-in data
     * remain, so hasCredentials becomes false while listSavedAccounts still returns the last
     * device.
     */
    fun clear() {
        prefs.edit()
            .remove(KEY_ID)
            .remove(KEY_SECRET)
            .remove(KEY_LABEL)
            .remove(KEY_USERNAME)
            .apply()
    }

    // ---- Saved sign-in credentials ----

    /**
     * Stores the portal username and, if not empty, the password in the encrypted prefs.
     */
    fun saveSignIn(username: String, password: String) {
        val user = username.trim()
        if (user.isEmpty()) return
        // The inner apply block is Kotlin's scope function on the editor, and the final apply()
        // persists the edit. An empty password leaves any stored one in place.
        prefs.edit()
            .putString(LAST_SIGNIN_USER, user)
            .apply {
                if (password.isNotEmpty()) {
                    // The password is keyed by the username lowercased with Locale.ROOT, so "Ana"
                    // and "ana" share one entry.
                    putString(PW_PREFIX + user.lowercase(Locale.ROOT), password)
                }
            }
            .apply()
    }

    fun lastSignInUsername(): String = prefs.getString(LAST_SIGNIN_USER, null)?.trim().orEmpty()

    /**
     * Uses the same key rule as saveSignIn and returns an empty string when nothing is stored.
     */
    fun savedPassword(username: String): String =
        prefs.getString(PW_PREFIX + username.trim().lowercase(Locale.ROOT), null).orEmpty()

    fun forgetPassword(username: String) {
        prefs.edit().remove(PW_PREFIX + username.trim().lowercase(Locale.ROOT)).apply()
    }

    /** Removes saved organization keys for [username] except [keepKeyId]. */
    fun forgetOtherKeysFor(username: String, keepKeyId: String) {
        // Drops entries whose username matches ignoring case and whose key differs from keepKeyId.
        // Other users' entries keep their order. Both slots are untouched, so listSavedAccounts
        // may still backfill a removed key.
        val user = username.trim()
        if (user.isEmpty()) return
        val existing = readAccountsArray()
        val next = JSONArray()
        for (i in 0 until existing.length()) {
            val obj = existing.optJSONObject(i) ?: continue
            val objUser = obj.optString("username").trim()
            val objKey = obj.optString("keyId").trim()
            val sameUser = objUser.equals(user, ignoreCase = true)
            val keep = objKey.equals(keepKeyId.trim(), ignoreCase = true)
            if (sameUser && !keep) continue
            next.put(obj)
        }
        prefs.edit().putString(ACCOUNTS_JSON, next.toString()).apply()
    }

    /**
     * Missing, blank or unparsable JSON is read as an empty list, and the next rememberAccount
     * overwrites it.
     */
    private fun readAccountsArray(): JSONArray {
        val raw = prefs.getString(ACCOUNTS_JSON, null).orEmpty()
        if (raw.isBlank()) return JSONArray()
        return try {
            JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    companion object {
        private const val KEY_ID = "key_id"
        private const val KEY_SECRET = "key_secret"
        private const val KEY_LABEL = "key_label"
        private const val KEY_USERNAME = "key_username"
        private const val LAST_KEY_ID = "last_key_id"
        private const val LAST_KEY_SECRET = "last_key_secret"
        private const val LAST_LABEL = "last_label"
        private const val LAST_SIGNIN_USER = "last_signin_username"
        private const val PW_PREFIX = "signin_pw_"
        /**
         * These are the stored preference names, so renaming any of them loses values already
         * saved under it.
         */
        private const val ACCOUNTS_JSON = "accounts_json_v1"
    }
}
