/*
 * Runs the live board as a web page inside a WebView and keeps it running through sign-in, host
 * failures, lost signal and renderer deaths. onCreate checks the stored credentials, the terms
 * waiver and connectivity, then builds the layout, the JavaScript bridge and the WebView clients.
 * finishCreate starts the background services and calls connectAndLoad, whose session bridge
 * result (plus an optional group pick) leads to continueLoadBoardAfterBridge loading the board and
 * arming the boot watchdog. The WebViewClient sets the shared pageReady and rendererGone flags,
 * which steer the heartbeat, JS ping, keep-alive loop and Back handling. Recovery escalates from
 * one debounced reconnectJob to an in-place WebView rebuild to a full process restart, and when
 * offline a native panel built from cached messages replaces the page.
 */
package com.ixdavan.airlertliveboard

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.PopupMenu
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdavan.airlertliveboard.bg.AlertNotifier
import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.bg.HomeWifiService
import com.ixdavan.airlertliveboard.bridge.AirlertAndroidBridge
import com.ixdavan.airlertliveboard.data.AccountProfileStore
import com.ixdavan.airlertliveboard.data.AppUpdateChecker
import com.ixdavan.airlertliveboard.data.CrashReporter
import com.ixdavan.airlertliveboard.data.DevicePermissions
import com.ixdavan.airlertliveboard.data.DownloadSaver
import com.ixdavan.airlertliveboard.data.HostFailover
import com.ixdavan.airlertliveboard.data.HuaweiRendererGuard
import com.ixdavan.airlertliveboard.data.LastContact
import com.ixdavan.airlertliveboard.data.LiveBoardApi
import com.ixdavan.airlertliveboard.data.LiveMessage
import com.ixdavan.airlertliveboard.data.LoadingStatusController
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.data.NetworkDropTracker
import com.ixdavan.airlertliveboard.data.NetworkReachability
import com.ixdavan.airlertliveboard.data.OfflineSummary
import com.ixdavan.airlertliveboard.data.OutboundLogCache
import com.ixdavan.airlertliveboard.data.StaticAssetCache
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs
import com.ixdavan.airlertliveboard.data.WebViewSidePageGuard
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import com.ixdavan.airlertliveboard.ui.MessageAdapter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.json.JSONTokener

/**
 * All state lives in this activity instance except the renderer restart counters, the last board
 * URL, the last `_cb` value and the shell logs, which are kept in the SHELL_PREFS preferences and
 * so survive the process kill done by restartAfterRendererDeath.
 */
class LiveBoardWebActivity : AppCompatActivity() {

    companion object {
        /**
         * Read by withFocusDataId, which keeps only the digits of the extra and appends them to
         * board URLs when there are between 1 and 20 of them.
         */
        const val EXTRA_FOCUS_DATA_ID = "focus_data_id"
        /**
         * When true, connectAndLoad stays on the board even if the whoami reply reports a hubCount
         * of zero, instead of opening GetStartedActivity.
         */
        const val EXTRA_SKIP_GET_STARTED = "skip_get_started"
        /**
         * Written by rememberBoardUrl after each successful session bridge; lastBoardUrl returns
         * null unless the stored value starts with "http".
         */
        private const val PREF_LAST_BOARD_URL = "last_board_url"
        /**
         * Preferences file shared by the shell: last board URL, last `_cb`, restart count and
         * time, current and previous shell log; copyHealthReport also reads a "last_crash" entry
         * from it.
         */
        private const val SHELL_PREFS = "airlert_shell_recovery"
        /**
         * Stored under cacheDir (see snapshotFile); showSnapshotIfAny decodes it to cover the
         * screen while the board loads or while the renderer is swapped.
         */
        private const val SNAPSHOT_FILE = "board_snapshot.jpg"
        internal const val SNAPSHOT_MAX_BYTES = 2L * 1024 * 1024
        /**
         * Indexed by consecutive401 - 1 in handleAuthRejected: the first 401 retries after 2 s,
         * the second after 6 s, the third after 15 s, and the fourth finds no entry and sends the
         * user to sign-in.
         */
        val AUTH_RETRY_BACKOFF_MS = longArrayOf(2_000L, 6_000L, 15_000L)
        /** Give up on a page load after this long and restart (restartAfterRendererDeath). */
        private const val BOOT_WATCHDOG_MS = 40_000L
        /** Tick interval of the Huawei keep-alive loop. */
        private const val HUAWEI_KEEPALIVE_TICK_MS = 60_000L
        /** The in-place rebuild counter resets once the last rebuild is older than this. */
        private const val IN_PLACE_REBUILD_COOLDOWN_MS = 10L * 60_000L
        /** How long a JS ping may stay unanswered before the renderer counts as frozen. */
        private const val JS_PING_RENDERER_TIMEOUT_MS = 70L * 1000L
        /**
         * restartAfterRendererDeath zeroes the persisted restart count when the previous restart
         * is older than this window; restarts 1 to 4 inside the window go ahead and the fifth
         * gives up with a status message.
         */
        private const val RESTART_WINDOW_MS = 10 * 60 * 1000L

        private const val RESTART_MAX_IN_WINDOW = 4
    }

    internal val app get() = application as AirlertLiveBoardApp

    /**
     * Both lateinit views are set only after onCreate's early exits, so lifecycle methods that can
     * run on those exit paths (onDestroy, onBackPressed) check isInitialized first.
     */
    internal lateinit var binding: ActivityLiveWebBinding
    /**
     * Reassigned by rebuildWebViewInPlace, so code must read this field each time rather than keep
     * its own reference to the old view.
     */
    internal lateinit var web: WebView
    /**
     * Created in onCreate before setupWebView, which dereferences it with `!!` to register it as
     * window.AirlertAndroid; released in onDestroy.
     */
    private var bridge: AirlertAndroidBridge? = null
    /**
     * A page camera request parked while the runtime permission dialog is open;
     * finishPendingWebPermission grants or denies it, and a newer request overwrites it.
     */
    private var pendingWebPermission: PermissionRequest? = null
    /**
     * The page's pending file callback: every path that replaces or clears it first delivers a
     * value (null on cancel or failure), so the page is never left waiting on an old chooser.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private lateinit var loadingStatus: LoadingStatusController

    /**
     * Set from the session bridge result; rebuildWebViewInPlace and returnToLiveBoardFromSidePage
     * fall back to lastBoardUrl when it is still null.
     */
    internal var boardUrl: String? = null

    /** True once the board page has reported that it is ready. */
    internal var pageReady = false

    /**
     * True while the native offline panel covers the WebView; it stops onPause from saving a
     * snapshot, changes how onReceivedError treats a failure and makes Back dismiss the panel.
     */
    internal var offlinePanelVisible = false
    private val offlineAdapter = MessageAdapter()

    /**
     * Taken from the stored profile at create time, then replaced by the whoami reply; it drives
     * withOpenAi, applySimpleViewChrome and the Back key's move-to-background behaviour.
     */
    private var simpleView = false

    /**
     * Set only the first time the board reports ready and reset to 0 by rebuildWebViewInPlace; the
     * HuaweiRendererGuard checks use it to measure how long the board has been up.
     */
    private var boardReadyAtMs = 0L
    /**
     * Watchdog armed whenever a board page load starts. If the page never becomes ready within
     * [BOOT_WATCHDOG_MS] it triggers a restart.
     */
    private var bootWatchdogJob: Job? = null
    /**
     * Counts 401 replies since the last successful bridge or host switch; handleAuthRejected uses
     * it to pick the next backoff step.
     */
    private var consecutive401 = 0
    /**
     * Set by evictThenLoad; while true, about:blank callbacks are ignored, and the next real
     * onPageFinished clears history so Back cannot return to the evicted page.
     */
    private var dropHistoryOnNextFinish = false
    /**
     * Read by healthVerdict together with hbOkCount and lastHbError to grade the server link in
     * the health report.
     */
    internal var hbFailCount = 0
    // Health-report gate: the 4-screenshot burst + page snapshot takes ~5s, so block
    // re-entry.
    private var healthReportRunning = false
    /**
     * Runs only between onResume and onPause; startHeartbeat cancels any earlier loop before
     * starting a new one.
     */
    private var heartbeatJob: Job? = null
    private var huaweiKeepaliveJob: Job? = null
    /**
     * Rebuilds counted inside the current IN_PLACE_REBUILD_COOLDOWN_MS window; a third one
     * escalates to a full restart.
     */
    private var inPlaceRebuilds = 0
    /**
     * Throttle stamp for refreshArcTick; a fetch is attempted at most once every 110 seconds,
     * whether or not it succeeds.
     */
    private var lastArcFetchMs = 0L
    /**
     * Last ARC status reply; showArcDialog reads only this cached copy and never fetches.
     */
    private var lastArcJson: JSONObject? = null
    internal var lastHbOkMs = 0L
    /**
     * Throttle stamp for refreshHomeWifiTick, with the same 110-second rule as the ARC fetch.
     */
    private var lastHomeWifiFetchMs = 0L
    /**
     * Passed to HuaweiRendererGuard.shouldYieldMemory so memory is released on a spacing that the
     * guard decides; rebuilds reset it to 0.
     */
    private var lastHuaweiYieldMs = 0L
    private var lastInPlaceRebuildMs = 0L
    /**
     * Kept so unregisterNetworkWatch can remove exactly the callback that registerNetworkWatch
     * added.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * The loop that refreshes the offline notice bar; it is cancelled when the outage clears.
     */
    private var offlineNoticeJob: Job? = null
    /**
     * Start of the current outage, with 0 meaning no outage; noteOfflineOutage only sets it when
     * it is 0, so repeated calls keep the earliest start time.
     */
    private var offlineSinceMs = 0L
    /** Debounces scheduleReconnect: only the LATEST caller's check runs (no reconnect storms). */
    private var reconnectJob: Job? = null
    /**
     * True once the WebView's renderer process has gone away. A dead renderer can't resume,
     * so the WebView has to be recreated.
     */
    private var rendererGone = false
    /**
     * Turns the status into "Waiting for server" if a session bridge is still running after 8
     * seconds; cancelled once the bridge returns.
     */
    private var waitingStatusJob: Job? = null

    /**
     * Lazy, so the cache is built on first use (the first intercepted request or trim) rather than
     * at activity creation.
     */
    private val assetCache by lazy { StaticAssetCache(applicationContext) }
    /**
     * URL that evictThenLoad loads once about:blank has been queued; while it is non-blank,
     * about:blank page events are ignored.
     */
    private var pendingSidePageUrl: String = ""
    /**
     * The host failover walk over the default portal/API pair; connectAndLoad asks it for the
     * current host and the failure handlers ask it for the next step.
     */
    internal val hostWalk by lazy {
        HostFailover.Walk(
            HostFailover.defaultHosts(
                "https://board.portal.example/php",
                "https://board.portal.example/php/api/v1/live_board",
            )
        )
    }
    /**
     * 1-based attempt number passed to HostFailover.statusFor; it is reset to 1 on a successful
     * bridge.
     */
    private var hostAttempt = 1
    /**
     * Name of the host last used by connectAndLoad; switchToHost logs it as the "from" side of a
     * host switch.
     */
    private var lastHostName = "live"
    /**
     * Offline panel tab: "board" shows the cached message feed and "msg_centre" shows the cached
     * outbound log.
     */
    private var offlineMode = "board"
    /** Once offline this long, the notice bar also shows how long the signal has been missing. */
    private val OFFLINE_NOTICE_AFTER_MS = 30_000L
    // Shell timeline, copied into the health report
    private val shellLog = ArrayDeque<String>()
    /**
     * Shown in healthVerdict when hbFailCount is non-zero.
     */
    internal var lastHbError = ""

    /**
     * Whatever the user chose, the callback rechecks the camera permission through
     * finishPendingWebPermission and then grants or denies the page request that is waiting.
     */
    private val runtimePermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { _ ->
        finishPendingWebPermission()
    }

