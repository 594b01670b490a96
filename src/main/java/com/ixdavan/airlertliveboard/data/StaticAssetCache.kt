/*
 * Keeps a disk cache of static web assets for a WebView. intercept checks each request against
 * method, scheme, host and extension rules, serves a stored body when both its body and meta files
 * exist, and otherwise fetches the URL over HttpURLConnection and stores the result. Each URL maps
 * to a SHA-1-named .bin body and a .meta text file under filesDir/static_cache. Hits on
 * unversioned URLs are served at once and re-fetched on one background thread, with duplicates
 * suppressed by the refreshing set. Each store queues at most one pending prune, which evicts the
 * least recently touched bodies until the total fits under CAP_BYTES.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class StaticAssetCache(context: Context) {

    private val dir = File(context.filesDir, "static_cache").apply { mkdirs() }
    /**
     * Refreshes and prunes run one at a time on this thread. It is a daemon thread, so it does not
     * keep the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "airlert-asset-cache").apply { isDaemon = true }
    }
    /**
     * Holds URLs whose refresh is queued or running. URLs are added on the calling thread and
     * removed on the io thread, so every access locks on the set.
     */
    private val refreshing = HashSet<String>()
    private val pruneScheduled = AtomicBoolean(false)
    /**
     * A value of -1 means the size is unknown. store only adds to a known total, and prune
     * replaces it with a measured one.
     */
    @Volatile private var approxBytes: Long = -1L

    private class Entry(val body: File, val meta: File)

    private fun entryFor(url: String): Entry {
        /**
         * The key covers the whole URL including its query, so "app.js?v=1" and "app.js?v=2" get
         * separate entries.
         */
        val key = sha1(url)
        return Entry(File(dir, "$key.bin"), File(dir, "$key.meta"))
    }

    private fun sha1(s: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8))
        // Each of the 20 digest bytes becomes two hex digits, giving a 40-character file name
        // stem.
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun intercept(request: WebResourceRequest?, hosts: Set<String>): WebResourceResponse? {
        val url = request?.url ?: return null
        if (!cacheable(url, request.method, hosts)) return null
        val urlStr = url.toString()
        val ext = extensionOf(url.encodedPath ?: "")
        val entry = entryFor(urlStr)

        val meta = readMeta(entry)
        // A meta file with a missing or empty body counts as a miss, and the refetch overwrites
        // both files.
        if (meta != null && entry.body.exists() && entry.body.length() > 0) {
            touch(entry)
            // Versioned URLs are treated as unchanging, so only unversioned hits are re-fetched.
            if (!isVersioned(urlStr)) {
                refreshInBackground(urlStr, entry, request.requestHeaders)
            }
            return response(entry.body, mimeFor(ext, meta["mime"]), meta["encoding"])
        }

        // Returning null lets the WebView load the resource itself.
        val fetched = fetch(urlStr, request.requestHeaders) ?: return null
        store(entry, urlStr, fetched)
        // If store failed and deleted the body, opening it throws inside response, which then
        // returns null.
        return response(entry.body, mimeFor(ext, fetched.mime), fetched.encoding)
    }

    private class Fetched(val bytes: ByteArray, val mime: String?, val encoding: String?)

    private fun fetch(url: String, headers: Map<String, String>?): Fetched? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8_000
                readTimeout = 15_000
                instanceFollowRedirects = true
                useCaches = false
                // Only these four request headers are copied, matched without regard to case.
                headers?.forEach { (k, v) ->
                    when (k.lowercase()) {
                        "accept", "user-agent", "accept-language", "referer" -> setRequestProperty(k, v)
                    }
                }
                // Forward the WebView's cookies for this URL, if any.
                try {
                    CookieManager.getInstance().getCookie(url)?.takeIf { it.isNotBlank() }
                        ?.let { setRequestProperty("Cookie", it) }
                } catch (_: Throwable) {}
            }
            // Redirects are followed first, so this checks the final status. Anything other than
            // 200 is not cached.
            if (conn.responseCode != 200) return null
            // Responses that set cookies are never cached.
            if (conn.headerFields.keys.any { it != null && it.equals("set-cookie", true) }) return null
            val mime = conn.contentType?.substringBefore(';')?.trim()?.lowercase()
            if (mime != null && NEVER_TYPES.any { mime.startsWith(it) }) return null
            // contentLengthLong is -1 when the server gives no length, so this check passes and
            // the size is checked again after reading.
            if (conn.contentLengthLong > MAX_ONE_FILE) return null
            val bytes = conn.inputStream.use { it.readBytes() }
            if (bytes.isEmpty() || bytes.size > MAX_ONE_FILE) return null
            // For example, "text/css; charset=UTF-8" yields "UTF-8", and a type with no charset
            // yields null.
            val encoding = conn.contentType?.substringAfter("charset=", "")
                ?.substringBefore(';')?.trim()?.takeIf { it.isNotBlank() }
            Fetched(bytes, mime, encoding)
        } catch (_: Throwable) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }

    private fun store(e: Entry, url: String, f: Fetched) {
        try {
            // The body is written to a temp file and then renamed. If the rename fails, the body
            // is written directly and the temp file is removed.
            val tmp = File(dir, e.body.name + ".tmp")
            tmp.writeBytes(f.bytes)
            if (!tmp.renameTo(e.body)) {
                e.body.writeBytes(f.bytes)
                tmp.delete()
            }
            // Newlines are replaced so the URL stays on one "key=value" line for readMeta.
            e.meta.writeText(
                "url=${url.replace('\n', ' ')}\n" +
                    "mime=${f.mime ?: ""}\n" +
                    "encoding=${f.encoding ?: ""}\n" +
                    "versioned=${if (isVersioned(url)) "1" else "0"}\n" +
                    "stored=${System.currentTimeMillis()}\n"
            )
            // Overwrites also add their size, so the total can run high until prune recounts it.
            if (approxBytes >= 0) approxBytes += f.bytes.size
            schedulePrune()
        } catch (_: Throwable) {
            // Both files are removed so that a half-written entry is never served.
            try {
                e.body.delete()
                e.meta.delete()
            } catch (_: Throwable) {}
        }
    }

    private fun readMeta(e: Entry): Map<String, String>? {
        if (!e.meta.exists()) return null
        return try {
            e.meta.readLines().mapNotNull { line ->
                val i = line.indexOf('=')
                // The line is split at the first '=', so values may contain '='. Lines with no key
                // before '=' are dropped.
                if (i <= 0) null else line.substring(0, i) to line.substring(i + 1)
            }.toMap()
        } catch (_: Throwable) {
            null
        }
    }

    private fun response(body: File, mime: String?, encoding: String?): WebResourceResponse? {
        return try {
            // When the server gave no charset, utf-8 is used.
            val enc = if (encoding.isNullOrBlank()) "utf-8" else encoding
            WebResourceResponse(mime, enc, FileInputStream(body)).apply {
                // These headers are attached to freshly fetched responses as well as to stored
                // ones.
                responseHeaders = mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "X-Airlert-Asset-Cache" to "hit",
                )
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun touch(e: Entry) {
        // prune uses the body's modification time as its last-use clock.
        try { e.body.setLastModified(System.currentTimeMillis()) } catch (_: Throwable) {}
    }

    private fun refreshInBackground(url: String, e: Entry, headers: Map<String, String>?) {
        synchronized(refreshing) {
            // A repeat hit while a refresh for the same URL is pending does nothing.
            if (!refreshing.add(url)) return
        }
        io.execute {
            try {
                fetch(url, headers)?.let { store(e, url, it) }
            } catch (_: Throwable) {
            } finally {
                // Removing the URL here lets a later hit refresh it again, even after a failure.
                synchronized(refreshing) { refreshing.remove(url) }
            }
        }
    }

    private fun schedulePrune() {
        // Only one prune waits in the queue. The flag is cleared after the run, so stores made
        // during a run can queue another.
        if (!pruneScheduled.compareAndSet(false, true)) return
        io.execute {
            try {
                prune()
            } catch (_: Throwable) {
            } finally {
                pruneScheduled.set(false)
            }
        }
    }

    fun prune() {
        val bins = dir.listFiles { f -> f.name.endsWith(".bin") }?.toMutableList() ?: return
        var total = bins.sumOf { it.length() }
        approxBytes = total
        if (total <= CAP_BYTES) return
        // Bodies are deleted starting with the oldest touch time.
        bins.sortBy { it.lastModified() }
        for (f in bins) {
            if (total <= CAP_BYTES) break
            val len = f.length()
            // The total drops and the meta file is deleted only when the body was actually
            // deleted.
            if (f.delete()) {
                total -= len
                File(dir, f.name.removeSuffix(".bin") + ".meta").delete()
            }
        }
        approxBytes = total
    }

    fun trimMemory() {
        synchronized(refreshing) { refreshing.clear() }
        // The next prune measures the size again.
        approxBytes = -1L
    }

    fun sizeBytes(): Long =
        dir.listFiles { f -> f.name.endsWith(".bin") }?.sumOf { it.length() } ?: 0L

    companion object {
        /**
         * 60 MiB is 62,914,560 bytes.
         */
        const val CAP_BYTES: Long = 60L * 1024 * 1024
        /**
         * Single responses larger than 8 MiB are never stored.
         */
        private const val MAX_ONE_FILE: Long = 8L * 1024 * 1024

        val EXTENSIONS = setOf("js", "css", "png", "jpg", "jpeg", "svg", "webp", "woff", "woff2", "ico")

        /**
         * These are matched as prefixes of the lowercased media type.
         */
        private val NEVER_TYPES = listOf("text/html", "application/json", "text/json", "application/php", "text/php")

        /**
         * For example, "/a/b.min.JS" gives "js", and "/dir.v2/app" gives "" because only the last
         * path segment is examined.
         */
        fun extensionOf(path: String): String {
            val name = path.substringAfterLast('/')
            if (!name.contains('.')) return ""
            return name.substringAfterLast('.').lowercase()
        }

        /**
         * For example, "app.js?v=3" matches, while "app.js?ver=3" and a bare "?v=" do not.
         */
        fun isVersioned(url: String): Boolean = Regex("[?&]v=[^&]+").containsMatchIn(url)

        fun cacheable(url: Uri?, method: String?, hosts: Set<String>): Boolean {
            url ?: return false
            // A null or blank method is treated as GET.
            if (method != null && method.isNotBlank() && !method.equals("GET", ignoreCase = true)) return false
            val scheme = url.scheme?.lowercase() ?: return false
            if (scheme != "https" && scheme != "http") return false
            val host = url.host?.lowercase() ?: return false
            if (host !in hosts) return false
            val path = url.encodedPath ?: return false
            if (extensionOf(path) !in EXTENSIONS) return false
            // Paths like "/api/logo.png" are refused even though their extension is allowed.
            if (path.contains(".php", true) || path.contains("/api/", true)) return false
            return true
        }

        fun mimeFor(ext: String, fromServer: String?): String {
            val server = fromServer?.substringBefore(';')?.trim().orEmpty()
            // A server type without a slash is ignored, and the type then comes from the extension
            // table.
            if (server.isNotBlank() && server.contains('/')) return server
            return when (ext) {
                "js" -> "application/javascript"
                "css" -> "text/css"
                "png" -> "image/png"
                "jpg", "jpeg" -> "image/jpeg"
                "svg" -> "image/svg+xml"
                "webp" -> "image/webp"
                "woff" -> "font/woff"
                "woff2" -> "font/woff2"
                "ico" -> "image/x-icon"
                else -> "application/octet-stream"
            }
        }
    }
}
