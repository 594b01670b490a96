package com.ixdavan.airlertliveboard.data

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager

/**
 * Live read of the current Wi-Fi SSID.
 *
 * Never throws: when the SSID can't be read it returns `canReadSsid=false` plus a
 * [HomeWifi.whyNot] reason built from location permission, Location services, the
 * background path and battery optimisation.
 *
 * **Two SSID paths.** On API 31+ it registers a NetworkCallback with `FLAG_INCLUDE_LOCATION_INFO`
 * and reads the SSID from the callback's `TransportInfo`. Below 31 it falls back to
 * `WifiManager.getConnectionInfo().getSSID()`.
 *
 * @param ctx used for the Wi-Fi/location services; held as the application context.
 * @param onNetworkChanged fired (possibly from a binder thread) whenever the Wi-Fi network
 *   changes.
 */
class HomeWifiReader(ctx: Context, private val onNetworkChanged: () -> Unit) {
    private val app = ctx.applicationContext
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private var callback: ConnectivityManager.NetworkCallback? = null
    @Volatile private var callbackSsid: String = ""
    @Volatile private var callbackOnWifi: Boolean = false

    /** Live picture from the most recent [read]. `canReadSsid == false` ⇒ show [whyNot]. */
    data class Snapshot(
        val onWifi: Boolean,
        val ssid: String,
        val canReadSsid: Boolean,
        val whyNot: String,
    )

    /**
     * Register the Wi-Fi NetworkCallback (the live SSID source on 31+, and a
     * network-change signal on every API). Idempotent. API 31+ uses
     * `FLAG_INCLUDE_LOCATION_INFO` so the callback carries the SSID.
     */
    fun start() {
        if (callback != null || cm == null) return
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .build()
        val cb: ConnectivityManager.NetworkCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            object : ConnectivityManager.NetworkCallback(
                ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO,
            ) {
                override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) {
                    val info = caps.transportInfo as? WifiInfo
                    callbackSsid = HomeWifi.normaliseSsid(info?.ssid)
                    callbackOnWifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    onNetworkChanged()
                }
                override fun onLost(net: Network) {
                    callbackSsid = ""
                    callbackOnWifi = false
                    onNetworkChanged()
                }
            }
        } else {
            // Below 31 the callback only signals Wi-Fi up/down; the SSID comes from WifiManager.
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(net: Network) { callbackOnWifi = true; onNetworkChanged() }
                override fun onLost(net: Network) { callbackOnWifi = false; onNetworkChanged() }
            }
        }
        try {
            cm.registerNetworkCallback(req, cb)
            callback = cb
        } catch (_: Exception) {
            // Best-effort: the callback simply stays unregistered.
        }
    }

    /** Unregister the callback and clear the cached network state. */
    fun stop() {
        val cb = callback ?: return
        callback = null
        try {
            cm?.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
            // already gone
        }
        callbackSsid = ""
        callbackOnWifi = false
    }

    /** Build a fresh [Snapshot] from the live SSID read and the reasons it may be unreadable. */
    fun read(): Snapshot {
        val onWifi = onWifiNow()

        // The live SSID read (31+ via callback; below 31 via the legacy getter).
        var raw: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            raw = callbackSsid
        } else {
            try {
                val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                raw = wifi?.connectionInfo?.ssid
            } catch (_: Exception) {
                raw = null
            }
        }

        // The device's prerequisites feed whyNot (never throws).
        val why = HomeWifi.whyNot(
            hasLocationPermission = hasLocationPermission(app),
            locationServicesOn = locationServicesOn(app),
            backgroundAllowed = backgroundReadAllowed(app),
            batteryRestricted = batteryRestricted(app),
            onWifi = onWifi,
            rawSsid = raw,
        )

        val cleaned = if (onWifi) HomeWifi.normaliseSsid(raw) else ""
        return Snapshot(
            onWifi = onWifi,
            ssid = cleaned,
            canReadSsid = cleaned.isNotEmpty(),
            whyNot = why,
        )
    }

    /** Is the device currently on Wi-Fi? Trusts the 31+ callback first, then the active network. */
    private fun onWifiNow(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && callbackOnWifi) return true
        return try {
            val active = cm?.activeNetwork ?: return false
            val caps = cm?.getNetworkCapabilities(active) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        /** ACCESS_FINE_LOCATION granted? */
        fun hasLocationPermission(ctx: Context): Boolean =
            DevicePermissions.granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

        /** Are Location SERVICES on (the system master switch)? */
        fun locationServicesOn(ctx: Context): Boolean {
            val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
                else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (_: Exception) {
                false
            }
        }

        /**
         * Is the "background path" available? True while the foreground-service flag is up,
         * or on API < 29.
         */
        fun backgroundReadAllowed(@Suppress("UNUSED_PARAMETER") ctx: Context): Boolean =
            HomeWifiPrefs.foregroundServiceUp || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

        /**
         * Is battery optimisation restricting background execution (i.e. the app is NOT
         * ignoring battery optimisations)? Any failure reads as not restricted.
         */
        fun batteryRestricted(ctx: Context): Boolean {
            return try {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    ?: return false
                !pm.isIgnoringBatteryOptimizations(ctx.packageName)
            } catch (_: Exception) {
                false
            }
        }
    }
}
