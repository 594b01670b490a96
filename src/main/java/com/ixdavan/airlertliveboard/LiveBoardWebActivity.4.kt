package com.ixdavan.airlertliveboard

import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.bridge.AirlertAndroidBridge
import com.ixdavan.airlertliveboard.data.HostFailover
import com.ixdavan.airlertliveboard.data.LiveBoardApi
import com.ixdavan.airlertliveboard.data.NetworkReachability
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveBoardWebActivity : AppCompatActivity() {

    lateinit var binding: ActivityLiveWebBinding
    private var bridge: AirlertAndroidBridge? = null
    private var simpleView = false
    private var bridging = false
    var boardUrl: String? = null
    private var reconnectJob: Job? = null
    private var waitingStatusJob: Job? = null
    private var consecutive401 = 0
    private var hostAttempt = 0
    private var lastHostName: String? = null

    private var pendingBridgeBoardUrl: String? = null

    private val groupPickLauncher: ActivityResultLauncher<Intent>

    fun connectAndLoad() {
        val keys = app.keyStore.load()
        if (keys == null) {
            goSetup()
            return
        }
        // Only one bridge call runs at a time. The flag is cleared as soon as the result returns,
        // before either branch runs, so a failure branch can start the next attempt.
        if (bridging) {
            slog("bridge skipped (already in progress)")
            return
        }
        bridging = true
        val host = getHostWalk().current()
        lastHostName = host.name
        slog("bridge start host=${host.name} attempt=$hostAttempt")
        setStatus(HostFailover.statusFor(hostAttempt, 0L, false, false))
        binding.progress.visibility = View.VISIBLE
        waitingStatusJob?.cancel()
        waitingStatusJob = lifecycleScope.launch {
            // Shows a slower-server status only if the bridge is still running after 8 s. The job
            // is cancelled once the result arrives.
            delay(8_000)
            if (isActive && bridging) setStatus("Waiting for server")
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { sessionBridgeResult(this@LiveBoardWebActivity, keys) }
            bridging = false
            waitingStatusJob?.cancel()
            result.fold(
                onSuccess = { bridge ->
                    consecutive401 = 0
                    hostAttempt = 1
                    getHostWalk().onConnected()
                    boardUrl = bridge.boardUrl
                    rememberBoardUrl(bridge.boardUrl)
                    rememberAccount(
                        bridge.username,
                        role = "",
                        label = bridge.label,
                        keyId = bridge.keyId,
                    )
                    val skipGetStarted = intent.getBooleanExtra("skip_get_started", false)
                    val who = withContext(Dispatchers.IO) { who(this@LiveBoardWebActivity, keys) }
                    if (who != null) {
                        rememberAccount(
                            who.username,
                            who.role,
                            who.label.ifBlank { bridge.label },
                            who.keyId,
                            who.simpleView,
                        )
                        // Chrome is rebuilt only when the server's setting differs from the
                        // current one.
                        if (simpleView != who.simpleView) {
                            simpleView = who.simpleView
                            applySimpleViewChrome()
                        }
                        // An account with no hubs is sent to the get-started screen and this
                        // activity ends without loading the board, unless the intent asked to skip
                        // it.
                        if (!skipGetStarted && who.hubCount == 0) {
                            startActivity(Intent(this@LiveBoardWebActivity, GetStartedActivity::class.java))
                            finish()
                            return@launch
                        }
                    }
                    pendingBridgeBoardUrl = bridge.boardUrl
                    slog("bridge OK user=${bridge.username}")
                    val login = withContext(Dispatchers.IO) { login(this@LiveBoardWebActivity) }
                    if (login != null && login.needPick && login.choices.size > 1) {
                        val i = Intent(this@LiveBoardWebActivity, GroupPickActivity::class.java)
                        i.putStringArrayListExtra("group_ids", ArrayList(login.choices.map { it.id }))
                        i.putStringArrayListExtra("group_names", ArrayList(login.choices.map { it.name }))
                        i.putExtra("can_fp", login.canUseFpDefault)
                        i.putExtra("use_fp", login.useFpDefault)
                        groupPickLauncher.launch(i)
                        return@launch
                    }
                    continueLoadBoardAfterBridge()
                },
                onFailure = { err ->
                    binding.progress.visibility = View.GONE
                    slog("bridge FAIL host=${getHostWalk().current().name} ${err.message?.take(90)}")
                    reportFail(err.message ?: "session bridge failed")
                    if (!isNetworkUsable() || !NetworkReachability.hasInternet(this@LiveBoardWebActivity)) {
                        setStatus("No internet")
                        // Offline with a remembered board: retry in 4 s. Offline with nothing
                        // remembered: open the offline home screen instead.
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
                        // 401 is checked first, so a rejected key is never treated as a host
                        // failure and never triggers a host switch.
                        code == 401 -> handleAuthRejected()
                        HostFailover.isTransportFailure(err, code) ->
                            handleTransportFailure(err.message?.take(60) ?: "transport failure")
                        else -> {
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
        slog("bridge 401 #$consecutive401 host=${getHostWalk().current().name}")
        // The nth consecutive 401 uses backoff entry n-1. The 1st waits 2 s, the 2nd 6 s, the 3rd
        // 15 s, and the 4th finds no entry and goes to sign-in.
        val delay = AUTH_RETRY_BACKOFF_MS.getOrNull(consecutive401 - 1)
        if (delay != null) {
            setStatus("Signing in")
            scheduleReconnect(delay)
            return
        }
        // Pending retries and status timers are stopped so they cannot restart the bridge after
        // leaving for setup.
        reconnectJob?.cancel()
        waitingStatusJob?.cancel()
        binding.progress.visibility = View.GONE
        setStatus("Sign in again")
        slog("401 x$consecutive401 — key rejected, sign-in screen (details filled in)")
        goSetup()
    }

    /** Transport failure: advances the host failover walk. */
    private fun handleTransportFailure(reason: String) {
        handleFailoverStep(getHostWalk().onFailure(), reason)
    }

    /** Apply one ladder [HostFailover] step. */
    fun handleFailoverStep(step: HostFailover.Step, reason: String) {
        when (step) {
            is HostFailover.Step.Attempt -> {
                hostAttempt = step.attempt
                setStatus(HostFailover.statusFor(step.attempt, 0L, false, false))
                // Delays are floored at 250 ms, so a zero or negative step delay cannot cause
                // back-to-back retries.
                scheduleReconnect(step.delayMs.coerceAtLeast(250))
            }
            is HostFailover.Step.Probe -> {
                setStatus("Checking hub")
                lifecycleScope.launch {
                    val healthy = withContext(Dispatchers.IO) { healthy(this@LiveBoardWebActivity, step) }
                    // The scope may have been cancelled while the probe ran. In that case no host
                    // switch is applied.
                    if (!isActive) return@launch
                    if (healthy) {
                        slog("HOSTSWITCH $lastHostName -> ${step.host.name} ($reason)")
                        // Cookies from the old host are cleared before switching. A failure to
                        // clear them is ignored, so it does not stop the switch.
                        try {
                            val cm = CookieManager.getInstance()
                            cm.removeAllCookies(null)
                            cm.flush()
                        } catch (_: Exception) {
                        }
                        app.switchHost(step.host.portalBase, step.host.apiBase)
                        // The new host starts with a fresh 401 count.
                        consecutive401 = 0
                        handleFailoverStep(getHostWalk().adoptProbed(), reason)
                    } else {
                        slog("host probe FAILED ${step.host.name} — skipped this cycle")
                        handleFailoverStep(getHostWalk().onProbeFailed(), reason)
                    }
                }
            }
            is HostFailover.Step.Rest -> {
                setStatus("Waiting for server")
                // Any scheduled reconnect is replaced by the rest wait, so the two cannot both
                // fire.
                reconnectJob?.cancel()
                reconnectJob = lifecycleScope.launch { waitForRest(step) }
            }
        }
    }

    companion object {
        /**
         * Wait before each retry after a 401, in order. Its length is the number of retries
         * allowed before sign-in.
         */
        private val AUTH_RETRY_BACKOFF_MS = longArrayOf(2_000L, 6_000L, 15_000L)
    }
}
