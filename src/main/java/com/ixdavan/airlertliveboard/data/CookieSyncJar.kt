/*
 * Serves as the OkHttp cookie jar. Cookies from each response are kept in memory per host, keyed
 * by name, and copied into the WebView cookie manager so pages loaded there share the session.
 * Requests get back only the cookies stored for their exact host.
 */
package com.ixdavan.airlertliveboard.data

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Stores session cookies per host and mirrors them into the WebView CookieManager. */
class CookieSyncJar : CookieJar {
    private val store = java.util.concurrent.ConcurrentHashMap<String, ConcurrentCookieMap>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        val bucket = store.getOrPut(host) { ConcurrentCookieMap() }
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        for (cookie in cookies) {
            // A cookie with the same name replaces the earlier one for that host, whatever its
            // path.
            bucket.put(cookie.name, cookie)
            val webCookie = buildString {
                append(cookie.name)
                append("=")
                append(cookie.value)
                append("; Path=")
                append(if (cookie.path.isNotBlank()) cookie.path else "/")
                if (cookie.secure) append("; Secure")
            }
            // The same cookie string is set for three URLs on the host: the root, /php/ and
            // /php/iot_live/.
            cm.setCookie("${url.scheme}://${url.host}/", webCookie)
            cm.setCookie("${url.scheme}://${url.host}/php/", webCookie)
            cm.setCookie("${url.scheme}://${url.host}/php/iot_live/", webCookie)
        }
        cm.flush()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Expired cookies are filtered out when loading but stay in the store; an unknown host
        // gets an empty list.
        return store[url.host]?.values?.filter { it.expiresAt >= now || it.expiresAt == 0L }
            ?: emptyList()
    }

    fun clear() {
        store.clear()
        val cm = CookieManager.getInstance()
        cm.removeAllCookies(null)
        cm.flush()
    }

    /**
     * Wraps a plain map with locked access, and values returns a copied list so callers iterate
     * outside the lock.
     */
    private class ConcurrentCookieMap {
        private val map = mutableMapOf<String, Cookie>()

        fun put(name: String, cookie: Cookie) {
            synchronized(map) { map[name] = cookie }
        }

        val values: Collection<Cookie>
            get() = synchronized(map) { map.values.toList() }
    }
}
