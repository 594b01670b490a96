package com.ixdavan.airlertliveboard

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.bridge.AirlertAndroidBridge
import com.ixdavan.airlertliveboard.data.AccountProfileStore
import com.ixdavan.airlertliveboard.data.HostFailover
import com.ixdavan.airlertliveboard.data.LoadingStatusController
import com.ixdavan.airlertliveboard.data.NetworkDropTracker
import com.ixdavan.airlertliveboard.data.StaticAssetCache
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import com.ixdavan.airlertliveboard.ui.MessageAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import kotlinx.coroutines.Job
import org.json.JSONObject

class LiveBoardWebActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FOCUS_DATA_ID = "focus_data_id"
        const val EXTRA_SKIP_GET_STARTED = "skip_get_started"
        private const val PREF_LAST_BOARD_URL = "last_board_url"
        private const val SHELL_PREFS = "airlert_shell_recovery"
        private const val SNAPSHOT_FILE = "board_snapshot.jpg"
        /**
         * 2 * 1024 * 1024 = 2,097,152 bytes, the upper size for the saved board snapshot.
         */
        private const val SNAPSHOT_MAX_BYTES = 2L * 1024 * 1024
        val AUTH_RETRY_BACKOFF_MS = longArrayOf(2_000L, 6_000L, 15_000L)
    }

    internal val app get() = application as AirlertLiveBoardApp

    /**
     * Assigned only once onCreate gets past its early exits, so code reached after a redirect to
     * setup, Ready or offline home must not touch binding or web.
     */
    internal lateinit var binding: ActivityLiveWebBinding
    internal lateinit var web: WebView
    private var bridge: AirlertAndroidBridge? = null
    private var pendingWebPermission: PermissionRequest? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var loadingStatus: LoadingStatusController? = null

    internal var boardUrl: String? = null

    internal var pageReady = false

    internal var offlinePanelVisible = false
    private val offlineAdapter = MessageAdapter()

    private var simpleView = false

    private var boardReadyAtMs = 0L
    private var bootWatchdogJob: Job? = null
    private var consecutive401 = 0
    private var dropHistoryOnNextFinish = false
    internal var hbFailCount = 0
    private var healthReportRunning = false
    private var heartbeatJob: Job? = null
    private var huaweiKeepaliveJob: Job? = null
    private var inPlaceRebuilds = 0
    private var lastArcFetchMs = 0L
    private var lastArcJson: JSONObject? = null
    internal var lastHbOkMs = 0L
    private var lastHomeWifiFetchMs = 0L
    private var lastHuaweiYieldMs = 0L
    private var lastInPlaceRebuildMs = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var offlineNoticeJob: Job? = null
    private var offlineSinceMs = 0L
    private var reconnectJob: Job? = null
    private var rendererGone = false
    private var waitingStatusJob: Job? = null

    private val assetCache by lazy { StaticAssetCache(applicationContext) }
    private var pendingSidePageUrl: String = ""
    internal val hostWalk by lazy {
        HostFailover.Walk(
            HostFailover.defaultHosts(
                "https://board.portal.example/php",
                "https://board.portal.example/php/api/v1/live_board",
            )
        )
    }
    private var hostAttempt = 1
    private var lastHostName = "live"
    private var offlineMode = "board"
    /**
     * 300,000 ms is five minutes.
     */
    private val OFFLINE_NOTICE_AFTER_MS = 300_000L
    private val shellLog = ArrayDeque<String>()
    internal var lastHbError = ""

    /**
     * The grant results are ignored; the pending web permission request is finished whatever the
     * user chose.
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
        // Cleared before use so a later result can never reach a callback the WebView has already
        // been given a value for.
        filePathCallback = null
        if (callback == null) return@registerForActivityResult
        val data = result.data
        var uris: Array<Uri>? = null
        if (result.resultCode == RESULT_OK) {
            val clip = data?.clipData
            // A multi-select result arrives in clipData and takes precedence over the single data
            // URI.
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
        // On cancel or failure uris stays null, which still answers the WebView so it can open
        // another chooser.
        callback.onReceiveValue(uris)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView, so returning here leaves binding and web uninitialised.
        if (!app.keyStore.hasCredentials()) {
            goSetup()
            return
        }
        // The terms waiver still needs the Ready page before any board load.
        if (TermsWaiverPrefs.needsReadyPage(this)) {
            // CLEAR_TASK drops this activity's task, so Back cannot return to an unaccepted board.
            startActivity(
                Intent(this, ReadyActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            )
            finish()
            return
        }
        // Offline with no saved board: open the offline home screen instead.
        if (!com.ixdavan.airlertliveboard.data.NetworkReachability.hasInternet(this)) {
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
        loadingStatus = LoadingStatusController(lifecycleScope, binding.statusText, binding.progress)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setupOfflinePanel()
        val profile = AccountProfileStore.load(this)
        simpleView = profile?.simpleView == true
        applySimpleViewChrome()
        // Show the last captured board snapshot while the page loads.
        showSnapshotIfAny()
        // The snapshot hint consumes taps without doing anything.
        binding.snapshotHint.setOnClickListener { }
        binding.alertsMissedBar.setOnClickListener { fixAlertsMayBeMissed() }
        // Cookies are accepted before the bridge and WebView are set up, ahead of any board load.
        CookieManager.getInstance().setAcceptCookie(true)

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

        setupWebView(web)
        finishCreate()
    }

    private var bridging = false

    private var pendingBridgeBoardUrl: String = ""

    /** Resumes the board load when the picker returns. */
    private val groupPickLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        continueLoadBoardAfterBridge()
    }

    private fun continueLoadBoardAfterBridge() {
        // A URL stashed before the picker wins over boardUrl; with neither set, nothing loads.
        val url = pendingBridgeBoardUrl.ifBlank { boardUrl ?: "" }
        if (url.isBlank()) return
        warmOutboundCache()
        slog("bridge OK load board")
        setStatus("Loading board")
        // Flushed so session cookies are on disk before the board request goes out.
        CookieManager.getInstance().flush()

        // A changed `_cb` cache-bust id means a new portal build: drop the stale WebView cache.
        val cb = Regex("[?&]_cb=([^&]+)").find(url)?.groupValues?.get(1).orEmpty()
        val prefs = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE)
        val prevCb = prefs.getString("last_cb", null)
        // A blank id never clears the cache; on the first run prevCb is null, so any non-blank id
        // clears once.
        if (cb.isNotBlank() && cb != prevCb) {
            slog("cache cleared (_cb $prevCb -> $cb)")
            web.clearCache(true)
            prefs.edit().putString("last_cb", cb).apply()
        }
        // Set after any clearCache so the chosen mode applies to the fresh cache.
        applyOfflineAwareCacheMode()
        web.loadUrl(withOpenAi(withFocusDataId(url)))
        // Started only after loadUrl, so the watchdog times this load.
        startBootWatchdog()
    }

    private var lastJsPongMs = 0L
    private var jsPingSentMs = 0L

    internal var hbOkCount = 0
    private val netDrops = NetworkDropTracker()

    /** In Simple View, appends open=ai to the board URL unless it is already there. */
    internal fun withOpenAi(url: String): String =
        if (simpleView && !url.contains("open=ai")) {
            url + (if (url.contains('?')) "&" else "?") + "open=ai"
        } else url

    /** Appends a timestamped line to the shell log (last 220 lines kept) and persists it. */
    internal fun slog(msg: String) {
        try {
            val stamp = SimpleDateFormat("HH:mm:ss", Locale.UK).format(Date())
            // The joined text is built inside the lock, so the stored log always matches the
            // trimmed deque.
            val joined = synchronized(shellLog) {
                shellLog.addLast("$stamp $msg")
                while (shellLog.size > 220) {
                    shellLog.removeFirst()
                }
                shellLog.joinToString("\n")
            }
            // The whole log is rewritten on each call; failures are swallowed so logging never
            // throws into the caller.
            getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).edit().putString("shell_log_current", joined).apply()
        } catch (_: Exception) {
        }
    }

    /** Keeps the last 60 lines of the current shell log as the previous session's log. */
    private fun rotateShellLog() {
        try {
            val prefs = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE)
            val current = prefs.getString("shell_log_current", "") ?: ""
            val editor = prefs.edit()
            // A blank current log leaves the earlier previous log in place, but current is always
            // removed.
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
     * Kept in preferences rather than fields, so the count survives a process restart.
     */
    private var rendererRestarts: Int
        get() = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).getInt("restarts", 0)
        set(v) {
            getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).edit().putInt("restarts", v).apply()
        }

    private var lastRendererRestartMs: Long
        get() = getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).getLong("last_restart_ms", 0L)
        set(v) {
            getSharedPreferences(SHELL_PREFS, MODE_PRIVATE).edit().putLong("last_restart_ms", v).apply()
        }

    /** Lower-cased hosts of the current portal, the default portal and the known board URLs. */
    private fun portalHostsForCache(): Set<String> {
        // Preserves insertion order and drops duplicates when the board URL shares the portal
        // host.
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
        // An empty or unparseable URL has no host and adds nothing.
        add(boardUrl ?: "")
        add(lastBoardUrl() ?: "")
        return hosts
    }
}
