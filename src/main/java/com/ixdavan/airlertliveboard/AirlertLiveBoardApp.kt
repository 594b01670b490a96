package com.ixdavan.airlertliveboard

import android.app.Application
import android.webkit.CookieManager
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.CookieSyncJar
import com.ixdavan.airlertliveboard.data.LiveBoardApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Process-wide singletons. One [CookieSyncJar] handed to the API client;
 * one [LiveBoardApi] bound to the live board endpoint.
 */
class AirlertLiveBoardApp : Application() {

    lateinit var cookieJar: CookieSyncJar
        private set
    lateinit var api: LiveBoardApi
        private set
    lateinit var keyStore: AppKeyStore
        private set

    override fun onCreate() {
        // Apply the stored theme BEFORE anything creates UI.
        com.ixdavan.airlertliveboard.data.ThemePrefs.applyStored(this)
        super.onCreate()
        installCrashRecorder()
        com.ixdavan.airlertliveboard.data.ExitReasonReporter.reportNew(this)
        CookieManager.getInstance().setAcceptCookie(true)

        keyStore = AppKeyStore(this)
        cookieJar = CookieSyncJar()
        // Initialise a full live_board URL immediately; switchHost can
        // rebase it later.
        api = LiveBoardApi("https://live.portal-host.example/php/api/v1/live_board", cookieJar)
        // Reports still pending from earlier runs go out now, not only after a network drop.
        com.ixdavan.airlertliveboard.data.CrashReporter.uploadSoon(this)

        // Re-arm background alerting for an already-enrolled audience member.
        if (keyStore.hasCredentials()) {
            AlertNotifier.ensureChannels(this)
            AlertPollWorker.schedule(this)
            AlertWatchService.start(this)
        }

        // Try to push any contact messages queued offline, off the main
        // thread.
        Thread {
            try { if (com.ixdavan.airlertliveboard.data
                    .NetworkReachability.hasInternet(this)) {
                com.ixdavan.airlertliveboard.data.ContactQueue.flush(this)
                com.ixdavan.airlertliveboard.data.SupplierDirectory
                    .refreshQuietly(this)
            } } catch (_: Exception) { /* best-effort */ }
        }.start()
    }

    /** Portal base URL in use; changed by [switchHost]. */
    @Volatile
    var currentPortalBase: String = "https://live.portal-host.example/php"
        private set

    /** Point the whole app at a (beta/test) host: API + WebView. */
    fun switchHost(portalBase: String, apiBase: String) {
        currentPortalBase = portalBase
        api.rebase(apiBase)
    }

    /**
     * Last-resort crash recorder. Wraps the JVM default handler so every
     * uncaught crash's class + the top of its stack is written synchronously
     * to SharedPreferences BEFORE the process dies.
     */
    private fun installCrashRecorder() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                val trace = e.stackTrace.take(8).joinToString("\n") { it.toString() }
                val msg = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)
                    .format(Date()) + " CRASH in ${t.name}: ${e.javaClass.simpleName}" +
                    ": ${e.message}\n$trace"
                getSharedPreferences("airlert_shell_recovery", MODE_PRIVATE).edit()
                    .putString("last_crash", msg).commit()   // commit = sync, we're dying
            } catch (_: Exception) { /* never mask the original crash */ }
            prev?.uncaughtException(t, e) // still hand the crash to the previous handler
        }
    }
}
