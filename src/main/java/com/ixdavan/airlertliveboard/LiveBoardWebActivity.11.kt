package com.ixdavan.airlertliveboard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.data.DevicePermissions
import com.ixdavan.airlertliveboard.data.LoadingStatusController
import com.ixdavan.airlertliveboard.data.WebViewSidePageGuard
import com.ixdavan.airlertliveboard.databinding.ActivityLiveWebBinding
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch
import org.json.JSONObject

class LiveBoardWebActivity : AppCompatActivity() {

    companion object {
        val AUTH_RETRY_BACKOFF_MS = longArrayOf(2_000L, 6_000L, 15_000L)
    }

    internal lateinit var binding: ActivityLiveWebBinding
    internal lateinit var web: WebView
    internal var boardUrl: String? = null
    private lateinit var loadingStatus: LoadingStatusController
    private var pendingSidePageUrl: String = ""
    private var dropHistoryOnNextFinish = false

    internal fun setStatus(text: String) {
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
        // Before loadingStatus is set up, every text goes to statusText.
        if (::loadingStatus.isInitialized && text in liveConnectionMessages) {
            loadingStatus.set(text)
        } else {
            // Final states stop the spinner but keep its text, then show in statusText.
            if (::loadingStatus.isInitialized && (text == "Live" || text.startsWith("Dashboard") || text.startsWith("Connected") ||
                    text.startsWith("User Ops") || text.startsWith("Board keeps"))
            ) {
                loadingStatus.stopSpinnerKeepText()
            }
            binding.statusText.text = text
            binding.statusText.contentDescription = text
        }
    }

    private var pendingWebPermission: PermissionRequest? = null