    /** Hands the picked files (multi-select clip, single URI or parsed result) back to the web page. */
    private val webFileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback
        // Cleared before delivering, so the field never holds a callback that has already been
        // answered.
        filePathCallback = null
        if (callback == null) return@registerForActivityResult
        val data = result.data
        var uris: Array<Uri>? = null
        // A cancelled picker leaves uris null, and the page receives null, which a file input
        // treats as no selection.
        if (result.resultCode == RESULT_OK) {
            val clip = data?.clipData
            // A multi-select result in ClipData takes priority and returns early; otherwise a
            // single data URI is used, and parseResult is the last resort.
            if (clip != null && clip.itemCount > 0) {
                callback.onReceiveValue(Array(clip.itemCount) { i -> clip.getItemAt(i).uri })
                return@registerForActivityResult
            }
            val single = data?.data
            uris = if (single != null) {
                arrayOf(single)
            } else {
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
            }
        }
        callback.onReceiveValue(uris)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without credentials the activity opens sign-in and finishes before binding is inflated;
        // onDestroy still runs on this path, which is why it checks ::web.isInitialized.
        if (!app.keyStore.hasCredentials()) {
            goSetup()
            return
        }
        // The terms waiver still needs the Ready page before any board load.
        if (TermsWaiverPrefs.needsReadyPage(this)) {
            // CLEAR_TASK makes ReadyActivity the only activity left in the task, so Back from it
            // cannot return to this board.
            startActivity(
                Intent(this, ReadyActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
            return
        }
        // Offline with no saved board: open the offline home screen instead.
        if (!NetworkReachability.hasInternet(this)) {
            // With a saved board URL the activity continues while offline, and finishCreate later
            // lets the reconnect loop load the board from the WebView cache.
            val cached = lastBoardUrl()
            if (cached.isNullOrBlank()) {
                startActivity(Intent(this, OfflineHomeActivity::class.java))
                finish()
                return
            }
        }
        binding = ActivityLiveWebBinding.inflate(layoutInflater)
        setContentView(binding.root)
        web = binding.webView
        // Must exist before any setStatus call whose text is one of the connection messages;
        // setStatus falls back to plain text while it is uninitialized.
        loadingStatus = LoadingStatusController(lifecycleScope, binding.statusText, binding.progress)
        // Keeps the display on for as long as this window is in front.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setupOfflinePanel()
        val profile = AccountProfileStore.load(this)
        // Only an explicit true in the saved profile turns Simple View on; a missing profile means
        // the normal board chrome.
        simpleView = profile?.simpleView == true
        applySimpleViewChrome()
        // Show the last captured board snapshot while the page loads.
        showSnapshotIfAny(force = false)
        // The snapshot hint consumes taps without doing anything.
        binding.snapshotHint.setOnClickListener { }
        // The bar itself is shown or hidden by refreshAlertsMayBeMissed; tapping it opens the fix
        // screen.
        binding.alertsMissedBar.setOnClickListener { fixAlertsMayBeMissed() }
        CookieManager.getInstance().setAcceptCookie(true)

        // Built before setupWebView, which registers this object on the page; each lambda routes
        // one page request to a native screen or action of this activity.
        bridge = AirlertAndroidBridge(
            this,
            { startActivity(Intent(this, DiagActivity::class.java)) },
            { signOutToSignIn() },
            { askBestExperiencePermissions() },
            { maybeCheckAppUpdate(force = true) },
            { contextJson -> startActivity(SensorBleSettingsActivity.onlineIntent(this, contextJson)) },
            { contextJson -> startActivity(SensorBleSettingsActivity.onlineIntent(this, contextJson)) },
            { match, swapped -> handleNativeAccountSwitch(match, swapped) },
            { openCaptureSettings() },
            { askCameraPermission() },
            { captureBoardJpegForJs() },
            { goAirlertHome() },
        )

        // setupWebView needs bridge to be non-null, so it must come after the bridge is built;
        // finishCreate then wires the buttons and starts the first load.
        setupWebView(web)
        finishCreate()
    }

    /**
     * True while a session bridge request is running; connectAndLoad skips new calls while it is
     * set, and the account-switch path clears it before calling connectAndLoad again.
     */
    private var bridging = false

    /**
     * Board URL from the last successful bridge, kept so the group-pick result can resume the load
     * once the picker returns.
     */
    private var pendingBridgeBoardUrl: String = ""

    /** Resumes the board load when the picker returns. */
    private val groupPickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The picker's result code and data are ignored; the load always continues.
        continueLoadBoardAfterBridge()
    }

