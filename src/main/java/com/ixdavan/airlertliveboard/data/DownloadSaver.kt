/*
 * Writes text or base64-decoded bytes to the public Downloads folder, or opens a URL in the
 * browser. saveText and saveBase64 sanitize the name with safeName and pick a MIME type from the
 * extension when none is given. They then pass the bytes to saveBytes, which uses MediaStore on
 * Android 10 and later, and a direct file plus a media scan before that. The save and open paths
 * return false on failure instead of throwing, while the toast helpers only show messages.
 */
package com.ixdavan.airlertliveboard.data

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast

import java.io.File
import java.io.FileOutputStream
import java.nio.charset.Charset

/**
 * Saves page exports into the public Downloads folder, or hands a URL to the
 * browser.
 */
object DownloadSaver {

    /**
     * Sanitize a filename from the page: anything outside [A-Za-z0-9._-]
     * (path separators, control chars, ...) becomes '_', capped at 120 chars.
     */
    fun safeName(raw: String?, fallback: String): String {
        val src = (raw ?: fallback).trim().ifBlank { fallback }
        // Example: "../a b.pdf" becomes ".._a_b.pdf"; dots survive, so a name may still contain
        // "..", but no slash remains.
        return src.replace(Regex("[^A-Za-z0-9._-]"), "_").take(120)
    }

    /** Write UTF-8 text bytes to Downloads. */
    fun saveText(context: Context, filename: String?, text: String?, mime: String?): Boolean {
        val name = safeName(filename, "airlert-export.txt")
        val bytes = (text ?: "").toByteArray(Charset.forName("UTF-8"))
        return saveBytes(context, name, bytes, mime ?: guessMime(name))
    }

    /** Write base64-decoded bytes to Downloads (PDFs / binary). */
    fun saveBase64(context: Context, filename: String?, b64: String?, mime: String?): Boolean {
        val name = safeName(filename, "airlert-export.bin")
        return try {
            // Malformed base64 throws IllegalArgumentException, which is caught below as false; a
            // null b64 decodes to an empty array and saves an empty file.
            val bytes = Base64.decode(b64 ?: "", Base64.DEFAULT)
            saveBytes(context, name, bytes, mime ?: guessMime(name))
        } catch (e: Exception) {
            false
        }
    }

    /** Hand the URL to the browser with an ACTION_VIEW intent. */
    fun openInBrowser(context: Context, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            // NEW_TASK lets this start from a non-Activity context, such as the application
            // context.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun toastSaved(context: Context, filename: String) {
        Toast.makeText(context, "Saved to Downloads: $filename", Toast.LENGTH_LONG).show()
    }

    fun toastOpenedBrowser(context: Context) {
        Toast.makeText(context, "Opening browser to download…", Toast.LENGTH_SHORT).show()
    }

    private fun guessMime(name: String): String {
        // Matching is case-insensitive on the sanitized name, so "REPORT.PDF" maps to
        // application/pdf; unknown extensions fall back to octet-stream.
        val n = name.lowercase()
        return when {
            n.endsWith(".pdf") -> "application/pdf"
            n.endsWith(".csv") -> "text/csv"
            n.endsWith(".txt") -> "text/plain"
            n.endsWith(".json") -> "application/json"
            n.endsWith(".html") || n.endsWith(".htm") -> "text/html"
            n.endsWith(".apk") -> "application/vnd.android.package-archive"
            else -> "application/octet-stream"
        }
    }

    private fun saveBytes(context: Context, name: String, bytes: ByteArray, mime: String): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    // IS_PENDING 1 hides the entry from other apps while the bytes are written; it
                    // is set back to 0 after writing.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                val resolver = context.contentResolver
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                resolver.openOutputStream(uri)?.use { os ->
                    os.write(bytes)
                } ?: return false
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
                true
            } else {
                @Suppress("DEPRECATION")
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                // The mkdirs result is ignored; a folder that still doesn't exist surfaces as an
                // exception from FileOutputStream, which is caught as false.
                if (!dir.exists()) dir.mkdirs()
                val file = File(dir, name)
                // An existing file with the same name is truncated and overwritten.
                FileOutputStream(file).use { it.write(bytes) }
                MediaScannerConnection.scanFile(
                    context, arrayOf(file.absolutePath), arrayOf(mime), null
                )
                true
            }
        } catch (e: Exception) {
            false
        }
    }
}