    private val runtimePermissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val p = pendingWebPermission
        if (p != null) {
            // Any granted runtime permission counts, but only video capture is ever granted to the
            // page; a request without it is denied.
            if (results.values.any { it }) {
                val caps = p.resources
                if (caps.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    p.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                } else {
                    p.deny()
                }
            } else {
                p.deny()
            }
            // Cleared so a pending page request is answered once; launches with nothing pending do
            // nothing here.
            pendingWebPermission = null
        }
    }

    private fun askBestExperiencePermissions() {
        val missing = DevicePermissions.missingForBestExperience(this)
        if (missing.isNotEmpty()) {
            runtimePermissions.launch(missing)
        }
    }

    /**
     * False also when the package lookup throws, so callers treat CAMERA as undeclared.
     */
    private fun hasDeclaredCameraPermission(): Boolean = try {
        val pi = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
        pi.requestedPermissions?.contains(Manifest.permission.CAMERA) == true
    } catch (_: Exception) {
        false
    }

    private fun askCameraPermission() {
        // Skipped when already granted, or when the manifest lacks CAMERA and a runtime request
        // cannot help.
        if (DevicePermissions.hasCameraPermission(this) || !hasDeclaredCameraPermission()) return
        runtimePermissions.launch(arrayOf(Manifest.permission.CAMERA))
    }

    private fun captureBoardJpegForJs() {
        if (!::binding.isInitialized) return
        // A WebView not yet laid out reports 0; at least 1x1 keeps the capture size valid.
        val w = web.width.coerceAtLeast(1)
        val h = web.height.coerceAtLeast(1)
        lifecycleScope.launch {
            val bmp = captureWebViewFrame(w, h)
            val dataUrl = if (bmp != null) {
                val out = ByteArrayOutputStream()
                // Quality 78 of 0 to 100; the bitmap is recycled since only the bytes are kept.
                bmp.compress(Bitmap.CompressFormat.JPEG, 78, out)
                bmp.recycle()
                "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
            } else {
                ""
            }
            // Produces an escaped, double-quoted string that is also a valid JavaScript literal; a
            // failed capture sends "".
            val quoted = JSONObject.quote(dataUrl)
            // The hook may be absent and page errors are swallowed.
            web.evaluateJavascript(
                "(function(){try{if(window.__airlertNativeBoardShot){window.__airlertNativeBoardShot($quoted);}}" +
                    "catch(e){}})()",
                null,
            )
        }
    }

    private fun openCaptureSettings() {
        // Undeclared CAMERA cannot be granted at runtime, so app settings open; if no settings
        // screen exists, the broader request runs.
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
        // Declared but ungranted: ask directly first; settings open only once it is granted.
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
        // Reuses a running HomeActivity and closes activities above it.
        startActivity(
            Intent(this, HomeActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            ),
        )
    }

    /** Clears cookies and opens sign-in, prefilled with the given username when it is not blank. */
    private fun goSetup(prefillUsername: String = "") {
        try {
            // A failed cookie clear still opens sign-in.
            getApp().cookieJar.clear()
        } catch (_: Exception) { /* ignore */ }
        startActivity(
            Intent(this, SignInActivity::class.java).apply {
                if (prefillUsername.isNotBlank()) {
                    putExtra("airlert_signin_username", prefillUsername.trim())
                }
            },
        )
        finish()
    }

    /** Clears cookies and opens sign-in as signed out, prefilled with the stored username. */
    private fun signOutToSignIn() {
        try {
            getApp().cookieJar.clear()
        } catch (_: Exception) { /* best effort */ }
        startActivity(
            Intent(this, SignInActivity::class.java)
                .putExtra("airlert_signed_out", true)
                .putExtra("airlert_signin_username", getApp().keyStore.loadUsername()),
        )
        finish()
    }

    private fun updateReturnBoardChrome(url: String) {
        if (!::binding.isInitialized) return
        val show = url.contains("user_ops_dashboard", ignoreCase = true) ||
            (url.contains("/php/", ignoreCase = true) &&
                !url.contains("iot_live", ignoreCase = true) &&
                !url.contains("login.php", ignoreCase = true) &&
                !url.contains("about:blank", ignoreCase = true))
        binding.btnReturnBoard.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Order matters: the target URL is stashed, the current page is stopped and replaced by
     * about:blank, and only the posted task loads the target, so the old page leaves the renderer
     * first. If this runs twice before the post fires, the first post loads the latest URL and the
     * second finds it blank and does nothing.
     */
    private fun evictThenLoad(view: WebView, url: String) {
        slog("side page: drop the other page from the renderer before ${url.substringAfterLast('/').take(60)}")
        // Show the snapshot while the page is swapped.
        showSnapshotIfAny(force = true)
        runCatching { view.clearCache(false) }
        runCatching { @Suppress("DEPRECATION") view.freeMemory() }
        pendingSidePageUrl = url
        dropHistoryOnNextFinish = true
        try { view.stopLoading() } catch (_: Exception) {}
        try { view.loadUrl("about:blank") } catch (_: Exception) {}
        val v = view
        v.post {
            // The activity may be closing by the time the post runs; loading then is skipped.
            if (isFinishing || isDestroyed) return@post
            // Read and cleared together so each stashed URL loads at most once.
            val next = pendingSidePageUrl
            pendingSidePageUrl = ""
            if (next.isNotBlank()) {
                try { v.loadUrl(next) } catch (_: Exception) {}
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
        // Already on the live board: only the return button needs updating.
        if (url.contains("iot_live", ignoreCase = true) &&
            !url.contains("user_ops", ignoreCase = true)
        ) {
            updateReturnBoardChrome(url)
            return
        }
        if (WebViewSidePageGuard.shouldUseFreshBoardReturn(url)) {
            val board = boardUrl ?: lastBoardUrl()
            // With no usable board URL this falls through to history, then reconnect.
            if (!board.isNullOrBlank() && ::web.isInitialized) { evictThenLoad(web, withOpenAi(withFocusDataId(board))); return }
        }
        if (web.canGoBack()) {
            web.goBack()
            // The 400 ms wait lets goBack settle before web.url is read. If history landed on the
            // dashboard or any non-board page, the board is reconnected instead.
            binding.root.postDelayed({
                val u = web.url ?: ""
                if (u.contains("user_ops_dashboard", ignoreCase = true)) {
                    connectAndLoad()
                    return@postDelayed
                }
                // A blank URL is treated as still loading and only refreshes the button.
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
