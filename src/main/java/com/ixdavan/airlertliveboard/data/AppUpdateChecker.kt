/*
 * Checks a hosted plain-text version manifest and, when asked, shows a dialog that sends the user
 * to the Play listing or to an APK download page. fetchRemote downloads the manifest off the main
 * thread and passes the text to parseVersion. shouldCheckNow reads two timestamps from one
 * SharedPreferences file: markChecked writes the last-check time and snooze writes the snooze
 * deadline. isPlayInstalled picks between the Play and browser paths for both the dialog wording
 * and openUpdateDestination.
 */
package com.ixdavan.airlertliveboard.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Manual + periodic update ping against the hosted version manifest.
 *
 * When the site offers a higher `versionCode`:
 *   - **Play install** (`installingPackageName` = com.android.vending | com.google.android.feedback)
 *     → open the market listing (falls back to https Play).
 *   - **Otherwise** → open `get_airlert_live_apk.php` in a browser to download the APK.
 *
 * Automatic checks run at most once per [MIN_INTERVAL_MS], and never while a user snooze
 * ("Later") is active unless `force` is true.
 */
object AppUpdateChecker {

    private const val TAG = "AirlertUpdate"
    /**
     * Preferences file name shared by shouldCheckNow, markChecked and snooze; renaming it loses
     * stored check and snooze times.
     */
    private const val PREFS = "airlert_update_check"
    private const val KEY_LAST_CHECK_MS = "last_check_ms"
    private const val KEY_SNOOZE_UNTIL = "snooze_until_ms"

    /** 6h. */
    private const val MIN_INTERVAL_MS = 6 * 60 * 60 * 1000L

    /**
     * versionCode is what the manifest is judged by; versionName is only shown to the user.
     */
    data class RemoteVersion(val versionName: String, val versionCode: Int)

    /** Fetch the hosted version manifest (key=value lines, not JSON). */
    suspend fun fetchRemote(): RemoteVersion? = withContext(Dispatchers.IO) {
        val base = "https://live.board.example/php"
        val url = "$base/downloads/AIRlert-LIVE-VERSION.txt"
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                instanceFollowRedirects = true
                requestMethod = "GET"
                setRequestProperty("Accept", "text/plain,*/*")
                setRequestProperty("User-Agent", "AIRlertLIVE/1.4.48 AirlertAndroidShell/1")
            }
            // A non-2xx status returns null; the finally block still runs on that early return, so
            // the connection is always disconnected.
            val code = conn.responseCode
            if (code !in 200..299) return@withContext null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            parseVersion(body)
        } catch (e: Exception) {
            Log.w(TAG, "fetch failed: ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Later matching lines overwrite earlier ones. Example: "versionCode=64\nversionName= 1.4.49 "
     * gives RemoteVersion("1.4.49", 64), while "versionCode=abc" leaves the code at 0.
     */
    fun parseVersion(body: String): RemoteVersion? {
        var versionName = ""
        var versionCode = 0
        for (raw in body.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("versionName=") -> versionName = line.substringAfter('=').trim()
                line.startsWith("versionCode=") -> versionCode = line.substringAfter('=').trim().toIntOrNull() ?: 0
            }
        }
        // A missing, zero, negative or unparseable code means no usable manifest; a blank name
        // falls back to the code, for example "64".
        if (versionCode <= 0) return null
        return RemoteVersion(versionName.ifBlank { versionCode.toString() }, versionCode)
    }

    fun shouldCheckNow(activity: Activity, force: Boolean): Boolean {
        if (force) return true
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val snoozeUntil = prefs.getLong(KEY_SNOOZE_UNTIL, 0L)
        // The default of 0 means no snooze has been stored, so this test passes.
        if (now < snoozeUntil) return false
        // With no stored check the gap is the full epoch time, so the first check runs. If the
        // last check was 5h ago, the gap is below 6h and the result is false. If the clock is
        // earlier than the stored time, the gap is negative and the result is also false.
        val last = prefs.getLong(KEY_LAST_CHECK_MS, 0L)
        return now - last >= MIN_INTERVAL_MS
    }

    fun markChecked(activity: Activity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(KEY_LAST_CHECK_MS, System.currentTimeMillis()).apply()
    }

    /**
     * The Long literal keeps the multiplication in Long; 24 hours gives 86,400,000 ms.
     */
    fun snooze(activity: Activity, hours: Int = 24) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_SNOOZE_UNTIL, System.currentTimeMillis() + hours * 3_600_000L)
            .apply()
    }

    fun apkPageUrl(): String {
        val base = "https://live.board.example/php"
        return "$base/get_airlert_live_apk.php"
    }

    /** Play listing for this app (Play / Feedback installs). */
    fun playStoreUrl(packageName: String = "com.ixdavan.airlertliveboard"): String =
        "https://play.google.com/store/apps/details?id=$packageName"

    /**
     * Installer package that reported this build. Empty if unknown or PackageManager failed.
     */
    fun installerPackage(context: Context): String {
        return try {
            val pm = context.packageManager
            // API 30+ uses getInstallSourceInfo; older releases use the deprecated installer
            // query. Any failure yields "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(context.packageName).installingPackageName ?: ""
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(context.packageName) ?: ""
            }
        } catch (_: Exception) {
            ""
        }
    }

    fun isPlayInstalled(context: Context): Boolean {
        // The installer name is compared in lowercase against the two package names treated as
        // Play installs.
        val inst = installerPackage(context).lowercase()
        return inst == "com.android.vending" || inst == "com.google.android.feedback"
    }

    /** Play Store intent with a web https fallback; APK page when not Play-installed. */
    fun openUpdateDestination(context: Context) {
        // Returns without starting anything when the activity is finishing.
        if (context is Activity && context.isFinishing) return
        try {
            if (isPlayInstalled(context)) {
                val market = Uri.parse("market://details?id=com.ixdavan.airlertliveboard")
                // The market: scheme can have no handler, and the exception it throws triggers the
                // https Play listing instead.
                try {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, market)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (_: Exception) {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl()))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            } else {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(apkPageUrl()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        } catch (_: Exception) {
            // Nothing could open the destination; ignore.
        }
    }

    fun showUpdateDialog(activity: Activity, remote: RemoteVersion) {
        if (activity.isFinishing) return
        val playInstalled = isPlayInstalled(activity)
        val message = buildString {
            append("A newer app is available:\n\n")
            // The installed version text is fixed in the string and is not read from the package.
            append("Installed: 1.4.48 (vc63)\n")
            append("Available: ${remote.versionName} (${remote.versionCode})\n\n")
            if (playInstalled) {
                append("Open the Play Store listing to update.")
            } else {
                append("Open the download page in your browser to save the APK in Downloads, then install it.")
            }
        }
        // Only "Later" calls snooze. Both "Open" and the neutral button leave the snooze time
        // unchanged.
        AlertDialog.Builder(activity)
            .setTitle("AIRlert LIVE update available")
            .setMessage(message)
            .setPositiveButton(if (playInstalled) "Open Play Store" else "Open download") { _, _ ->
                openUpdateDestination(activity)
            }
            .setNegativeButton("Later") { _, _ -> snooze(activity, 24) }
            .setNeutralButton("Installed version") { d, _ -> d.dismiss() }
            .show()
    }
}
