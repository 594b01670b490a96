/*
 * Shows loading progress in a TextView plus an optional spinner view. Every visible text goes
 * through applyNow, which stamps the time; set holds back texts that arrive too soon, and a
 * coroutine timer on the given scope swaps in "Waiting for server" when no new status comes. The
 * active flag gates both timers.
 */
package com.ixdavan.airlertliveboard.data

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LoadingStatusController(
    private val scope: CoroutineScope,
    private val statusView: TextView,
    private val progressView: View? = null,
) {
    private var lastAppliedAt: Long = 0L
    private var stateStartedAt: Long = 0L
    private var pending: String? = null
    private var dwellJob: Job? = null
    private var waitingJob: Job? = null
    private var active: Boolean = false

    fun start(initial: String = "Connecting") {
        active = true
        progressView?.let { it.visibility = View.VISIBLE }
        applyNow(initial)
        armWaitingWatch()
    }

    fun set(text: String) {
        // An inactive controller restarts with the new text, except for the two terminal statuses,
        // which are shown without turning the spinner back on.
        if (!active && text != "No internet" && text != "Sign in again") {
            start(text); return
        }
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - lastAppliedAt
        // Keep each status visible for at least 400 ms; defer the newer one until then.
        if (elapsed < LoadingStatus.MIN_DWELL_MS && lastAppliedAt != 0L) {
            // Only the newest deferred text survives, because a later call overwrites pending and
            // cancels the earlier job. For example, if the last text was applied 150 ms ago, the
            // new one waits 400 − 150 = 250 ms.
            pending = text
            dwellJob?.cancel()
            dwellJob = scope.launch {
                delay(LoadingStatus.MIN_DWELL_MS - elapsed)
                val deferred = pending
                pending = null
                if (deferred != null) applyNow(deferred)
            }
        } else {
            applyNow(text)
        }
        // Each status other than "No internet" restarts the waiting timer, so the fallback text
        // appears only after a quiet stretch.
        if (text == "No internet") stopSpinnerKeepText() else armWaitingWatch()
    }

    fun stop() {
        active = false
        dwellJob?.cancel()
        waitingJob?.cancel()
        pending = null
        progressView?.let { it.visibility = View.GONE }
        statusView.text = ""
        statusView.contentDescription = null
    }

    fun stopSpinnerKeepText() {
        active = false
        dwellJob?.cancel()
        waitingJob?.cancel()
        // A status still waiting out the dwell is the one to keep, so it is shown now.
        pending?.let { applyNow(it) }
        pending = null
        progressView?.let { it.visibility = View.GONE }
    }

    private fun applyNow(text: String) {
        statusView.text = text
        statusView.contentDescription = text
        lastAppliedAt = SystemClock.elapsedRealtime()
        stateStartedAt = lastAppliedAt
    }

    /**
     * Cancels any earlier timer first, so at most one waiting job runs; when inactive it only
     * stops the old one.
     */
    private fun armWaitingWatch() {
        waitingJob?.cancel()
        if (!active) return
        waitingJob = scope.launch {
            delay(LoadingStatus.WAITING_AFTER_MS)
            if (active) applyNow("Waiting for server")
        }
    }
}
