/*
 * Runs as a periodic background job that keeps the alert watcher service alive, polls the active
 * login and posts fresh alerts, then refreshes cached data for the other saved logins. doWork
 * fixes the order: service start, then the active poll through pollActive, then a best-effort
 * prefetch whose errors never change the result. Caches and the alert watermark live in the shared
 * stores and in AlertNotifier, so the worker keeps no fields between runs. schedule enqueues the
 * job under one unique name.
 */
package com.ixdavan.airlertliveboard.bg

import android.content.Context
import android.os.Build
import android.os.PowerManager

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.ixdavan.airlertliveboard.AirlertLiveBoardApp
import com.ixdavan.airlertliveboard.data.AccountCache
import com.ixdavan.airlertliveboard.data.AccountProfileStore
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.DeviceTelemetry
import com.ixdavan.airlertliveboard.data.MessageFeedCache

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Periodic WorkManager job. It:
 *   - makes sure [AlertWatchService] is running;
 *   - polls the active login and posts any new alerts;
 *   - refreshes the caches of the other saved logins.
 */
class AlertPollWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as AirlertLiveBoardApp
        // Without stored credentials the job ends as a success, so WorkManager does not retry it
        // and it runs again at the next period.
        val creds = app.keyStore.load() ?: return Result.success()

        // Keep (or re-raise) the watcher service alive.
        AlertWatchService.start(applicationContext)

        // Any exception from the poll, including a failed heartbeat after alerts were posted, is
        // reported and becomes a retry. The watermark has already moved, so the retry does not
        // repeat those notifications.
        val activeOutcome = try {
            pollActive(app, creds)
            Result.success()
        } catch (e: Exception) {
            reportFailure(app, creds, e)
            Result.retry()
        }

        // Runs even when the active poll failed, and its errors are discarded so they cannot turn
        // a success into a retry.
        runCatching { prefetchOtherLogins(app, creds) }
        return activeOutcome
    }

    /** Heartbeat + paged message watermark for the login whose key is in KeyStore. */
    private fun pollActive(app: AirlertLiveBoardApp, creds: AppKeyStore.Credentials) {
        val since = MessageFeedCache.fromTsSeconds(applicationContext, creds.keyId)
        // Fetches the first page of up to 80 messages newer than the cached timestamp. An empty
        // page only records contact time instead of saving an empty list.
        val page = app.api.messages(creds, 0, 80, since)
        if (page.messages.isEmpty()) {
            MessageFeedCache.noteContact(applicationContext, creds.keyId)
        } else {
            MessageFeedCache.saveFor(
                applicationContext,
                creds.keyId,
                page.messages,
                "Watchdog · kept for offline"
            )
        }
        // Claiming runs on every poll, even while a board is visible, so the watermark keeps pace
        // and notifyClaimed alone decides whether to post.
        val fresh = AlertNotifier.claimNewAlerts(applicationContext, page.messages)
        AlertNotifier.notifyClaimed(applicationContext, fresh)

        // Heartbeat so the server sees the background poll working.
        app.api.heartbeat(creds, DeviceTelemetry.heartbeatBody(applicationContext) {
            it.put("bg_ok", true)
            it.put("poll_ok", true)
            it.put("watchdog", true)
        })
    }

    /**
     * Refreshes cached data for the other saved logins, at most once per
     * [OTHER_LOGIN_EVERY_MS] each. Skipped on battery saver.
     */
    private fun prefetchOtherLogins(
        app: AirlertLiveBoardApp,
        active: AppKeyStore.Credentials
    ) {
        val others: List<AppKeyStore.SavedAccount> = app.keyStore.listSavedAccounts()
        // Prunes cached data for logins that are no longer saved. This runs before the
        // battery-saver check, so cleanup still happens when refreshing is skipped.
        AccountCache.keepOnly(
            applicationContext,
            others.map { it.keyId } + active.keyId
        )
        if (powerSaving()) return
        val now = System.currentTimeMillis()
        for (acc in others) {
            // The match ignores letter case, so the active login is skipped even if its saved key
            // id differs only in case.
            if (acc.keyId.equals(active.keyId, ignoreCase = true)) continue
            val lastMs = AccountCache.read(applicationContext, acc.keyId).optLong("lastContactMs", 0L)
            // A zero or missing lastContactMs always refreshes. Otherwise, with the one-hour
            // window, a login last contacted 30 minutes ago is skipped and one contacted 61
            // minutes ago is refreshed.
            if (lastMs > 0L && (now - lastMs) < OTHER_LOGIN_EVERY_MS) continue
            // Each login is guarded separately, so one failing account does not stop the rest.
            runCatching {
                val creds = AppKeyStore.Credentials(acc.keyId, acc.secret)
                refreshOne(app, creds, acc)
            }
        }
    }

    private fun refreshOne(
        app: AirlertLiveBoardApp,
        creds: AppKeyStore.Credentials,
        acc: AppKeyStore.SavedAccount
    ) {
        val since = MessageFeedCache.fromTsSeconds(applicationContext, creds.keyId)
        // A failure here propagates and skips the profile, hub and contact updates for this login.
        val page = app.api.messages(creds, 0, 80, since)
        if (page.messages.isEmpty()) {
            MessageFeedCache.noteContact(applicationContext, creds.keyId)
        } else {
            MessageFeedCache.saveFor(applicationContext, creds.keyId, page.messages, "Kept for offline")
        }
        AccountProfileStore.save(
            applicationContext, acc.username, "", acc.label, creds.keyId
        )
        // Hubs and contacts are saved inside separate guards, so a failed hub fetch still lets
        // contacts update.
        runCatching {
            AccountProfileStore.saveHubs(
                applicationContext,
                creds.keyId,
                app.api.hubsForOffline(creds)
            )
        }
        runCatching {
            AccountProfileStore.saveContacts(
                applicationContext,
                creds.keyId,
                app.api.contactsForOffline(creds)
            )
        }
    }

    private fun powerSaving(): Boolean = try {
        val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Treated as not saving when the service is missing or throws, so the prefetch still runs.
        pm?.isPowerSaveMode == true
    } catch (_: Exception) { false }

    private fun reportFailure(
        app: AirlertLiveBoardApp,
        creds: AppKeyStore.Credentials,
        e: Exception
    ) {
        // Best-effort diagnostics.
        try {
            app.api.postEvent(
                creds,
                JSONObject()
                    .put("event_type", "bg_fail")
                    .put("severity", "warning")
                    .put("message", e.message ?: "background poll failed")
                    .put("apk_version", "1.5.4")
                    .put("android_release", Build.VERSION.RELEASE ?: "")
                    .put("device_model", Build.MODEL ?: "")
            )
        } catch (_: Exception) {
        }
    }

    companion object {
        /** Other-login cache skip window (1 h). */
        const val OTHER_LOGIN_EVERY_MS = 3600000L

        private const val UNIQUE = "airlert_live_alert_poll"

        /** Runs every 15 minutes (the WorkManager minimum) while a network is connected. */
        fun schedule(context: Context) {
            // 15 minutes is the shortest period WorkManager accepts, and the network constraint
            // holds each run until a connection exists.
            val request = PeriodicWorkRequest.Builder(AlertPollWorker::class.java, 15L, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // The unique name keeps a single schedule, and UPDATE applies the new request to the
            // existing schedule instead of adding a second job.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE,
                ExistingPeriodicWorkPolicy.UPDATE,
                request
            )
        }
    }
}
