/*
 * Answers two reachability questions. hasInternet asks, without sending traffic, whether the
 * active network claims the internet capability. canReachPortal makes a blocking HTTP GET to a
 * fixed health URL, so it must run off the main thread.
 */
package com.ixdavan.airlertliveboard.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.URL

object NetworkReachability {
    private const val PROBE_URL = "https://portal.example/healthz"
    private const val PROBE_TIMEOUT_MS = 3_000

    fun hasInternet(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun canReachPortal(): Boolean {
        return try {
            val conn = URL(PROBE_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = PROBE_TIMEOUT_MS
            conn.readTimeout = PROBE_TIMEOUT_MS
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            conn.useCaches = false
            try {
                // Any reply from 200 to 499 means the server answered. A 5xx reply, a timeout
                // after 3 s or any other exception gives false.
                conn.responseCode in 200..499
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            false
        }
    }
}