    private fun continueLoadBoardAfterBridge() {
        // Prefers the URL just returned by the bridge, then boardUrl; with neither, it returns
        // without loading anything.
        val url = pendingBridgeBoardUrl.ifBlank { boardUrl ?: "" }
        if (url.isBlank()) return
        // Starts a background fetch of the outbound log so the offline Message Centre tab has data
        // even if the signal later drops.
        warmOutboundCache()
        slog("bridge OK load board")
        setStatus("Loading board")
        // Flushes the bridged session cookies to storage before the board request is made.
        CookieManager.getInstance().flush()

        // A changed `_cb` cache-bust id means a new portal build: drop the stale WebView cache.
        val cb = Regex("[?&]_cb=([^&]+)").find(url)?.groupValues?.get(1).orEmpty()
        val prefs = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE)
        val prevCb = prefs.getString("last_cb", null)
        if (cb.isNotBlank() && cb != prevCb) {
            slog("cache cleared (_cb $prevCb -> $cb)")
            web.clearCache(true)
            prefs.edit().putString("last_cb", cb).apply()
        }
        // The cache mode is chosen right before the load, because connectivity may have changed
        // since the WebView was set up.
        applyOfflineAwareCacheMode()
        web.loadUrl(withOpenAi(withFocusDataId(url)))
        // Every fresh board load rearms the 40-second watchdog; onPageFinished cancels it once the
        // board is ready.
        startBootWatchdog()
    }

    /**
     * JavaScript ping/pong bookkeeping for [pingRenderer]: a ping left unanswered for
     * [JS_PING_RENDERER_TIMEOUT_MS] means the renderer is frozen.
     */
    private var lastJsPongMs = 0L
    /**
     * Time of the last JS ping; 0 means no ping is outstanding, and rebuilds and restarts reset
     * it.
     */
    private var jsPingSentMs = 0L

    /**
     * Read by healthVerdict with hbFailCount; both zero means no heartbeats have been recorded
     * this session.
     */
    internal var hbOkCount = 0
    /**
     * Collects network lost and available events; onStop flushes them to storage.
     */
    private val netDrops = NetworkDropTracker()

    /** In Simple View, appends open=ai to the board URL unless it is already there. */
    internal fun withOpenAi(url: String): String =
        if (simpleView && !url.contains("open=ai")) {
            url + (if (url.contains('?')) "&" else "?") + "open=ai"
        } else url

    /** Appends a timestamped line to the shell log (last 220 lines kept) and persists it. */
    internal fun slog(msg: String) {
        try {
            // A fixed locale keeps the time stamps in the same format whatever the device
            // language.
            val stamp = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date())
            // The deque is only touched under its own lock, here and in copyHealthReport, so
            // adding a line and reading the log for a report never interleave.
            val joined = synchronized(shellLog) {
                shellLog.addLast("$stamp $msg")
                // The 221st line pushes out the oldest one, so the stored log never goes over 220
                // lines.
                while (shellLog.size > 220) {
                    shellLog.removeFirst()
                }
                shellLog.joinToString("\n")
            }
            // The whole joined log is rewritten on every call, and any exception is swallowed, so
            // logging can never throw into the caller.
            getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).edit().putString("shell_log_current", joined).apply()
        } catch (_: Exception) {
        }
    }

    /** Keeps the last 60 lines of the current shell log as the previous session's log. */
    private fun rotateShellLog() {
        // Called once from finishCreate before the session's first slog. Only the last 60 lines
        // move to shell_log_previous, under a heading with the time of rotation. A blank current
        // log leaves the previous one in place, but the current entry is always removed.
        try {
            val prefs = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE)
            val current = prefs.getString("shell_log_current", "") ?: ""
            val editor = prefs.edit()
            if (current.isNotBlank()) {
                editor.putString(
                    "shell_log_previous",
                    "(session ended before " +
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(Date()) + ")\n" +
                        current.lines().takeLast(60).joinToString("\n"),
                )
            }
            editor.remove("shell_log_current").apply()
        } catch (_: Exception) {
        }
    }

    /**
     * Kept in preferences rather than a field, so the count survives the killProcess in
     * restartAfterRendererDeath; every read and write goes to SharedPreferences.
     */
    private var rendererRestarts: Int
        get() = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).getInt("restarts", 0)
        set(v) {
            getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).edit().putInt("restarts", v).apply()
        }

    /**
     * Time of the last full restart, also kept in preferences; compared with RESTART_WINDOW_MS to
     * decide whether the count starts again at zero.
     */
    private var lastRendererRestartMs: Long
        get() = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).getLong("last_restart_ms", 0L)
        set(v) {
            getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).edit().putLong("last_restart_ms", v).apply()
        }

    /** Lower-cased hosts of the current portal, the default portal and the known board URLs. */
    private fun portalHostsForCache(): Set<String> {
        // Called by shouldInterceptRequest for every request, so the set is rebuilt each time. The
        // LinkedHashSet drops duplicate hosts, and blank or unparsable URLs add nothing, so empty
        // boardUrl and lastBoardUrl values are harmless.
        val hosts = LinkedHashSet<String>()
        fun add(url: String) {
            try {
                val host = Uri.parse(url).host?.lowercase(Locale.ROOT)
                if (!host.isNullOrBlank()) {
                    hosts.add(host)
                }
            } catch (_: Exception) {
            }
        }
        add(app.currentPortalBase)
        add("https://board.portal.example/php")
        add(boardUrl ?: "")
        add(lastBoardUrl() ?: "")
        return hosts
    }

    /**
     * Runs for the first WebView and for every replacement made by rebuildWebViewInPlace, so any
     * setting, client or interface the page depends on has to be set here.
     */
    private fun setupWebView(wv: WebView) {
        // Allows cookies from other sites inside this WebView; the setting is per view, so each
        // rebuilt WebView needs it again.
        CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
        val s = wv.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        // Compatibility mode lets the WebView decide which insecure subresources an HTTPS page may
        // load, instead of blocking them all.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Online: default cache (LOAD_DEFAULT). Offline: LOAD_CACHE_ELSE_NETWORK
        // so pages we already have serve from cache.
        s.cacheMode = if (isNetworkUsable()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        s.loadsImagesAutomatically = true
        // The suffix is appended to the fresh view's default user agent, so rebuilding the WebView
        // does not repeat it.
        s.userAgentString = s.userAgentString + " AirlertAndroidShell/1 AIRlertLIVE/1.5.4"
        // Ask for important renderer priority, waived while the WebView is not visible.
        wv.setRendererPriorityPolicy(
            WebView.RENDERER_PRIORITY_IMPORTANT,
            /* waivedWhenNotVisible = */ true
        )
        // Registers the bridge as window.AirlertAndroid; the JavaScript in onResume and elsewhere
        // checks for that name before calling it.
        bridge!!.let { wv.addJavascriptInterface(it, "AirlertAndroid") }
        wv.webChromeClient = object : WebChromeClient() {
            // File inputs in the board page open a picker (images by default).
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                try {
                    // A chooser that is still open receives null before it is replaced, so its
                    // page callback is not left waiting.
                    this@LiveBoardWebActivity.filePathCallback?.onReceiveValue(null)
                } catch (_: Exception) { }
                this@LiveBoardWebActivity.filePathCallback = filePathCallback
                return try {
                    // Uses the page's own accept types when WebView supplies params; otherwise
                    // falls back to an openable image picker.
                    val intent = fileChooserParams?.createIntent()
                        ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                        }
                    webFileChooser.launch(intent)
                    // Returning true tells WebView that the stored callback will be answered
                    // later, from webFileChooser.
                    true
                } catch (e: Exception) {
                    slog("fileChooser failed: ${e.message}")
                    this@LiveBoardWebActivity.filePathCallback?.onReceiveValue(null)
                    this@LiveBoardWebActivity.filePathCallback = null
                    Toast.makeText(
                        this@LiveBoardWebActivity,
                        "Could not open gallery — paste a photo URL in Board look instead.",
                        Toast.LENGTH_LONG
                    ).show()
                    false
                }
            }
            // Only camera capture is granted to the page; everything else is denied.
            override fun onPermissionRequest(request: PermissionRequest?) {
                request ?: return
                val wanted = request.resources
                // `!in` on the resources array; a request that does not include video capture (for
                // example, only audio) is denied at once.
                if (PermissionRequest.RESOURCE_VIDEO_CAPTURE !in wanted) {
                    request.deny(); return
                }
                // Already granted? -> grant the WebView resource immediately, no dialog.
                if (DevicePermissions.hasCameraPermission(this@LiveBoardWebActivity)) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    return
                }
                // Not declared by the app -> deny cleanly instead of asking.
                if (!this@LiveBoardWebActivity.hasDeclaredCameraPermission()) {
                    request.deny(); return
                }
                // The request is parked until runtimePermissions reports back, and
                // finishPendingWebPermission then grants or denies it.
                pendingWebPermission = request
                runtimePermissions.launch(arrayOf(Manifest.permission.CAMERA))
            }
            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                // Identity comparison, so a cancel for a different request leaves the parked one
                // in place.
                if (pendingWebPermission === request) pendingWebPermission = null
            }
        }
        wv.setDownloadListener { url, _, _, _, _ ->
            val u = url ?: ""
            when {
                // blob: and data: URLs exist only inside the page and cannot be handed to a
                // browser, so the user is pointed to the board's own export.
                u.startsWith("blob:", true) || u.startsWith("data:", true) -> {
                    Toast.makeText(
                        this@LiveBoardWebActivity,
                        "Use Export / Save in the board — the file will go to Downloads.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // openInBrowser returns whether an external app accepted the URL; only on success
                // is the opened-browser toast shown.
                DownloadSaver.openInBrowser(this@LiveBoardWebActivity, u) ->
                    DownloadSaver.toastOpenedBrowser(this@LiveBoardWebActivity)
                else -> Toast.makeText(
                    this@LiveBoardWebActivity,
                    "Could not open download in browser",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        wv.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? = runCatching {
                // Any exception becomes a null response, and a null response makes WebView fetch
                // the resource over the network as usual.
                assetCache.intercept(request, portalHostsForCache())
            }.getOrNull()

            override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
                // A missing or blank URL returns false, letting WebView handle the navigation
                // itself.
                val u = req?.url?.toString() ?: return false
                if (u.isBlank()) return false
                // First-run demo: always a native Activity (WebView + Exit FAB).
                if (u.contains("/careshow_demo", ignoreCase = true)) {
                    return try {
                        // If the demo activity cannot be started, false lets WebView load the demo
                        // URL itself.
                        startActivity(DemoActivity.intent(this@LiveBoardWebActivity))
                        true
                    } catch (_: Exception) { false }
                }
                // Stay inside the portal; open other hosts externally.
                val currentUrl = view?.url ?: ""
                // The guard compares the current and next URLs; when it says so, the current page
                // is evicted through about:blank before the next one loads.
                if (view != null && WebViewSidePageGuard.shouldEvictBeforeLoad(currentUrl, u)) {
                    evictThenLoad(view, u)
                    return true
                }
                val host = (req?.url?.host ?: "").lowercase()
                // Only the fixed portal domain and its subdomains stay inside the WebView; every
                // other host is handed to ACTION_VIEW, and if no app takes it, false lets the
                // WebView load it.
                if (host == "airlert.co.uk" || host.endsWith(".airlert.co.uk")) return false
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, req!!.url)); true
                } catch (_: Exception) { false }
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val u = url ?: ""
                // The about:blank frame used by evictThenLoad must not reset pageReady or the
                // status, so it is skipped while a swap is pending.
                if (WebViewSidePageGuard.isAboutBlank(u) &&
                    (pendingSidePageUrl.isNotBlank() || dropHistoryOnNextFinish)) {
                    // Evict blank frame: stay on progress chrome until side page commits.
                    return
                }
                binding.progress.visibility = View.VISIBLE
                // Any page start, including reloads and side pages, counts as not ready until
                // onPageFinished recognises the board again.
                pageReady = false
                slog("pageStarted ${u.substringAfterLast('/').take(60)}")
                setStatus("Loading board")
            }
            override fun onPageFinished(view: WebView?, url: String?) {
                val u = url ?: ""
                // Same about:blank filter as onPageStarted, so the blank frame does not inject the
                // hint, clear history or change the return button.
                if (WebViewSidePageGuard.isAboutBlank(u) &&
                    (pendingSidePageUrl.isNotBlank() || dropHistoryOnNextFinish)) {
                    return
                }
                binding.progress.visibility = View.GONE
                // Runs on every finished page, so each new document gets the native window flags
                // again.
                injectBridgeHint()
                if (dropHistoryOnNextFinish) {
                    // The flag is cleared before history is wiped, so only the first real page
                    // after an eviction clears history.
                    dropHistoryOnNextFinish = false
                    runCatching { view?.clearHistory() }
                }
                updateReturnBoardChrome(u)
                when {
                    // The login redirect -> reconnect.
                    u.contains("login.php", ignoreCase = true) -> {
                        // Landing on the login page means the session is gone, so a fresh session
                        // bridge is scheduled 800 ms later.
                        setStatus("Signing in"); scheduleReconnect(800)
                    }
                    // Reached the board -> it's live.
                    u.contains("iot_live", ignoreCase = true) && !u.contains("saved-messages", ignoreCase = true) -> {
                        pageReady = true; rendererGone = false
                        bootWatchdogJob?.cancel()
                        // Only the first ready event sets the time, so later reloads do not
                        // restart the keep-alive clock; a rebuild zeroes it first.
                        if (boardReadyAtMs == 0L) boardReadyAtMs = System.currentTimeMillis()
                        startHuaweiKeepalive()
                        slog("pageFinished BOARD READY")
                        hideNativeOfflinePanel()
                        hideSnapshot()
                        binding.simpleLoading.visibility = View.GONE
                        // A board shown while the network is unusable came from the WebView cache,
                        // so the outage timer is started instead of showing "Live".
                        if (isNetworkUsable()) {
                            clearOfflineOutage()
                            setStatus("Live")
                        } else {
                            noteOfflineOutage()
                            setStatus("Dashboard · using device copy")
                        }
                        refreshAlertsMayBeMissed()
                        maybeOpenHomeWifiGraph()
                        // Check for an app update a while after the board is up.
                        binding.root.postDelayed({
                            if (!isFinishing && !isDestroyed) maybeCheckAppUpdate(force = false)
                        }, 45_000L)
                    }
                    // Reached User Ops — still live, just a different page.
                    u.contains("user_ops_dashboard", ignoreCase = true) -> {
                        hideSnapshot(); setStatus("User Ops — tap ← Board to return")
                    }
                    // Anything else (a side page) -> say so.
                    else -> {
                        val tail = u.substringAfterLast('/')
                        setStatus("Connected · " + tail.ifBlank { "portal" })
                    }
                }
            }
            override fun onReceivedError(view: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                // Only main-frame failures matter here; a failed image or script does not change
                // the page state.
                if (req == null || !req.isForMainFrame) return
                // When the board is already up and visible, the page on screen is kept: the outage
                // is noted and the failure reported, without blanking or reconnecting.
                if (pageReady && !offlinePanelVisible) {
                    noteOfflineOutage()
                    setStatus("Dashboard kept on screen")
                    reportFail(err?.description?.toString() ?: "webview error (cached)")
                    return
                }
                pageReady = false
                val why = err?.description?.toString() ?: ""
                slog("webError ${why.take(80)}")
                reportFail(why.ifBlank { "webview error" })
                val failedUrl = req.url?.toString() ?: ""
                if (view != null) {
                    try {
                        // Replaces the error page with a blank one before a recovery path takes
                        // over.
                        view.loadUrl("about:blank")
                    } catch (_: Exception) { }
                }
                if (!isNetworkUsable()) {
                    noteOfflineOutage()
                    applyOfflineAwareCacheMode()
                    when {
                        failedUrl.contains("saved-messages", ignoreCase = true) ->
                            showNativeOfflinePanel("Dashboard · saved messages")
                        else -> {
                            val last = lastBoardUrl()
                            // The failed URL is treated as the saved board when it contains the
                            // last 24 characters of the saved URL; then the panel opens, otherwise
                            // the saved board is loaded from the device cache.
                            if (last.isNullOrBlank() || failedUrl.contains(last.takeLast(24))) {
                                showNativeOfflinePanel("Dashboard · no internet on boot")
                            } else {
                                setStatus("Opening dashboard from device…")
                                view?.loadUrl(withOpenAi(last))
                            }
                        }
                    }
                } else {
                    setStatus("Retrying")
                    // While online, a main-frame failure always ends in a session bridge 1.5 s
                    // later.
                    scheduleReconnect(1500)
                }
            }
            // When the WebView renderer crashes or is killed, return true so the
            // app survives; then rebuild the WebView (or restart) and reload.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                // didCrash is false when the system killed the renderer rather than the renderer
                // crashing on its own.
                val crashed = detail?.didCrash() == true
                val lastUrl = view?.url ?: ""
                slog("RENDERER GONE crash=$crashed")
                pageReady = false
                // rendererGone stops pingRenderer, the keep-alive loop and the JS calls in
                // onResume until a fresh view reports the board ready.
                rendererGone = true
                huaweiKeepaliveJob?.cancel()
                // Any pending side-page swap is dropped, so the about:blank filters do not swallow
                // the events of the reload that follows.
                pendingSidePageUrl = ""
                dropHistoryOnNextFinish = false
                CrashReporter.record(
                    this@LiveBoardWebActivity,
                    "renderer_gone",
                    "Board engine (WebView renderer) ${if (crashed) "crashed" else "was killed by Android (low memory)"}",
                    "",
                    "url ${lastUrl.take(160)}"
                )
                reportFail("webview renderer gone (crash=$crashed) — restarting")
                // Best-effort memory relief only (does NOT unwind a killed process).
                if (!crashed) {
                    runCatching { view?.clearCache(false) }
                    runCatching { view?.freeMemory() }
                }
                // The guard's answer is only logged here; both branches below rebuild or restart
                // and then reload the board URL.
                if (WebViewSidePageGuard.recoverToBoardAfterLmk(crashed, lastUrl)) {
                    slog("LMK on Support Desk — rebuild onto LIVE board")
                }
                // Huawei: restart the WHOLE process, not just the WebView, since
                // recreating the WebView in place leaves the GPU renderer wedged.
                // The in-place path is for other devices.
                if (HuaweiRendererGuard.skipInPlaceAfterCrash(Build.MANUFACTURER, Build.BRAND, Build.MODEL, crashed)) {
                    slog("huawei renderer crash — full process restart (in-place leaves GPU wedged)")
                    restartAfterRendererDeath("Board engine restarted — reloading…")
                } else {
                    rebuildWebViewInPlace("Board engine restarted — reloading…")
                }
                return true // handled: do NOT let the app die.
            }
        }
    }

    private fun finishCreate() {
        // Buttons are wired only on the full create path, after binding exists.
        binding.btnMenu.setOnClickListener { v -> showMenu(v) }
        binding.btnHealthReport.setOnClickListener { copyHealthReport() }
        binding.btnArcStatus.setOnClickListener { showArcDialog() }
        binding.btnHomeWifi.setOnClickListener {
            startActivity(Intent(this, HomeWifiActivity::class.java))
        }
        binding.btnReturnBoard.setOnClickListener { returnToLiveBoardFromSidePage() }

        // Must run before the first slog of the session; otherwise the first lines of this session
        // would be rotated into the "previous" log.
        rotateShellLog()
        slog("onCreate apk=1.5.4 android=${Build.VERSION.RELEASE}")
        // The poll worker and both services are started on every create; what a repeat start does
        // is up to those components.
        AlertPollWorker.schedule(this)
        AlertWatchService.start(this)
        HomeWifiService.start(this)
        // Registered here and removed in onDestroy; the callbacks drive the cache mode, outage
        // state and reconnects.
        registerNetworkWatch()

        // First open: only attempt a page load when there's actually a
        // connection; otherwise note the outage and let the reconnect
        // loop load the board once the network is back.
        if (!isNetworkUsable()) {
            noteOfflineOutage()
            setStatus("Dashboard · no internet on boot")
            scheduleReconnect(0L)
            return
        }
        connectAndLoad()
    }

    /**
     * Each return to the foreground restarts the heartbeat and refreshes the throttled ARC and
     * home Wi-Fi status. It then either checks that a ready renderer still answers, or schedules a
     * reconnect if the board never became ready.
     */
    override fun onResume() {
        super.onResume()
        // Tells the notifier the board is on screen; onPause sends the matching onBoardHidden.
        AlertNotifier.onBoardVisible(this)
        startHeartbeat()
        refreshArcTick()
        refreshHomeWifiTick()
        // A home Wi-Fi graph request left pending by HomeWifiActivity is opened here if the board
        // is already ready.
        maybeOpenHomeWifiGraph()
        refreshAlertsMayBeMissed()
        if (pageReady && !rendererGone) {
            startHuaweiKeepalive()
            // Tell the page we're viewing it again.
            web.evaluateJavascript(
                "try{if(window.AirlertAndroid&&window.AirlertAndroid.markLiveBoardViewed){window.AirlertAndroid.markLiveBoardViewed();}}catch(e){}",
                null
            )
            // Probe the renderer: a dead renderer has no JS engine, so even a
            // no-op eval never calls back. If it stays silent for 8 seconds,
            // rebuild the WebView in place.
            var alive = false
            try {
                // `alive` is set by the callback on the main thread and read by the delayed check
                // on the main thread, so no lock is needed; if the call throws, it stays false and
                // the rebuild follows.
                web.evaluateJavascript("1") { alive = true }
            } catch (_: Exception) {}
            binding.root.postDelayed({
                if (!alive && !isDestroyed && !isFinishing) {
                    slog("onResume: renderer dead after background — restarting")
                    rebuildWebViewInPlace("Waking board…")
                }
            }, 8_000L)
        } else {
            // Only when a board URL is known and no bridge is running; the 15-second check
            // rechecks both flags, because either may have changed by then.
            if (boardUrl != null && !bridging) {
                binding.root.postDelayed({
                    if (!pageReady && !bridging && !isDestroyed && !isFinishing) {
                        slog("onResume: page still not ready after 15s — auto reconnect")
                        scheduleReconnect(200L)
                    }
                }, 15_000L)
            }
        }
    }

    override fun onPause() {
        AlertNotifier.onBoardHidden()
        // Both loops stop while the activity is hidden; onResume starts the heartbeat again, and
        // the keep-alive restarts when the board is ready.
        heartbeatJob?.cancel()
        heartbeatJob = null
        huaweiKeepaliveJob?.cancel()
        huaweiKeepaliveJob = null
        // Only snapshot a genuine online page, never while the offline
        // panel is showing.
        if (pageReady && !offlinePanelVisible) saveSnapshot()
        super.onPause()
    }

    override fun onStop() {
        // Network drop events are written out whenever the activity stops being visible.
        netDrops.flushTo(this)
        super.onStop()
    }

    override fun onDestroy() {
        // Unregistering first stops network callbacks from scheduling work on an activity that is
        // going away.
        unregisterNetworkWatch()
        reconnectJob?.cancel()
        bootWatchdogJob?.cancel()
        huaweiKeepaliveJob?.cancel()
        offlineNoticeJob?.cancel()
        bridge?.release()
        try {
            // Guarded because onCreate's early exits finish the activity before web is assigned.
            if (::web.isInitialized) web.destroy()
        } catch (_: Exception) {}
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (offlinePanelVisible) {
            // Offline panel is up. If we had a board, Back dismisses the
            // panel (return to the board); otherwise Back does nothing.
            if (pageReady) {
                hideNativeOfflinePanel()
                return
            }
            // With the panel up and no board behind it, Back is swallowed so the user is not left
            // on an empty WebView.
            return
        }

        // Side pages return to a fresh live board instead of popping history.
        if (::binding.isInitialized &&
            WebViewSidePageGuard.shouldUseFreshBoardReturn(web.url.orEmpty())
        ) {
            returnToLiveBoardFromSidePage()
            return
        }

        // Simple view is an app-shell view: when there is no page history
        // to pop, send the app to the background instead of closing it.
        if (simpleView && ::binding.isInitialized) {
            val currentUrl = web.url.orEmpty()
            // Leaving the shell means a blank URL, the board itself, or no history to pop; in
            // those cases the task goes to the background instead of finishing.
            val leavingShell = currentUrl.isBlank() ||
                currentUrl.contains("iot_live", ignoreCase = true) ||
                !web.canGoBack()
            if (leavingShell) {
                try {
                    // moveTaskToBack keeps this activity and its board alive; finishAffinity is
                    // used only if moving the task throws.
                    moveTaskToBack(true)
                } catch (_: Exception) {
                    finishAffinity()
                }
                return
            }
        }

        if (::binding.isInitialized && web.canGoBack()) {
            web.goBack()
        } else if (simpleView) {
            try {
                moveTaskToBack(true)
            } catch (_: Exception) {
                finishAffinity()
            }
        } else {
            super.onBackPressed()
        }
    }

    private fun showMenu(anchor: View) {
        // Each optional item is hidden when the supplier's feature flag is off; a missing flag
        // counts as on, because every lookup defaults to true.
        val popup = PopupMenu(this, anchor, android.view.Gravity.END)
        popup.menuInflater.inflate(R.menu.live_web_menu, popup.menu)
        val supplier = SupplierStore(this).resolved(this)
        popup.menu.findItem(R.id.action_airlert_home)?.isVisible = supplier.featureOn("app_nav_home", true)
        popup.menu.findItem(R.id.action_sensor_programmer)?.isVisible = supplier.featureOn("app_programmer", true)
        popup.menu.findItem(R.id.action_diag)?.isVisible = supplier.featureOn("app_nav_settings", true)
        popup.menu.findItem(R.id.action_change_key)?.isVisible = supplier.featureOn("app_tokens", true)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_reload -> {
                    // Drop the WebView cache and the stored last_cb, then reload.
                    web.clearCache(true)
                    getSharedPreferences(SHELL_PREFS, MODE_PRIVATE)
                        .edit().remove("last_cb").apply()
                    web.reload()
                    true
                }
                R.id.action_rebridge -> {
                    // Starts a new session bridge; it is ignored while one is already running.
                    connectAndLoad()
                    true
                }
                R.id.action_airlert_home -> {
                    goAirlertHome()
                    true
                }
                R.id.action_debug_snapshot -> {
                    copyDebugSnapshot()
                    true
                }
                R.id.action_sensor_programmer -> {
                    startActivity(SensorBleSettingsActivity.offlineIntent(this))
                    true
                }
                R.id.action_saved_messages -> {
                    openSavedMessagesOffline()
                    true
                }
                R.id.action_simple_feed -> {
                    startActivity(Intent(this, LiveBoardActivity::class.java))
                    true
                }
                R.id.action_discover -> {
                    startActivity(Intent(this, DiscoverActivity::class.java))
                    true
                }
                R.id.action_diag -> {
                    startActivity(Intent(this, DiagActivity::class.java))
                    true
                }
                R.id.action_change_key -> {
                    signOutToSignIn()
                    true
                }
                R.id.action_check_update -> {
                    // Forced check: always report the result.
                    maybeCheckAppUpdate(force = true)
                    true
                }
                R.id.action_open_apk_download -> {
                    // Open the APK page in the system browser.
                    DownloadSaver.openInBrowser(this, AppUpdateChecker.apkPageUrl())
                    DownloadSaver.toastOpenedBrowser(this)
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Poll the live update page and, if a newer build is published, offer
     * it to the operator. Only forced checks report "up to date" or a
     * failure to reach the page.
     */
    private fun maybeCheckAppUpdate(force: Boolean) {
        // A non-forced call can be rejected by the throttle; a forced call is announced with a
        // toast before the fetch.
        if (!AppUpdateChecker.shouldCheckNow(this, force)) return
        if (force) {
            Toast.makeText(this, "Checking for app update…", Toast.LENGTH_SHORT).show()
        }
        lifecycleScope.launch {
            val remote = AppUpdateChecker.fetchRemote()
            // The check is marked as done even when the fetch failed, so a failed automatic check
            // is not retried at once.
            AppUpdateChecker.markChecked(this@LiveBoardWebActivity)
            if (remote == null) {
                // Only a forced check reports the failure.
                if (force) {
                    Toast.makeText(
                        this@LiveBoardWebActivity,
                        "Could not reach the update page right now.",
                        Toast.LENGTH_LONG,
                    ).show()
                }
                return@launch
            }
            // A remote versionCode above 68 offers the update dialog; a forced check with no newer
            // build tells the user the app is up to date.
            if (remote.versionCode > 68) {
                AppUpdateChecker.showUpdateDialog(this@LiveBoardWebActivity, remote)
            } else if (force) {
                Toast.makeText(
                    this@LiveBoardWebActivity,
                    "You are on the latest app (1.5.4).",
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    /**
     * Runs a full session bridge: checks the keys, guards against running twice, fetches the
     * bridge on IO, then on success records the account, may divert to Get Started or the group
     * picker, and otherwise loads the board. On failure it chooses between the offline home,
     * reconnect, the 401 backoff and the host failover walk.
     */
    fun connectAndLoad() {
        val keys = app.keyStore.load()
        if (keys == null) {
            goSetup()
            return
        }
        // A second call while a bridge is running is only logged and dropped; the running request
        // finishes as normal.
        if (bridging) {
            slog("bridge skipped (already in progress)")
            return
        }
        bridging = true
        val host = hostWalk.current()
        lastHostName = host.name
        slog("bridge start host=${host.name} attempt=$hostAttempt")
        // The status text is built from the attempt number for the current host.
        setStatus(HostFailover.statusFor(hostAttempt, 0L, false, false))
        binding.progress.visibility = View.VISIBLE
        waitingStatusJob?.cancel()
        // Replaces any earlier waiting-status timer; it changes the text only if this bridge is
        // still running after 8 s.
        waitingStatusJob = lifecycleScope.launch {
            delay(8_000)
            if (isActive && bridging) setStatus("Waiting for server")
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { fetchSessionBridge(keys) }
            // bridging is cleared before the result is handled, so reconnects scheduled from
            // either branch are not skipped by the guard.
            bridging = false
            waitingStatusJob?.cancel()
            result.fold(
                onSuccess = { bridge ->
                    consecutive401 = 0
                    hostAttempt = 1
                    hostWalk.onConnected()
                    boardUrl = bridge.boardUrl
                    rememberBoardUrl(bridge.boardUrl)
                    rememberAccount(
                        bridge.username,
                        role = "",
                        label = bridge.label,
                        keyId = bridge.keyId,
                    )
                    val skipGetStarted = intent.getBooleanExtra(EXTRA_SKIP_GET_STARTED, false)
                    val who = withContext(Dispatchers.IO) { fetchWhoAmI(keys) }
                    if (who != null) {
                        // A blank whoami label falls back to the bridge label, so the stored label
                        // is not wiped.
                        rememberAccount(
                            who.username,
                            who.role,
                            who.label.ifBlank { bridge.label },
                            who.keyId,
                            who.simpleView,
                        )
                        // Simple View follows the server's setting; the chrome is restyled only
                        // when the value actually changes.
                        if (simpleView != who.simpleView) {
                            simpleView = who.simpleView
                            applySimpleViewChrome()
                        }
                        // A whoami reply with zero hubs ends this activity in favour of the Get
                        // Started screen, unless the launching intent asked to skip it.
                        if (!skipGetStarted && who.hubCount == 0) {
                            startActivity(Intent(this@LiveBoardWebActivity, GetStartedActivity::class.java))
                            finish()
                            return@launch
                        }
                    }
                    pendingBridgeBoardUrl = bridge.boardUrl
                    slog("bridge OK user=${bridge.username}")
                    val login = withContext(Dispatchers.IO) { fetchGroupLogin() }
                    if (login != null && login.needPick && login.choices.size > 1) {
                        val i = Intent(this@LiveBoardWebActivity, GroupPickActivity::class.java)
                        i.putStringArrayListExtra("group_ids", ArrayList(login.choices.map { it.id }))
                        i.putStringArrayListExtra("group_names", ArrayList(login.choices.map { it.name }))
                        i.putExtra("can_fp", login.canUseFpDefault)
                        i.putExtra("use_fp", login.useFpDefault)
                        // The launcher's callback resumes with continueLoadBoardAfterBridge
                        // whatever the picker returns.
                        groupPickLauncher.launch(i)
                        return@launch
                    }
                    continueLoadBoardAfterBridge()
                },
                onFailure = { err ->
                    binding.progress.visibility = View.GONE
                    slog("bridge FAIL host=${hostWalk.current().name} ${err.message?.take(90)}")
                    reportFail(err.message ?: "session bridge failed")
                    if (!isNetworkUsable() || !NetworkReachability.hasInternet(this@LiveBoardWebActivity)) {
                        // Offline failures never reach the 401 or failover handling: a saved board
                        // URL means a retry in 4 s, and no saved URL opens the offline home
                        // screen.
                        setStatus("No internet")
                        if (!lastBoardUrl().isNullOrBlank()) {
                            scheduleReconnect(4_000)
                        } else {
                            startActivity(Intent(this@LiveBoardWebActivity, OfflineHomeActivity::class.java))
                            finish()
                        }
                        return@launch
                    }
                    val code = (err as? LiveBoardApi.HttpStatusException)?.code ?: 0
                    when {
                        code == 401 -> handleAuthRejected()
                        // HostFailover decides which errors count as transport failures; those
                        // advance the host walk instead of retrying the same host.
                        HostFailover.isTransportFailure(err, code) ->
                            handleTransportFailure(err.message?.take(60) ?: "transport failure")
                        else -> {
                            // Any other failure retries the same host after 3 seconds.
                            setStatus("Retrying")
                            scheduleReconnect(3_000)
                        }
                    }
                },
            )
        }
    }

    /**
     * Bridge returned HTTP 401. Retries the current host with backoff; once the backoff
     * steps are used up, sends the user to the sign-in screen.
     */
    private fun handleAuthRejected() {
        consecutive401++
        slog("bridge 401 #$consecutive401 host=${hostWalk.current().name}")
        // getOrNull turns "out of steps" into null rather than an exception; with 3 entries, the
        // 4th consecutive 401 reaches the sign-in path.
        val delay = AUTH_RETRY_BACKOFF_MS.getOrNull(consecutive401 - 1)
        if (delay != null) {
            setStatus("Signing in")
            scheduleReconnect(delay)
            return
        }
        // Pending reconnects and the waiting timer are cancelled so nothing restarts a bridge
        // after the user is sent to sign in.
        reconnectJob?.cancel()
        waitingStatusJob?.cancel()
        binding.progress.visibility = View.GONE
        setStatus("Sign in again")
        slog("401 x$consecutive401 — key rejected, sign-in screen (details filled in)")
        // The stored username is passed on to prefill the sign-in screen.
        goSetup(app.keyStore.loadUsername())
    }

    /** Transport failure: advances the host failover walk. */
    private fun handleTransportFailure(reason: String) {
        // The walk's onFailure decides the next step, and handleFailoverStep acts on it.
        handleFailoverStep(hostWalk.onFailure(), reason)
    }

    /** Apply one ladder [HostFailover] step. */
    fun handleFailoverStep(step: HostFailover.Step, reason: String) {
        // Probe results feed a new step back into this method, so one failure can move through
        // probe, adopt or skip before it settles on an Attempt or a Rest.
        when (step) {
            is HostFailover.Step.Attempt -> {
                hostAttempt = step.attempt
                setStatus(HostFailover.statusFor(step.attempt, 0L, false, false))
                // The walk's delay is raised to at least 250 ms before the reconnect is scheduled.
                scheduleReconnect(step.delayMs.coerceAtLeast(250))
            }
            is HostFailover.Step.Probe -> {
                setStatus("Checking hub")
                lifecycleScope.launch {
                    val healthy = withContext(Dispatchers.IO) { probeHostIsHealthy(step.host) }
                    // If the coroutine was cancelled while the probe ran, the step is dropped
                    // rather than acted on.
                    if (!isActive) return@launch
                    if (healthy) {
                        // The app is switched to the probed host before the walk is told to adopt
                        // it, so the next attempt already uses the new host.
                        switchToHost(step.host, reason)
                        handleFailoverStep(hostWalk.adoptProbed(), reason)
                    } else {
                        slog("host probe FAILED ${step.host.name} — skipped this cycle")
                        handleFailoverStep(hostWalk.onProbeFailed(), reason)
                    }
                }
            }
            is HostFailover.Step.Rest -> {
                setStatus("Waiting for server")
                reconnectJob?.cancel()
                // The rest runs in reconnectJob, so a later scheduleReconnect (for example from
                // the network callback) cancels it and takes over.
                reconnectJob = lifecycleScope.launch { restThenReturnToPrimary(this, step) }
            }
        }
    }

    /** Moves the whole app (API and WebView) to [host]. */
    internal fun switchToHost(host: HostFailover.Host, reason: String) {
        slog("HOSTSWITCH $lastHostName -> ${host.name} ($reason)")
        try {
            val cm = CookieManager.getInstance()
            // Cookies from the previous host are dropped, so the next bridge starts a new session
            // on the new host.
            cm.removeAllCookies(null)
            cm.flush()
        } catch (_: Exception) {
        }
        app.switchHost(host.portalBase, host.apiBase)
        // The new host gets the full 401 backoff again.
        consecutive401 = 0
    }

    /**
     * Probe a host by fetching the canary `airlert_php_ok.php` with 3s timeouts; the host is ok
     * when [HostFailover.probeLooksOk] accepts the response code and the first 64 chars of the
     * body. Opens a fresh connection per call, so it's safe to call repeatedly.
     */
    fun probeHost(h: HostFailover.Host): Boolean {
        // A blocking call, so it must run off the main thread. Any exception, including a timeout
        // or an unknown host, leaves ok false; the connection is only disconnected when the code
        // gets that far.
        var ok = false
        try {
            val conn = URL("${h.portalBase.trimEnd('/')}/airlert_php_ok.php").openConnection() as HttpURLConnection
            conn.connectTimeout = 3000; conn.readTimeout = 3000; conn.requestMethod = "GET"
            val code = conn.responseCode
            // For error status codes, reading inputStream throws, so the body becomes "" and
            // probeLooksOk judges the response on the code alone.
            val body = try { conn.inputStream.bufferedReader().use { it.readText().take(64) } } catch (_: Exception) { "" }
            conn.disconnect()
            ok = HostFailover.probeLooksOk(code, body)
        } catch (_: Exception) { /* host unreachable */ }
        return ok
    }

    /**
     * Cancels any pending reconnect (latest caller wins) and, after [delayMs], runs
     * [reconnectAfterDelay]: online it reconnects (session bridge), offline it opens the board
     * from the device or the offline panel.
     */
    fun scheduleReconnect(delayMs: Long) {
        // Only the latest caller's delay counts: a reconnect 4 s away is replaced by a later call
        // for 200 ms.
        reconnectJob?.cancel()
        reconnectJob = lifecycleScope.launch { reconnectAfterDelay(delayMs) }
    }

    /** Arm (or re-arm) the blank-screen watchdog for a fresh board page load. */
    fun startBootWatchdog() {
        // Any earlier watchdog is cancelled first, so only the most recent load is timed.
        bootWatchdogJob?.cancel()
        bootWatchdogJob = lifecycleScope.launch {
            delay(BOOT_WATCHDOG_MS)
            // The watchdog goes straight to a full process restart, not an in-place rebuild.
            if (isActive && !pageReady) {
                slog("bootWatchdog FIRED (page not ready after ${BOOT_WATCHDOG_MS / 1000}s)")
                reportFail("board boot watchdog: page never became ready — restarting WebView")
                restartAfterRendererDeath("Board did not load — restarting…")
            }
        }
    }

    /**
     * Active freeze check (one JS eval). A frozen renderer never reports itself as gone, so send
     * a ping and restart if the previous ping got no pong within seventy seconds. Skipped while
     * the page isn't ready or the renderer is gone.
     */
    private fun pingRenderer() {
        // Runs once per heartbeat tick. It restarts only when a ping is outstanding, no pong has
        // arrived since it was sent, and that ping is more than 70 s old; otherwise it sends a new
        // ping.
        if (!pageReady || rendererGone) return
        val now = System.currentTimeMillis()
        val sent = jsPingSentMs
        if (sent > 0L && lastJsPongMs < sent && now - sent > JS_PING_RENDERER_TIMEOUT_MS) {
            reportFail("webview renderer unresponsive (no JS pong) — restarting")
            restartAfterRendererDeath("Board frozen — restarting…")
            return
        }
        jsPingSentMs = now
        try {
            web.evaluateJavascript("1") {
                lastJsPongMs = System.currentTimeMillis()
                // Any pong clears the persisted restart count, so a responsive renderer earns back
                // the whole restart budget.
                if (rendererRestarts != 0) rendererRestarts = 0
            }
        } catch (_: Exception) {}
    }

    /**
     * Keep-alive loop for Huawei-family devices. Every minute it releases cached page data when
     * [HuaweiRendererGuard.shouldYieldMemory] says so, and rebuilds the WebView in place when
     * [HuaweiRendererGuard.shouldPreventiveRecycle] calls for it.
     */
    private fun startHuaweiKeepalive() {
        // Devices that isHuaweiFamily does not match never start the loop, so onResume and
        // onPageFinished can call this unconditionally.
        if (!HuaweiRendererGuard.isHuaweiFamily(Build.MANUFACTURER, Build.BRAND, Build.MODEL)) {
            return
        }
        huaweiKeepaliveJob?.cancel()
        huaweiKeepaliveJob = lifecycleScope.launch {
            while (isActive) {
                delay(HUAWEI_KEEPALIVE_TICK_MS)
                // The loop ends as soon as the renderer is gone or the activity is going away; a
                // later board ready or resume starts a new one.
                if (rendererGone || isDestroyed || isFinishing) return@launch
                val now = System.currentTimeMillis()
                if (HuaweiRendererGuard.shouldYieldMemory(pageReady, rendererGone, boardReadyAtMs, lastHuaweiYieldMs, now)) {
                    lastHuaweiYieldMs = now
                    slog("huawei yield: releasing cached page data")
                    runCatching { if (::web.isInitialized) web.clearCache(false) }
                    runCatching { if (::web.isInitialized) web.freeMemory() }
                }
                if (HuaweiRendererGuard.shouldPreventiveRecycle(pageReady, rendererGone, boardReadyAtMs, now)) {
                    slog("huawei prevent recycle after 3h keep-alive")
                    rebuildWebViewInPlace("Refreshing board engine…")
                    // The loop ends after asking for a rebuild; the rebuilt board's ready event
                    // starts a fresh loop.
                    return@launch
                }
            }
        }
    }

    /**
     * The OS has asked us to trim memory. From RUNNING_LOW upwards, release the WebView's
     * in-memory cache, ask it to free memory, trim the static asset cache, and record the event
     * for crash reports.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level < TRIM_MEMORY_RUNNING_LOW || rendererGone) return      // not under real pressure yet (or WebView gone)
        slog("trimMemory level=$level — releasing cached page data")
        runCatching { if (::web.isInitialized) web.clearCache(false) }  // drop the in-memory cache
        runCatching { if (::web.isInitialized) web.freeMemory() }       // ask the WebView to free memory
        runCatching { assetCache.trimMemory() }                          // trim the static asset cache
        // Record the trim so a later crash report shows the memory pressure before it.
        CrashReporter.recordLowMemory(this, "onTrimMemory level $level (${trimLevelName(level)})")
    }

    /** onLowMemory ⇒ the system is critically short: trim everything we can. */
    override fun onLowMemory() {
        super.onLowMemory()
        // Reuses onTrimMemory with the highest level, so the same release steps and low-memory
        // record apply.
        onTrimMemory(TRIM_MEMORY_COMPLETE)
    }

    /**
     * Gives readable names for the logged trim levels; other values print as "level N".
     */
    private fun trimLevelName(level: Int) = when (level) {
        TRIM_MEMORY_RUNNING_LOW -> "RUNNING_LOW"
        TRIM_MEMORY_RUNNING_CRITICAL -> "RUNNING_CRITICAL"
        TRIM_MEMORY_UI_HIDDEN -> "UI_HIDDEN"
        TRIM_MEMORY_BACKGROUND -> "BACKGROUND"
        TRIM_MEMORY_MODERATE -> "MODERATE"
        TRIM_MEMORY_COMPLETE -> "COMPLETE"
        else -> "level $level"
    }

    /**
     * Rebuild the WebView in place instead of restarting the activity: stop loading, detach and
     * destroy the old WebView, create a fresh one in the same layout slot, and reload the board
     * (or schedule a reconnect). More than 2 rebuilds within [IN_PLACE_REBUILD_COOLDOWN_MS], or a
     * failure to create the new WebView, fall back to a full restart (restartAfterRendererDeath).
     */
    private fun rebuildWebViewInPlace(statusMsg: String) {
        // Does nothing before binding exists or while the activity is finishing. Example: rebuilds
        // at 0, 3 and 6 minutes count 1, 2 and 3, and the third becomes a full restart; a rebuild
        // 11 minutes after the last one counts as 1.
        if (!::binding.isInitialized || isFinishing || isDestroyed) return
        val now = System.currentTimeMillis()
        // Reset the budget if the last rebuild was longer ago than the 10-min cooldown.
        if (now - lastInPlaceRebuildMs > IN_PLACE_REBUILD_COOLDOWN_MS) inPlaceRebuilds = 0
        lastInPlaceRebuildMs = now
        inPlaceRebuilds++
        if (inPlaceRebuilds > 2) {
            // More than 2 rebuilds within the cooldown and still dead — escalate to a full restart.
            slog("in-place rebuild #$inPlaceRebuilds still dead — full restart as last resort")
            restartAfterRendererDeath(statusMsg)
            return
        }
        slog("in-place rebuild #$inPlaceRebuilds: $statusMsg")
        setStatus(statusMsg)
        showSnapshotIfAny(true)   // cover the renderer swap

        pageReady = false
        rendererGone = false       // about to load into a fresh renderer
        boardReadyAtMs = 0L
        lastHuaweiYieldMs = 0L
        jsPingSentMs = 0L
        lastJsPongMs = 0L
        bootWatchdogJob?.cancel()
        huaweiKeepaliveJob?.cancel()

        // Parent, index and layout params are read before the old view is removed, so the new one
        // takes exactly the same slot.
        val parent = web.parent as? ViewGroup
        val idx = parent?.indexOfChild(web) ?: 0
        val lp = web.layoutParams

        // 1) Stop anything in flight on the dying WebView.
        try { web.stopLoading() } catch (_: Exception) {}

        // 2) Detach and destroy the old WebView to release its native resources.
        try { parent?.removeView(web) } catch (_: Exception) {}
        try { web.destroy() } catch (_: Exception) {}

        // 3) Create a fresh WebView in the same slot; if that fails, fall back to a full restart.
        val fresh = try {
            WebView(this).apply {
                // The new view gets the old view's layout id and turns off overscroll.
                id = R.id.webView
                overScrollMode = View.OVER_SCROLL_NEVER
            }
        } catch (t: Throwable) {
            slog("new WebView failed: ${t.message?.take(80)} — full restart")
            restartAfterRendererDeath(statusMsg)
            return
        }
        parent?.addView(fresh, idx, lp)
        // From here on every method reading web uses the new view; the old one has been destroyed.
        web = fresh

        // 4) Re-apply the same WebView config the board load needs.
        setupWebView(fresh)

        // 5) Reload the board. Prefer the current URL; fall back to the last board URL.
        val url = boardUrl ?: lastBoardUrl()
        // A rebuild while offline, or without any known URL, loads nothing and leaves the work to
        // the reconnect path.
        if (!url.isNullOrBlank() && isNetworkUsable()) {
            boardUrl = url
            applyOfflineAwareCacheMode()
            web.loadUrl(withOpenAi(withFocusDataId(url)))
            startBootWatchdog()
        } else {
            scheduleReconnect(300)   // offline or no URL yet; retry soon
        }
    }

    /**
     * Path of the saved board picture under the app cache directory.
     */
    fun snapshotFile() = File(cacheDir, SNAPSHOT_FILE)

    private fun showSnapshotIfAny(force: Boolean) {
        if (!::binding.isInitialized) return
        // Without force, an already ready board is never covered; the check runs again after
        // decoding, because the page may have become ready meanwhile.
        if (pageReady && !force) return
        val f = snapshotFile()
        // A missing or empty file means no overlay, which is the normal case on first use.
        if (!f.exists() || f.length() <= 0L) return
        lifecycleScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
            } ?: return@launch
            // A bitmap that will not be shown is recycled at once instead of being left in the
            // ImageView.
            if (isFinishing || isDestroyed) { bmp.recycle(); return@launch }
            if (pageReady && !force) { bmp.recycle(); return@launch }
            binding.snapshotImage.setImageBitmap(bmp)
            binding.snapshotOverlay.visibility = View.VISIBLE
            slog("snapshot shown")
        }
    }

    private fun hideSnapshot() {
        if (!::binding.isInitialized) return
        // The overlay stays 350 ms after the board is ready, then is hidden and its bitmap
        // detached from the ImageView.
        if (binding.snapshotOverlay.visibility == View.VISIBLE) {
            binding.root.postDelayed({
                if (!isFinishing && !isDestroyed) {
                    binding.snapshotOverlay.visibility = View.GONE

                    binding.snapshotImage.setImageDrawable(null)
                }
            }, 350)
        }
    }

    private fun saveSnapshot() {
        if (!::binding.isInitialized) return
        // Width and height are read on the main thread before the coroutine starts; a view that
        // has not been laid out (zero size) is not captured.
        val w = web.width
        val h = web.height
        if (w <= 0 || h <= 0) return
        lifecycleScope.launch {
            // The pixel capture runs on the main thread; only the file write moves to IO.
            val src = runCatching { captureWebViewFrame(w, h) }.getOrNull() ?: return@launch
            withContext(Dispatchers.IO) { saveSnapshot(w, h, src) }
        }
    }

    private fun refreshAlertsMayBeMissed() {
        if (!::binding.isInitialized) return
        // If the check throws, the bar stays hidden.
        val show = try { ReadyActivity.alertsMayBeMissed(this) } catch (_: Exception) { false }
        binding.alertsMissedBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun fixAlertsMayBeMissed() {
        try {
            // Falls back to the system app-details screen if the fix screen cannot be opened, and
            // does nothing if both fail.
            startActivity(ReadyActivity.fixIntent(this))
        } catch (_: Exception) {

            try {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                    Uri.fromParts("package", packageName, null)))
            } catch (_: Exception) { }
        }
    }

    private fun applySimpleViewChrome() {
        if (!::binding.isInitialized) return
        // The normal look restores the status bar and the themed colours and always hides the
        // Simple View loading cover.
        if (!simpleView) {

            binding.statusBar.visibility = View.VISIBLE
            binding.root.setBackgroundColor(ContextCompat.getColor(this, R.color.airlert_navy))
            binding.boardFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.airlert_board_bg))
            binding.simpleLoading.visibility = View.GONE
            return
        }
        binding.statusBar.visibility = View.GONE
        binding.root.setBackgroundColor(0xFFF7F9FC.toInt())
        binding.boardFrame.setBackgroundColor(0xFFF7F9FC.toInt())

        try {
            window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(0xFFF7F9FC.toInt()))
            window.statusBarColor = 0xFFF7F9FC.toInt()
            @Suppress("DEPRECATION")
            run {
                // Adds the light-status-bar flag to the existing flags, so the status icons are
                // drawn dark against the pale background.
                var f = window.decorView.systemUiVisibility
                f = f or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                window.decorView.systemUiVisibility = f
            }
        } catch (_: Exception) { }

        // The Simple View loading cover is shown only until the board reports ready.
        binding.simpleLoading.visibility = if (pageReady) View.GONE else View.VISIBLE
    }

    private fun restartAfterRendererDeath(statusMsg: String) {
        // Example: restarts at 0, 2, 4 and 6 minutes count 1 to 4; one more at 8 minutes counts 5
        // and only shows the give-up status. A restart 11 minutes after the previous one counts as
        // 1 again.
        val now = System.currentTimeMillis()
        if (now - lastRendererRestartMs > RESTART_WINDOW_MS) rendererRestarts = 0
        lastRendererRestartMs = now
        rendererRestarts++
        if (rendererRestarts > RESTART_MAX_IN_WINDOW) {
            slog("restart limit hit ($rendererRestarts) — giving up")
            setStatus("Board keeps crashing — use menu → Simple feed, or reboot the device")
            return
        }
        slog("restart #$rendererRestarts (full process): $statusMsg")
        setStatus(statusMsg)

        // Ping state is reset so a stale ping cannot trigger another restart before the process
        // dies.
        pageReady = false
        jsPingSentMs = 0L
        lastJsPongMs = 0L
        // Schedule a relaunch, then kill the whole process so the WebView renderer starts fresh.
        binding.root.post {
            try {

                val intent = Intent(this, LiveBoardWebActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                val pi = PendingIntent.getActivity(applicationContext, 42, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val am = getSystemService(ALARM_SERVICE) as AlarmManager
                am.set(AlarmManager.RTC, System.currentTimeMillis() + 900L, pi)
            } catch (_: Exception) { }
            try { finishAffinity() } catch (_: Exception) { }
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    private fun refreshHomeWifiTick() {
        val now = System.currentTimeMillis()
        // The stamp is set before the fetch, so a failed or credential-less attempt still waits
        // the full 110 seconds.
        if (now - lastHomeWifiFetchMs < 110_000L) return
        lastHomeWifiFetchMs = now
        val creds = app.keyStore.load() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            val st = runCatching { app.api.homeWifiStatus(creds) }.getOrNull() ?: return@launch
            // The result is applied on the main thread, because it updates views.
            launch(Dispatchers.Main) { applyHomeWifiState(st) }
        }
    }

    private fun maybeOpenHomeWifiGraph() {
        // The one-shot flag is consumed only when the page can run the call; otherwise it stays
        // pending for the next onResume or board ready.
        if (!HomeWifiActivity.openGraphPending || !pageReady || rendererGone) return
        HomeWifiActivity.openGraphPending = false

        web.evaluateJavascript(
            "try{if(window.AirlertHomeWifi&&window.AirlertHomeWifi.open){window.AirlertHomeWifi.open();}}catch(e){}", null)
    }

    private fun refreshArcTick() {
        val now = System.currentTimeMillis()
        if (now - lastArcFetchMs < 110_000) return
        lastArcFetchMs = now
        val creds = app.keyStore.load() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            // Any failure, including an Error, becomes null and leaves the previous lastArcJson in
            // place.
            val j = try {
                app.api.arcStatus(creds)
            } catch (_: Throwable) {
                null
            } ?: return@launch
            lastArcJson = j
            launch(Dispatchers.Main) {
                applyArcTickStatus(j, this@LiveBoardWebActivity)
            }
        }
    }

    private fun showArcDialog() {
        val j = lastArcJson
        val links = j?.optJSONArray("links")
        val sb = StringBuilder()
        // No cached reply, a missing links array or an empty one all produce the same "not
        // configured" line.
        if (j == null || links == null || links.length() == 0) {
            sb.append("No ARC is configured for this account's hubs.")
        } else {
            val n = links.length()
            for (i in 0 until n) {
                // Each link adds a provider and account line, a status line, an optional "Live
                // since" line and up to its full list of recent rows; blank lines separate links
                // but do not follow the last one.
                val link = links.optJSONObject(i) ?: continue
                val provider = link.optString("provider", "ARC")
                sb.append(provider).append(" · account ")
                    .append(link.optString("account_id")).append('\n')
                val liveOk = link.optBoolean("systems_ok")
                sb.append(if (liveOk) "Status: LIVE · systems OK" else "Status: LIVE · CHECK CONFIG").append('\n')
                val since = link.optString("live_since")
                if (since.isNotBlank()) {
                    sb.append("Live since: ").append(since).append('\n')
                }
                val recent = link.optJSONArray("recent")
                if (recent != null && recent.length() > 0) {
                    sb.append("\nLast ARC interactions:\n")
                    val m = recent.length()
                    for (j2 in 0 until m) {
                        val row = recent.optJSONObject(j2) ?: continue
                        sb.append("• ").append(row.optString("sent_at")).append(' ')
                            .append(row.optString("message").take(80))
                        // The parenthesis opened here is closed by the ")" appended after the
                        // response part, giving for example "• 10:01 test (sent, ARC responded in
                        // 12s)".
                        sb.append(if (row.optBoolean("success")) " (sent" else " (SEND FAILED")
                        if (row.optBoolean("responded")) {
                            sb.append(", ARC responded")
                            // A missing response_seconds defaults to -1, which hides the timing
                            // but keeps "ARC responded".
                            val secs = row.optInt("response_seconds", -1)
                            if (secs >= 0) sb.append(" in ").append(secs).append("s")
                        } else {
                            sb.append(", no ARC response yet")
                        }
                        sb.append(")\n")
                    }
                } else {
                    sb.append("\nNo outbound ARC messages recorded yet.\n")
                }
                if (i < n - 1) sb.append('\n')
            }
        }
        AlertDialog.Builder(this)
            .setTitle("ARC status")
            .setMessage(sb.toString().trim())
            .setPositiveButton("Close", null)
            .show()
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = lifecycleScope.launch {
            // Ticks every 12 s until the board is ready, then every 25 s. Each tick pings the
            // renderer and the throttled refreshes first; without credentials the tick skips the
            // heartbeat and does not advance seq.
            var seq = 0
            while (isActive) {
                // Shorter interval until the page has loaded.
                delay(if (pageReady) 25_000L else 12_000L)
                pingRenderer()
                refreshArcTick()
                refreshHomeWifiTick()
                val creds = app.keyStore.load() ?: continue
                seq += 1
                withContext(Dispatchers.IO) {
                    // The heartbeat itself runs on IO with a sequence number that counts only the
                    // ticks that had credentials.
                    heartbeatTick(this@LiveBoardWebActivity, seq, creds)
                }
            }
        }
    }

    private fun registerNetworkWatch() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // NetworkCallback methods run off the main thread, so each body is posted to the UI thread
        // before it touches views or state.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                runOnUiThread {
                    netDrops.onAvailable(networkTypeName())
                    applyOfflineAwareCacheMode()
                    clearOfflineOutage()
                    // A new network while the board is not ready schedules a bridge in 600 ms;
                    // with the board up and the panel hidden only the status returns to "Live".
                    if (!pageReady) {
                        setStatus("Connecting")
                        scheduleReconnect(600L)
                    } else if (!offlinePanelVisible) {
                        setStatus("Live")
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    val internetStillUp = isNetworkUsable()
                    netDrops.onLost(networkTypeName(), internetStillUp)
                    // Losing one network while another still has internet is logged but otherwise
                    // ignored.
                    if (internetStillUp) return@runOnUiThread
                    applyOfflineAwareCacheMode()
                    noteOfflineOutage()
                    setStatus(
                        if (!pageReady && !offlinePanelVisible) "Waiting for internet…"
                        else "Dashboard · waiting for internet…",
                    )
                }
            }
        }
        networkCallback = cb
        try {
            cm.registerNetworkCallback(req, cb)
        } catch (_: Exception) {
        }
    }

    private fun unregisterNetworkWatch() {
        val cb = networkCallback ?: return
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(cb)
        } catch (_: Exception) {
        }
        networkCallback = null
    }

    fun isNetworkUsable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Checks only the INTERNET capability of the active network, not whether the network was
        // validated, so a network that cannot actually reach the internet still counts as usable.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun networkTypeName(): String {
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork ?: return "none"
            val caps = cm.getNetworkCapabilities(net) ?: return "none"
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun injectBridgeHint() {
        // Sets the native-shell flags on the page window after each page finish. A non-blank
        // forceJson is inserted verbatim as a JavaScript expression, so it must be valid JSON; a
        // blank value leaves that assignment out.
        val forceJson = SupplierStore(this).optionsOffForceJson()
        val script = """
            (function(){
              try {
                window.__AIRLERT_LIVE_NATIVE = true;
                window.__airlertLiveNative = 1;
                window.__AIRLERT_ANDROID_SHELL = true;
                window.__airlertApkUltraMinimal = 0;
                /* Keep SW ON so Saved Messages + board shell work with no internet. */
                window.__airlertSkipSwRegisterOnApk = 0;
                window.__airlertSkipSavedMsgBgSync = 0;
                ${if (forceJson.isNotBlank()) "window.__airlertOptionsForce = $forceJson;" else ""}
              } catch(e) {}
            })();
        """.trimIndent()
        web.evaluateJavascript(script, null)
    }

    /** When offline, prefer WebView disk cache before touching the network. */
    fun applyOfflineAwareCacheMode() {
        try {
            // Called before each load and on every network change, because the mode set in
            // setupWebView is only correct at the moment it was set.
            web.settings.cacheMode = if (isNetworkUsable()) {
                WebSettings.LOAD_DEFAULT
            } else {
                WebSettings.LOAD_CACHE_ELSE_NETWORK
            }
        } catch (_: Exception) {
        }
    }

    fun lastBoardUrl(): String? {
        return try {
            getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).getString(PREF_LAST_BOARD_URL, null)
                ?.takeIf { it.startsWith("http") }
        } catch (_: Exception) {
            null
        }
    }

    private fun rememberBoardUrl(url: String) {
        // Non-http URLs are never stored, so lastBoardUrl only returns web URLs.
        if (!url.startsWith("http")) return
        try {
            getSharedPreferences(SHELL_PREFS, MODE_PRIVATE)
                .edit()
                .putString(PREF_LAST_BOARD_URL, url)
                .apply()
        } catch (_: Exception) {
        }
    }

    /** Appends the digits of the intent's focus_data_id extra to the URL as a query parameter. */
    fun withFocusDataId(url: String): String {
        val raw = (intent?.getStringExtra(EXTRA_FOCUS_DATA_ID) ?: "").filter { it.isDigit() }
        if (raw.isEmpty() || raw.length > 20) return url
        if (url.contains("focus_data_id=")) return url
        val sep = if (url.contains('?')) "&" else "?"
        return "${url}${sep}focus_data_id=$raw"
    }

    fun noteOfflineOutage() {
        // Only the first call of an outage sets the start time; each call then restarts the notice
        // loop from the same start.
        if (offlineSinceMs <= 0L) offlineSinceMs = System.currentTimeMillis()
        armOfflineNoticeTimer()
    }

    private fun clearOfflineOutage() {
        offlineSinceMs = 0L
        // Cancelling the loop and hiding the bar are both part of ending an outage; the loop also
        // calls this when it sees the network come back.
        offlineNoticeJob?.cancel()
        offlineNoticeJob = null
        try {
            binding.offlineNoticeBar.visibility = View.GONE
            binding.offlineNoticeBar.text = ""
        } catch (_: Exception) {
        }
    }

    private fun armOfflineNoticeTimer() {
        if (offlineSinceMs <= 0L) return
        offlineNoticeJob?.cancel()
        // Refresh the notice bar every 15 s while the outage lasts.
        offlineNoticeJob = lifecycleScope.launch {
            // The loop refreshes the bar every 15 s and stops once the outage is cleared or the
            // network is usable again.
            while (isActive && offlineSinceMs > 0L && !isNetworkUsable()) {
                val missingMs = System.currentTimeMillis() - offlineSinceMs
                binding.offlineNoticeBar.visibility = View.VISIBLE
                binding.offlineNoticeBar.text = buildString {
                    append(getString(R.string.offline_no_signal_line))
                    // For the first 30 seconds only the no-signal line shows; after that the
                    // elapsed time is appended, for example "… for 1m 5s".
                    if (missingMs >= OFFLINE_NOTICE_AFTER_MS) {
                        append(" · ")
                        append(getString(R.string.offline_notice_prefix))
                        append(" for ")
                        append(formatMissingDuration(missingMs))
                    }
                }
                delay(15_000)
            }
            if (isNetworkUsable()) clearOfflineOutage()
        }
    }

    private fun formatMissingDuration(ms: Long): String {
        // Examples: 3,725,000 ms gives "1h 2m", 65,000 ms gives "1m 5s", 9,000 ms gives "9s", and
        // a negative value gives "0s".
        val totalSec = (ms / 1000L).coerceAtLeast(0L)
        val h = totalSec / 3600L
        val m = (totalSec % 3600L) / 60L
        val s = totalSec % 60L
        return when {
            h > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m ${s}s"
            else -> "${s}s"
        }
    }

    private fun setupOfflinePanel() {
        binding.offlineList.layoutManager = LinearLayoutManager(this)
        binding.offlineList.adapter = offlineAdapter
        binding.btnOfflineRetry.setOnClickListener {
            // Retry hides the panel first. Online, it clears the outage and bridges again;
            // offline, it loads the saved board from cache, without the focus id; with no saved
            // URL it reopens the panel.
            hideNativeOfflinePanel()
            if (isNetworkUsable()) {
                clearOfflineOutage()
                connectAndLoad()
            } else {
                val url = lastBoardUrl()
                if (!url.isNullOrBlank()) {
                    applyOfflineAwareCacheMode()
                    web.loadUrl(withOpenAi(url))
                    setStatus("Opening dashboard from device…")
                } else {
                    showNativeOfflinePanel("Dashboard · still no internet")
                }
            }
        }
        binding.btnOfflineBoard.setOnClickListener {
            offlineMode = "board"
            refreshOfflineList()
        }
        binding.btnOfflineMsgCentre.setOnClickListener {
            offlineMode = "msg_centre"
            refreshOfflineList()
        }
        binding.btnOfflineSettings.setOnClickListener {
            startActivity(Intent(this, DiagActivity::class.java))
        }
        binding.btnOfflineShield.setOnClickListener {
            startActivity(SensorBleSettingsActivity.offlineIntent(this))
        }
        applyOfflineTabVisibility()
    }

    private fun applyOfflineTabVisibility() {
        val r = SupplierStore(this).resolved(this)
        binding.btnOfflineBoard.visibility = View.VISIBLE
        binding.btnOfflineMsgCentre.visibility =
            if (r.featureOn("app_summaries", true)) View.VISIBLE else View.GONE
        binding.btnOfflineSettings.visibility =
            if (r.featureOn("app_nav_settings", true)) View.VISIBLE else View.GONE
        binding.btnOfflineShield.visibility =
            if (r.featureOn("app_programmer", true)) View.VISIBLE else View.GONE
        // If the Message Centre tab is switched off while it is selected, the panel falls back to
        // the board tab.
        if (offlineMode == "msg_centre" && !r.featureOn("app_summaries", true)) {
            offlineMode = "board"
        }
    }

    fun showNativeOfflinePanel(status: String? = null) {
        // Marks an outage as well, so the notice bar runs while the panel is up.
        offlinePanelVisible = true
        noteOfflineOutage()
        binding.offlineTitle.text = getString(R.string.offline_panel_title)
        binding.offlineAccount.text = AccountProfileStore.displayLine(this)
        applyOfflineTabVisibility()
        refreshOfflineList()
        binding.offlinePanel.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the WebView laid out at its size behind the panel.
        web.visibility = View.INVISIBLE
        setStatus(status ?: "Dashboard · on this device")
    }

    private fun refreshOfflineList() {
        binding.offlineAccount.text = AccountProfileStore.displayLine(this)
        val messages: List<LiveMessage>
        val lastContactMs: Long
        // The Message Centre tab lists the cached outbound log and the board tab lists the cached
        // message feed; each sets its own subtitle and empty-state text, and whether a cache
        // exists decides if a last-contact line is shown.
        if (offlineMode == "msg_centre") {
            val out = OutboundLogCache.load(this)
            // The cached list is copied into a new list; a missing cache leaves it empty.
            messages = mutableListOf<LiveMessage>().apply { out?.messages?.let { addAll(it) } }
            lastContactMs = out?.savedAtMs ?: 0L
            val hasLastContact = out != null
            binding.offlineSubtitle.text = when {
                messages.isNotEmpty() && hasLastContact ->
                    LastContact.msgCentreLine(lastContactMs)
                messages.isNotEmpty() ->
                    "Message Centre kept on this device"
                else ->
                    getString(R.string.offline_empty_msg_centre)
            }
            binding.offlineEmpty.text = getString(R.string.offline_empty_msg_centre)
        } else {
            val cache = MessageFeedCache.load(this)
            messages = cache?.messages ?: emptyList()
            lastContactMs = cache?.lastContactMs ?: 0L
            val hasLastContact = cache != null
            binding.offlineSubtitle.text =
                if (hasLastContact) LastContact.boardLine(lastContactMs)
                else getString(R.string.offline_panel_subtitle)
            binding.offlineEmpty.text = when {
                // A missing cache means this login never synced, which gets its own empty-state
                // wording.
                cache == null -> "No saved messages for this login yet. Connect to AIRlert once to download them."
                else -> getString(R.string.offline_empty)
            }
        }
        showOfflineStripAndSummary(messages, lastContactMs)
        // The adapter always receives a list, even an empty one, so no rows from a previous tab
        // remain.
        if (messages.isNotEmpty()) {
            offlineAdapter.submit(messages)
            binding.offlineList.visibility = View.VISIBLE
            binding.offlineEmpty.visibility = View.GONE
        } else {
            offlineAdapter.submit(emptyList())
            binding.offlineList.visibility = View.GONE
            binding.offlineEmpty.visibility = View.VISIBLE
        }
    }

    private fun showOfflineStripAndSummary(
        rows: List<LiveMessage>,
        lastContactMs: Long,
    ) {
        val stripText = LastContact.strip(lastContactMs, rows.size)
        binding.offlineStrip.text = stripText
        // The strip is hidden when LastContact.strip returns blank text.
        binding.offlineStrip.visibility = if (stripText.isBlank()) View.GONE else View.VISIBLE

        // The summary block is shown only on the board tab and only when there are rows; the
        // header is followed by the summary lines, each on its own line.
        if (rows.isNotEmpty() && offlineMode == "board") {
            val offlineSummary = OfflineSummary.build(
                rows,
                lastContactMs,
                System.currentTimeMillis(),
            )
            binding.offlineSummary.text = offlineSummary.header +
                if (offlineSummary.lines.isEmpty()) ""
                else "\n" + offlineSummary.lines.joinToString("\n")
            binding.offlineSummary.visibility = View.VISIBLE
        } else {
            binding.offlineSummary.visibility = View.GONE
        }
    }

    private fun hideNativeOfflinePanel() {
        offlinePanelVisible = false
        binding.offlinePanel.visibility = View.GONE
        web.visibility = View.VISIBLE
    }

    fun rememberAccount(
        username: String,
        role: String?,
        label: String,
        keyId: String?,
        simple: Boolean? = null,
    ) {
        // The profile is always saved, with null role and keyId stored as empty strings; blank
        // usernames and labels are not written to the key store, so existing ones are kept.
        AccountProfileStore.save(this, username, role.orEmpty(), label, keyId.orEmpty(), simple)
        if (!username.isBlank()) {
            try {
                app.keyStore.saveUsername(username)
            } catch (_: Exception) {
            }
        }
        if (!label.isBlank()) {
            try {
                app.keyStore.saveLabel(label)
            } catch (_: Exception) {
            }
        }
    }

    private fun handleNativeAccountSwitch(match: String, swapped: Boolean) {
        // Without a saved account on this phone the switch needs the server.
        if (!swapped && !isNetworkUsable()) {
            slog("switch vault miss offline match=$match → stay signed in")
            tellOfflineSwitchNeedsServer()
            return
        }

        // Drop the old session and stop the page before switching.
        try { app.cookieJar.clear() } catch (_: Exception) {}
        // The old page is stopped and blanked before any switch, so the previous account's board
        // does not stay on screen.
        try { web.stopLoading(); web.loadUrl("about:blank") } catch (_: Exception) {}

        // Saved credentials on this phone: swap to them, then show saved data
        // offline or re-bridge online.
        if (swapped && app.keyStore.hasCredentials()) {
            val keyId = app.keyStore.load()?.keyId
            // A missing keyId is passed as an empty string; any failure is ignored and the switch
            // goes on.
            runCatching { SupplierStore(this).applySavedForAccount(this, keyId ?: "") }
            if (!isNetworkUsable()) {
                slog("switch vault hit offline match=$match → saved copy")
                // bridging is forced off so the connectAndLoad call below is not skipped by its
                // guard.
                bridging = false
                binding.progress.visibility = View.GONE
                offlineMode = "board"
                showNativeOfflinePanel("Signed in on this phone · saved data")
                return
            }
            slog("switch vault hit match=$match → rebridge")
            bridging = false
            hideNativeOfflinePanel()
            setStatus("Switching account…")
            binding.progress.visibility = View.VISIBLE
            connectAndLoad()
            return
        }

        slog("switch vault miss match=$match → setup")
        // Clearing the keys before goSetup means that cancelling sign-in cannot bring back the
        // previous account.
        try { app.keyStore.clear() } catch (_: Exception) {}
        goSetup(match)
    }

    private fun tellOfflineSwitchNeedsServer() {
        val msg = getString(R.string.offline_switch_needs_server)
        setStatus(msg)
        runCatching {
            AlertDialog.Builder(this)
                .setTitle(R.string.offline_switch_needs_server_title)
                .setMessage(R.string.offline_switch_needs_server)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /**
     * Fetches up to 80 outbound entries on IO and saves them for the offline Message Centre tab;
     * no credentials or no network means nothing happens, and failures are dropped.
     */
    private fun warmOutboundCache() {
        val creds = app.keyStore.load() ?: return
        if (!isNetworkUsable()) return
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val res = app.api.outboundLogs(creds, 80)
                OutboundLogCache.save(this@LiveBoardWebActivity, res.messages)
            }
        }
    }

    private fun openSavedMessagesOffline() {
        // Offline, or when the feed cache already has messages, the native panel is shown instead
        // of loading the web page.
        if (!isNetworkUsable()) {
            offlineMode = "board"
            showNativeOfflinePanel("Dashboard · saved on device")
            return
        }
        val cached = MessageFeedCache.load(this)
        if (cached?.messages?.isNotEmpty() == true) {
            offlineMode = "board"
            showNativeOfflinePanel("Dashboard · saved messages")
            return
        }
        val u = web.url ?: ""
        val boardU = lastBoardUrl().orEmpty()
        val saved = when {
            u.contains("/iot_live") -> u.substringBefore("/iot_live") + "/iot_live/saved-messages.html"
            boardUrl.orEmpty().contains("/php/") -> boardUrl!!.substringBefore("/php/") + "/php/iot_live/saved-messages.html"
            boardU.contains("/php/") -> boardU.substringBefore("/php/") + "/php/iot_live/saved-messages.html"
            else -> "https://live.board.example/php/iot_live/saved-messages.html"
        }
        applyOfflineAwareCacheMode()
        setStatus("Opening saved messages…")
        hideNativeOfflinePanel()
        web.loadUrl(saved)
    }

    // Native-shell state for the diagnostics report.
    private fun nativeDebugInfo(): String {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val an = cm.activeNetwork
        val caps = an?.let { cm.getNetworkCapabilities(it) }
        val netType = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
        return buildString {
            appendLine("=== AIRlert LIVE native shell ===")
            appendLine("apk: 1.5.4 (vc68) production")
            appendLine("time: ${Date()}")
            // validated reports whether the system confirmed internet access on the active
            // network, which isNetworkUsable does not check.
            appendLine("pageReady=$pageReady bridging=$bridging rendererRestarts=${rendererRestarts} network=$netType validated=${caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true}")
            appendLine("webViewUrl=${runCatching { web.url }.getOrElse { "?" }}")
            appendLine("boardUrl=$boardUrl")
            appendLine("statusBar='${binding.statusText.text}'")
            val sent = jsPingSentMs; val pong = lastJsPongMs
            // -1 s means no ping has been sent or no pong received since the last reset.
            appendLine("jsPing sentAgo=${if (sent > 0) (System.currentTimeMillis() - sent) / 1000 else -1}s pongAgo=${if (pong > 0) (System.currentTimeMillis() - pong) / 1000 else -1}s")
        }
    }

    // Summarises the shell's state as a short verdict.
    private fun healthVerdict(): String {
        val now = System.currentTimeMillis()
        val jsRenderFrozenSec =
            if (lastJsPongMs > 0) (now - lastJsPongMs) / 1000 else -1L
        val hbAgeSec = if (lastHbOkMs > 0) (now - lastHbOkMs) / 1000 else -1L
        val lines = ArrayList<String>()
        lines += "=== VERDICT ==="
        // Only the first matching line is used: a running bridge outranks a board that never
        // became ready, which outranks a frozen page over 70 s, the same limit as
        // JS_PING_RENDERER_TIMEOUT_MS.
        when {
            bridging -> lines += "• Stuck authenticating the App Key (session bridge in progress)."
            !pageReady -> lines += "• Board page NEVER became ready — boot sequence incomplete."
            jsRenderFrozenSec > 70 -> lines += "• Web page is FROZEN (no JS response for ${jsRenderFrozenSec}s) — renderer hung."
            else -> lines += "• Shell looks healthy — if the board is blank, the fault is inside the web page (see page section)."
        }
        if (rendererRestarts > 0) lines += "• Renderer crashed/restarted $rendererRestarts time(s) recently — device memory pressure likely."
        // The link line compares the heartbeat success and failure counts; any failure marks the
        // link as shaky and quotes the last error.
        lines += when {
            hbOkCount == 0 && hbFailCount == 0 -> "• No heartbeats sent yet this session."
            hbFailCount == 0 -> "• Server link GOOD ($hbOkCount heartbeats OK, last ${hbAgeSec}s ago)."
            else -> "• Server link SHAKY: $hbOkCount OK / $hbFailCount failed, last error: $lastHbError"
        }
        return lines.joinToString("\n")
    }

    // Takes n screenshots gapMs apart and compares their hashes to tell a
    // static page from a moving one.
    private suspend fun captureScreenshotBurst(n: Int = 3, gapMs: Long = 1500): String {
        val results = ArrayList<String>()
        val hashes = ArrayList<Long>()
        val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.UK).format(Date())
        // Each frame is captured on the main thread with frame summaries numbered from 1; the
        // delay runs only between frames, so n frames take about (n - 1) × gapMs.
        repeat(n) { idx ->
            val i = idx + 1
            // The capture touches the WebView, so it runs on Main; delay() between
            // frames suspends without blocking Main.
            val line = withContext(Dispatchers.Main) {
                captureBurstFrameSummary(i, hashes, ts)
            }
            results.add(line)
            if (i < n) delay(gapMs)
        }
        // Compares the hashes that captureBurstFrameSummary added. Example for four hashes:
        // [a,a,a,a] is identical, [a,b,c,d] is animating, and [a,a,b,a] gives "2 distinct frames
        // of 4". With fewer than two hashes no verdict is added.
        if (hashes.size >= 2) {
            val distinct = hashes.distinct().size
            results.add(when (distinct) {
                1 -> "screens IDENTICAL across ${hashes.size} frames — page is static/stuck."
                hashes.size -> "every frame different — page is animating (possible transition loop if it never settles)."
                else -> "$distinct distinct frames of ${hashes.size} — some movement (spinner or partial loop)."
            })
        }
        // The header uses integer seconds: 4 frames 1600 ms apart print "4 over 4s" (4800 ms /
        // 1000).
        return "=== screenshots (${n} over ${(n - 1) * gapMs / 1000}s) ===\n" + results.joinToString("\n")
    }

    /**
     * PixelCopy is async; bridged to suspend via a cancellable continuation.
     * Falls back to a software draw when the copy fails; returns null only if that fails too.
     */
    internal suspend fun captureWebViewFrame(w: Int, h: Int): Bitmap? {
        // Copies the WebView's rectangle in window coordinates, so a hardware-drawn page is
        // captured as shown; the bitmap is recycled when the copy fails.
        if (window != null) {
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val pos = IntArray(2)
            web.getLocationInWindow(pos)
            val webRect = Rect(pos[0], pos[1], pos[0] + w, pos[1] + h)

            val ok = suspendCancellableCoroutine<Boolean> { cont ->
                try {
                    PixelCopy.request(
                        window,
                        webRect,
                        bmp,
                        PixelCopy.OnPixelCopyFinishedListener { result ->
                            cont.resume(result == PixelCopy.SUCCESS)
                        },
                        Handler(Looper.getMainLooper())
                    )
                } catch (e: Exception) {
                    // A request that throws resumes with false at once, so the caller is not left
                    // suspended.
                    cont.resume(false) { _ -> }
                }
            }

            if (ok) return bmp
            bmp.recycle()
        }

        // Fallback: software draw (blank for SurfaceView/GL video, but non-crashing)
        return runCatching {
            // The fallback draws the view into a software canvas; it returns null only if this
            // also throws.
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            web.draw(canvas)
            bmp
        }.getOrNull()
    }

    internal fun saveBitmapToGallery(bitmap: Bitmap, name: String): Boolean {
        return try {
            // From Android Q the image is inserted through MediaStore under a Pictures subfolder;
            // a null URI or null stream returns false. Older releases write the file to the cache
            // directory. The quality value is ignored because PNG is lossless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/AIRlert")
                }
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                contentResolver.openOutputStream(uri)?.use { os ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 95, os)
                } ?: return false
                true
            } else {
                // Older releases: the PNG goes to the app cache dir
                val file = File(cacheDir, name)
                FileOutputStream(file).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 95, fos)
                }
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns the page's window.__airlertDiagSnapshot() output via callback.
     * The callback is one-shot: whichever of the page answer, the evaluate failure
     * or the 3s timeout comes first is delivered, the rest are dropped.
     */
    private fun pageSnapshotAsync(onDone: (String) -> Unit) {
        // All three delivery paths run on the main thread, so a plain flag is enough: if the page
        // answers after 1 s, the 3-second placeholder is dropped.
        var delivered = false
        fun finish(s: String) {
            if (!delivered) {
                delivered = true
                onDone(s)
            }
        }
        // Guarded: on a dead/dying renderer the evaluate call can throw instead of
        // just never calling back — the caller must still get its one callback,
        // otherwise the health-report gate never reopens.
        try {
            web.evaluateJavascript("(function(){try{return window.__airlertDiagSnapshot?window.__airlertDiagSnapshot():'(page loaded but has no black box - old cached page?)';}catch(e){return 'page snapshot failed: '+e;}})()") { raw ->
                // evaluateJavascript returns JSON-encoded string → unquote it
                val result = if (raw == null || raw == "null") {
                    "(no response from page)"
                } else {
                    try {
                        // The page result arrives as a JSON string literal, so for example
                        // "\"ok\\nfine\"" becomes ok and fine on two lines; anything that fails to
                        // parse is used as it came.
                        JSONTokener(raw).nextValue()?.toString() ?: raw
                    } catch (_: Exception) {
                        raw
                    }
                }
                finish(result)
            }
        } catch (e: Exception) {
            finish("(webview evaluate failed - renderer dead)")
        }
        // If the page never answers, deliver the placeholder after 3s.
        binding.root.postDelayed(
            { finish("(page did not respond within 3s - renderer frozen or dead)") },
            3_000L
        )
    }

    /**
     * Builds the full health report (verdict, native info, shell timelines, last crash,
     * screenshot burst result and page snapshot) and copies it to the clipboard; shares
     * the text via the bridge if the clipboard fails.
     */
    private fun copyHealthReport() {
        // The gate is reopened only inside the snapshot callback, which pageSnapshotAsync always
        // calls once within about 3 seconds, so it cannot stay closed.
        if (healthReportRunning) return
        healthReportRunning = true
        Toast.makeText(this, "Building health report — taking 4 screenshots over 5s…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            // Four frames 1600 ms apart take about 4.8 s; the other sections are read after the
            // burst.
            val screenshots = captureScreenshotBurst(4, 1600L)
            val verdict = healthVerdict()
            val native = nativeDebugInfo()
            // The log is read under the same lock slog uses, so no line is half-written in the
            // report.
            val timeline = synchronized(shellLog) { shellLog.joinToString("\n") }
            val prefs = getSharedPreferences(SHELL_PREFS, Context.MODE_PRIVATE)
            val lastCrash = prefs.getString("last_crash", "") ?: ""
            val previousLog = prefs.getString("shell_log_previous", "") ?: ""
            pageSnapshotAsync { page ->
                val report = listOf(
                    "===== AIRlert LIVE HEALTH REPORT =====",
                    verdict,
                    "",
                    native,
                    "=== shell timeline (this session) ===",
                    if (timeline.isBlank()) "(empty)" else timeline,
                    "",
                    "=== previous session (before last restart/crash) ===",
                    if (previousLog.isBlank()) "(none recorded)" else previousLog,
                    "",
                    "=== last crash ===",
                    if (lastCrash.isBlank()) "(no crash recorded)" else lastCrash,
                    "",
                    screenshots,
                    "",
                    page,
                    "===== END REPORT ====="
                ).joinToString("\n")
                try {
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The report goes to the clipboard; if that throws, it is shared as text
                    // through the bridge instead.
                    cm.setPrimaryClip(ClipData.newPlainText("AIRlert LIVE health report", report))
                    Toast.makeText(
                        this@LiveBoardWebActivity,
                        "Health report copied — paste it into the support chat. Screenshots are in Gallery → Pictures/AIRlert.",
                        Toast.LENGTH_LONG
                    ).show()
                } catch (_: Exception) {
                    bridge?.shareText("AIRlert LIVE health report", report)
                }
                healthReportRunning = false
            }
        }
    }

    /**
     * Copies the native debug info plus the page's black box (window.__airlertDiagSnapshot)
     * to the clipboard for one paste into the support chat; shares the text via the
     * bridge if the clipboard fails.
     */
    private fun copyDebugSnapshot() {
        val native = nativeDebugInfo()
        // Native info is taken before the page answers, so the two halves may differ by up to the
        // 3-second timeout.
        pageSnapshotAsync { page ->
            val report = native + "\n" + page
            try {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("AIRlert LIVE debug snapshot", report))
                Toast.makeText(this, "Debug snapshot copied — paste it into the support chat", Toast.LENGTH_LONG).show()
            } catch (_: Exception) {
                bridge?.shareText("AIRlert LIVE debug snapshot", report)
            }
        }
    }

    /**
     * Silent failure report (bg_fail), fire-and-forget on IO: telemetry failures are
     * swallowed and never surface in the UI.
     */
    private fun reportFail(msg: String) {
        // Nothing is sent without credentials; the message is cut to 400 characters and any send
        // failure is dropped.
        val creds = app.keyStore.load() ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                app.api.postEvent(
                    creds,
                    JSONObject()
                        .put("event_type", "bg_fail")
                        .put("severity", "warning")
                        .put("message", msg.take(400))
                        .put("apk_version", "1.5.4")
                )
            }
        }
    }

    internal fun setStatus(text: String) {
        // Connection messages go through LoadingStatusController, which keeps the spinner running.
        // Final states ("Live", "Dashboard…", "Connected…", "User Ops…", "Board keeps…") stop the
        // spinner but keep its text, then write the status directly; any other text is only
        // written directly.
        val liveConnectionMessages = setOf(
            "Connecting",
            "Signing in",
            "Loading board",
            "Fetching messages",
            "Checking hub",
            "Waiting for server",
            "No internet",
            "Retrying",
            "Almost done",
            "Sign in again",
        )
        if (::loadingStatus.isInitialized && text in liveConnectionMessages) {
            loadingStatus.set(text)
        } else {
            if (::loadingStatus.isInitialized && (text == "Live" || text.startsWith("Dashboard") || text.startsWith("Connected") ||
                    text.startsWith("User Ops") || text.startsWith("Board keeps"))
            ) {
                loadingStatus.stopSpinnerKeepText()
            }
            binding.statusText.text = text
            binding.statusText.contentDescription = text
        }
    }

    private fun askBestExperiencePermissions() {
        // Only the permissions still missing are requested; with none missing, no dialog opens.
        val missing = DevicePermissions.missingForBestExperience(this)
        if (missing.isNotEmpty()) {
            runtimePermissions.launch(missing)
        }
    }

    /**
     * Reads the app's requested-permission list; a failed lookup counts as not declared, so the
     * page's camera request is denied rather than asked.
     */
    private fun hasDeclaredCameraPermission(): Boolean = try {
        val pi = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        pi.requestedPermissions?.contains(Manifest.permission.CAMERA) == true
    } catch (_: Exception) {
        false
    }

    private fun askCameraPermission() {
        // Asks only when the camera permission is declared and not yet granted.
        if (DevicePermissions.hasCameraPermission(this) || !hasDeclaredCameraPermission()) return
        runtimePermissions.launch(arrayOf(Manifest.permission.CAMERA))
    }

    private fun captureBoardJpegForJs() {
        if (!::binding.isInitialized) return
        // Sizes are clamped to at least 1 pixel, so a view that has not been laid out still gives
        // a valid bitmap.
        val w = web.width.coerceAtLeast(1)
        val h = web.height.coerceAtLeast(1)
        lifecycleScope.launch {
            val bmp = captureWebViewFrame(w, h)
            val dataUrl = if (bmp != null) {
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 78, out)
                bmp.recycle()
                "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            } else {
                ""
            }
            // JSONObject.quote escapes the data URL into a string literal that can be placed
            // directly into the script.
            val quoted = JSONObject.quote(dataUrl)
            web.evaluateJavascript(
                "(function(){try{if(window.__airlertNativeBoardShot){window.__airlertNativeBoardShot($quoted);}}" +
                    "catch(e){}})()",
                null,
            )
        }
    }

    private fun openCaptureSettings() {
        // Undeclared camera permission opens the app details screen; a declared but missing one
        // asks at runtime; a granted one also opens app details. Any failure to open settings asks
        // for the best-experience set instead.
        if (!hasDeclaredCameraPermission()) {
            try {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", packageName, null)
                })
            } catch (_: Exception) {
                askBestExperiencePermissions()
            }
            return
        }
        if (!DevicePermissions.hasCameraPermission(this)) {
            runtimePermissions.launch(arrayOf(Manifest.permission.CAMERA))
            return
        }
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
            })
        } catch (_: Exception) {
            askBestExperiencePermissions()
        }
    }

    private fun finishPendingWebPermission() {
        // The field is cleared before granting or denying, so one request is never answered twice.
        pendingWebPermission?.let { p ->
            pendingWebPermission = null
            if (DevicePermissions.hasCameraPermission(this) &&
                p.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
            ) {
                p.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            } else {
                p.deny()
            }
        }
    }

    private fun goAirlertHome() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity and removes the
        // activities above it, instead of starting another copy.
        startActivity(
            Intent(this, HomeActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
    }

    /** Clears cookies and opens sign-in, prefilled with the given username when it is not blank. */
    private fun goSetup(prefillUsername: String = "") {
        try {
            // Cookies are cleared before sign-in, so the next bridge starts without the old
            // session; any failure to clear is ignored.
            app.cookieJar.clear()
        } catch (_: Exception) { /* ignore */ }
        startActivity(
            Intent(this, SignInActivity::class.java).apply {
                if (prefillUsername.isNotBlank()) {
                    putExtra("airlert_signin_username", prefillUsername.trim())
                }
            },
        )
        // This activity always finishes, so Back from sign-in does not return to the board.
        finish()
    }

    /** Clears cookies and opens sign-in as signed out, prefilled with the stored username. */
    private fun signOutToSignIn() {
        try {
            app.cookieJar.clear()
        } catch (_: Exception) { /* best effort */ }
        startActivity(
            Intent(this, SignInActivity::class.java)
                .putExtra("airlert_signed_out", true)
                .putExtra("airlert_signin_username", app.keyStore.loadUsername()),
        )
        finish()
    }

    private fun updateReturnBoardChrome(url: String) {
        if (!::binding.isInitialized) return
        // Examples: ".../user_ops_dashboard.php" and ".../php/reports/x.php" show the button;
        // ".../php/iot_live/...", ".../php/login.php" and about:blank hide it.
        val show = url.contains("user_ops_dashboard", ignoreCase = true) ||
            (url.contains("/php/", ignoreCase = true) &&
                !url.contains("iot_live", ignoreCase = true) &&
                !url.contains("login.php", ignoreCase = true) &&
                !url.contains("about:blank", ignoreCase = true))
        binding.btnReturnBoard.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun evictThenLoad(view: WebView, url: String) {
        // Order matters: the snapshot covers the swap, memory is freed, the pending URL and
        // history flag are set before about:blank loads so its events are ignored, and the real
        // URL is posted to load afterwards. A second call before the post runs replaces the
        // pending URL, so only the latest one loads.
        slog("side page: drop the other page from the renderer before ${url.substringAfterLast('/').take(60)}")
        // Show the snapshot while the page is swapped.
        showSnapshotIfAny(force = true)
        runCatching { view.clearCache(false) }
        runCatching { @Suppress("DEPRECATION") view.freeMemory() }
        pendingSidePageUrl = url
        dropHistoryOnNextFinish = true
        try { view.stopLoading() } catch (_: Exception) {}
        try { view.loadUrl("about:blank") } catch (_: Exception) {}
        view.post {
            if (isFinishing || isDestroyed) return@post
            val next = pendingSidePageUrl
            pendingSidePageUrl = ""
            if (next.isNotBlank()) {
                try { view.loadUrl(next) } catch (_: Exception) {}
            }
        }
    }

    /**
     * User Ops and sibling /php pages live in the same WebView as iot_live.
     *
     * Returns to the live board: loads a fresh board URL when
     * [WebViewSidePageGuard.shouldUseFreshBoardReturn] says so, otherwise goes back in
     * history, otherwise reconnects.
     */
    private fun returnToLiveBoardFromSidePage() {
        if (!::binding.isInitialized) return
        val url = web.url ?: ""
        // Already on the board (and not a User Ops page): only the return button is refreshed.
        if (url.contains("iot_live", ignoreCase = true) &&
            !url.contains("user_ops", ignoreCase = true)
        ) {
            updateReturnBoardChrome(url)
            return
        }
        if (WebViewSidePageGuard.shouldUseFreshBoardReturn(url)) {
            val board = boardUrl ?: lastBoardUrl()
            // A fresh return goes through evictThenLoad with the full board URL; without a known
            // board URL it falls through to history.
            if (!board.isNullOrBlank() && ::web.isInitialized) { evictThenLoad(web, withOpenAi(withFocusDataId(board))); return }
        }
        if (web.canGoBack()) {
            web.goBack()
            // After 400 ms the URL reached by goBack is checked: User Ops or any other non-board,
            // non-blank page leads to a new bridge; a board or blank URL only refreshes the
            // button.
            binding.root.postDelayed({
                val u = web.url ?: ""
                if (u.contains("user_ops_dashboard", ignoreCase = true)) {
                    connectAndLoad()
                    return@postDelayed
                }
                if (!u.contains("iot_live", ignoreCase = true) && u.isNotBlank()) {
                    connectAndLoad()
                    return@postDelayed
                }
                updateReturnBoardChrome(u)
            }, 400L)
        } else {
            connectAndLoad()
        }
    }
}
