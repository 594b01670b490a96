package com.ixdavan.airlertliveboard.data

import android.content.Context
import android.util.Log
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import com.ixdavan.airlertliveboard.AirlertLiveBoardApp
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Per-account cache: one encrypted JSON file per account, named by a hash of its keyId.
 */
object AccountCache {
  private const val TAG = "AirlertAccountCache"
  private const val DIR = "account_cache"
  private val lock = Any()

  private fun dir(context: Context): File =
    File(context.applicationContext.filesDir, DIR).apply { mkdirs() }

  /** Hashed filename slot for an account, so the keyId never shows in the file name. */
  fun slotName(keyId: String): String {
    // Trimming and lowercasing first makes " ABC" and "abc" share one slot; the name is always 64
    // hex chars plus ".json".
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(keyId.trim().lowercase().toByteArray(Charsets.UTF_8))
    return digest.joinToString("") { "%02x".format(it) } + ".json"
  }

  private fun fileFor(context: Context, keyId: String): File =
    File(dir(context), slotName(keyId))

  private fun masterKey(context: Context): MasterKey =
    MasterKey.Builder(context.applicationContext)
      .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
      .build()

  private fun encrypted(context: Context, f: File): EncryptedFile =
    EncryptedFile.Builder(
      context.applicationContext,
      f,
      masterKey(context),
      EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
    ).build()

  /** Field names used in a slot's JSON. */
  const val F_KEY_ID = "keyId"
  const val F_SAVED_AT = "savedAtMs"
  const val F_USERNAME = "username"
  const val F_ROLE = "role"
  const val F_MESSAGES = "messages"
  const val F_MESSAGES_LABEL = "messagesLabel"
  const val F_OUTBOUND = "outbound"
  const val F_OUTBOUND_SAVED_AT = "outboundSavedAtMs"
  const val F_NEWEST_TS = "newestMessageTs"
  const val F_BRAND = "brandSnapshot"
  const val F_SIMPLE_VIEW = "simpleView"
  const val F_HUBS = "hubs"
  const val F_LABEL = "label"
  const val F_CONTACTS = "contacts"
  const val F_CONTACTS_SAVED_AT = "contactsSavedAtMs"
  const val F_LAST_CONTACT = "lastContactMs"

  /** Read this account's cached data. Empty when nothing cached. */
  fun read(context: Context, keyId: String): JSONObject {
    // A blank keyId never gets a slot; callers get an empty object without touching disk.
    if (keyId.isBlank()) return JSONObject()
    synchronized(lock) {
      val f = fileFor(context, keyId)
      if (!f.exists()) return JSONObject()
      return try {
        val text = encrypted(context, f).openFileInput()
          .use { it.readBytes().toString(Charsets.UTF_8) }
        if (text.isBlank()) JSONObject() else JSONObject(text)
      } catch (e: Exception) {
        // Tampered/ unreadable slot: drop it rather than crash a read path.
        Log.w(TAG, "slot unreadable, dropping it: ${e.javaClass.simpleName}")
        // Deleting the bad slot makes the next write start fresh instead of failing the same way
        // on every read.
        runCatching { f.delete() }
        JSONObject()
      }
    }
  }

  /** Write this account's data via a temp file that is then renamed over the slot. */
  fun write(context: Context, keyId: String, obj: JSONObject) {
    if (keyId.isBlank()) return
    synchronized(lock) {
      val f = fileFor(context, keyId)
      try {
        // EncryptedFile binds the ciphertext to the file name, so the temp keeps the slot's name
        // in a ".tmp" folder (keepOnly clears it).
        val tmp = File(File(f.parentFile, ".tmp").apply { mkdirs() }, f.name)
        // EncryptedFile refuses to open output over an existing file, so a leftover temp from an
        // interrupted write must be removed first.
        runCatching { tmp.delete() }
        encrypted(context, tmp).openFileOutput().use { out ->
          out.write(obj.toString().toByteArray(Charsets.UTF_8))
          out.flush()
        }
        // Replace the slot with the temp file; drop the temp file if the rename fails.
        runCatching { f.delete() }
        if (!tmp.renameTo(f)) {
          runCatching { tmp.delete() }
        }
      } catch (e: Exception) {
        Log.w(TAG, "slot write failed: ${e.javaClass.simpleName}")
      }
    }
  }

  /** Read the slot, stamp its keyId, let [block] change it, and write it back. */
  fun update(context: Context, keyId: String, block: (JSONObject) -> Unit) {
    if (keyId.isBlank()) return
    // Held across read and write, so two updates of one slot cannot both start from the old state.
    synchronized(lock) {
      val obj = read(context, keyId)
      // The keyId is stamped before block runs, so block may overwrite it.
      obj.put(F_KEY_ID, keyId)
      block(obj)
      write(context, keyId, obj)
    }
  }

  /** Drop one account's slot. */
  fun delete(context: Context, keyId: String) {
    if (keyId.isBlank()) return
    synchronized(lock) {
      runCatching { fileFor(context, keyId).delete() }
    }
  }

  /** Drop every slot except the given keyIds', plus any leftover temp files. */
  fun keepOnly(context: Context, keyIds: Collection<String>) {
    // Names are built through slotName so they match however each keyId was cased or padded; an
    // empty collection deletes every slot.
    val keep = keyIds.filter { it.isNotBlank() }.map { slotName(it) }.toSet()
    synchronized(lock) {
      dir(context).listFiles()?.forEach { f ->
        if (f.name.endsWith(".tmp")) runCatching { f.deleteRecursively() }
        else if (f.name !in keep) runCatching { f.delete() }
      }
    }
  }

  /** Best-effort keyId of the stored credentials; empty when none. */
  fun activeKeyId(context: Context): String {
    val app = context.applicationContext as? AirlertLiveBoardApp
    return if (app != null) {
      // Any failure while loading is treated the same as having no stored credentials.
      runCatching { app.keyStore.load()?.keyId }.getOrNull().orEmpty()
    } else {
      runCatching { AppKeyStore(context.applicationContext).load()?.keyId }.getOrNull().orEmpty()
    }
  }
}
