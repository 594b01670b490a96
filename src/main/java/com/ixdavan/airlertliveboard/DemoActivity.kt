package com.ixdavan.airlertliveboard

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Live Care Show demos — a full-screen, audio-capable WebView over
 * /careshow_demo/. Deep links on the portal host open here too.
 *
 * Immersive + keep-screen-on: a video demo has to look like video.
 */
class DemoActivity : AppCompatActivity() {

    private lateinit var web: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A demo is a presentation — never let the panel go to sleep mid-demo.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        web = WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = false  // let demo video/audio start
                loadWithOverviewMode = true
                useWideViewPort = true
            }
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?, request: WebResourceRequest?
                ): Boolean {
                    val uri = request?.url ?: return false
                    val host = uri.host.orEmpty()
                    // Keep the portal host inside the embed; anything else leaves
                    // the app (in a real browser, not stranded in this WebView).
                    val internal = (uri.scheme == "https" || uri.scheme == "http") &&
                        host.endsWith("portal-host.example")
                    if (internal) return false
                    return try {
                        startActivity(Intent(Intent.ACTION_VIEW, uri)); true
                    } catch (_: Exception) { true }
                }
            }
        }
        setContentView(web)
        goImmersive()

        // Back leaves the demo.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { finish() }
        })

        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState)
        } else {
            val deep = intent?.data?.takeIf { (it.host ?: "").endsWith("portal-host.example") }
            web.loadUrl(deep?.toString() ?: demoUrl())
        }
    }

    private fun goImmersive() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    // System bars can return on focus change; hold the line.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) goImmersive()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    override fun onResume() { super.onResume(); web.onResume() }
    override fun onPause() { web.onPause(); super.onPause() }
    override fun onDestroy() { web.destroy(); super.onDestroy() }

    companion object {
        /** Care Show demo page on the live portal. */
        fun demoUrl(): String {
            val base = "https://live.portal-host.example/php"
            return "$base/careshow_demo/?show=1"
        }

        fun intent(ctx: Context) = Intent(ctx, DemoActivity::class.java)
    }
}
