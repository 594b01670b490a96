package com.ixdavan.airlertliveboard

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.databinding.ActivityPairPortalBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Signs in to the live portal inside a WebView and pairs this device through the
 * quick-pair page. A six-digit code arrives either via the airlertlive://pair deep
 * link or the AirlertPair JS bridge and is claimed over the API.
 */
class PairPortalActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener, client or bridge can run, so every later access
     * sees it initialised.
     */
    private lateinit var binding: ActivityPairPortalBinding

    /**
     * Re-casts the application on each read; the activity relies on the application class being
     * AirlertLiveBoardApp.
     */
    private val app: AirlertLiveBoardApp get() = application as AirlertLiveBoardApp

    /** Set once a login or MFA page is shown; cleared when the pair page loads. */
    private var awaitingReturnAfterLogin = false
    /**
     * Stops shouldOverrideUrlLoading and onPageFinished from both scheduling a reload for the same
     * welcome navigation; reset whenever the login or pair page finishes.
     */
    private var resumePairScheduled = false
    /**
     * Blocks a second claim while one is in flight; every failure path clears it, while success
     * leaves it set because the activity finishes.
     */
    private var claiming = false

    /**
     * Target of every pair-page load and resume, and one of the two hosts isPortalUrl accepts;
     * loadLivePortalFallback may replace it with LIVE_PAIR_URL.
     */
    private lateinit var pairPageUrl: String
    /**
     * Limits loadLivePortalFallback to one reload per activity instance.
     */
    private var triedLivePortalFallback = false

    /** URL of the page currently shown in the WebView; read by the JS bridge. */
    @Volatile
    private var currentPageUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPairPortalBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnClosePair.setOnClickListener { finish() }
        binding.pairStatus.text = getString(R.string.pair_portal_hint)

        pairPageUrl = preferredPairUrl()

        // Cookies, including third-party ones for this WebView, are accepted so the portal login
        // can carry over when resumePairPage reloads the pair page.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(binding.pairWebView, true)

        binding.pairWebView.settings.javaScriptEnabled = true
        binding.pairWebView.settings.domStorageEnabled = true
        // Appends app markers to the default user agent; orEmpty keeps the concatenation valid if
        // the platform returns null.
        binding.pairWebView.settings.userAgentString =
            binding.pairWebView.settings.userAgentString.orEmpty() +
                " AirlertAndroidShell/1 AIRlertLIVE/1.4.48"

        binding.pairWebView.webChromeClient = WebChromeClient()
        binding.pairWebView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView's own navigation; false lets it load the URL
            // normally.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                val url = request?.url?.toString() ?: ""
                // If DemoActivity cannot be started, returning false lets the WebView open the
                // demo URL itself.
                if (url.contains("/careshow_demo", ignoreCase = true)) {
                    return try {
                        startActivity(DemoActivity.intent(this@PairPortalActivity))
                        true
                    } catch (_: Exception) {
                        false
                    }
                }
                if (url.startsWith("airlertlive://pair")) {
                    val code = request?.url?.getQueryParameter("code").orEmpty()
                    // Only the length is checked, not that the characters are digits; a code of
                    // any other length falls through to the checks below.
                    if (code.length == 6) {
                        claimAndOpen(code)
                        return true
                    }
                }
                // Intercepting a dashboard link right after sign-in sends the user back to pairing
                // instead of the portal home.
                if (awaitingReturnAfterLogin && isPortalWelcomeUrl(url)) {
                    resumePairPage(view)
                    return true
                }
                return false
            }

            // Records the URL at start as well as at finish, so bridge calls made while a page
            // loads are checked against the newest URL.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                val u = url.orEmpty()
                currentPageUrl = u
                if (u.contains("login.php", ignoreCase = true)) {
                    binding.pairStatus.text = getString(R.string.pair_portal_sign_in)
                }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                val u = url.orEmpty()
                currentPageUrl = u
                // Both the password page and the MFA challenge count as sign-in; saved accounts
                // are injected only when that page is on a portal host.
                if (u.contains("login.php", ignoreCase = true) ||
                    u.contains("admin_mfa_challenge.php", ignoreCase = true)
                ) {
                    // Sign-in runs here; after login we jump back to the pair page.
                    awaitingReturnAfterLogin = true
                    resumePairScheduled = false
                    binding.pairStatus.text = getString(R.string.pair_portal_sign_in)
                    if (isPortalUrl(u)) injectSavedAccountsOntoLogin(view)
                } else if (u.contains("live_board_pair_quick.php", ignoreCase = true)) {
                    awaitingReturnAfterLogin = false
                    resumePairScheduled = false
                    binding.pairStatus.text = getString(R.string.pair_portal_hint)
                    if (isPortalUrl(u)) injectPreviousDeviceNameHint(view)
                    // Reads the first 80 characters of visible text; the callback gets it as a
                    // JSON string literal, hence the quote trimming.
                    view?.evaluateJavascript(
                        "(function(){try{return (document.body&&document.body.innerText||'').trim().slice(0,80);}catch(e){return '';}})()",
                    ) { raw ->
                        val body = raw?.trim()?.trim('"').orEmpty()
                        // && binds tighter than ||: the text "404 Not Found" matches through the
                        // second pair, and "File not found." matches exactly.
                        if (body.equals("File not found.", ignoreCase = true) ||
                            body.contains("404", true) && body.contains("not found", true)
                        ) {
                            loadLivePortalFallback("Pair page missing on host")
                        }
                    }
                } else if (awaitingReturnAfterLogin && isPortalWelcomeUrl(u)) {
                    resumePairPage(view)
                }
            }

            @Suppress("OVERRIDE_DEPRECATION")
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Failures of images, scripts and other subresources are ignored; only a failed
                // top-level page triggers the fallback.
                if (request?.isForMainFrame == true) {
                    loadLivePortalFallback(error?.description?.toString() ?: "load error")
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                // Only a top-level 404 triggers the fallback; other HTTP errors are shown as the
                // server sent them.
                if (request?.isForMainFrame == true && errorResponse?.statusCode == 404) {
                    loadLivePortalFallback("HTTP 404")
                }
            }
        }

        // One bridge object is exposed under two names, so page script calling either name reaches
        // the same methods.
        val bridge = PairBridge()
        binding.pairWebView.addJavascriptInterface(bridge, "AirlertPair")
        binding.pairWebView.addJavascriptInterface(bridge, "AirlertAndroid")
        binding.pairWebView.loadUrl(pairPageUrl)
    }

    /**
     * Appends the quick-pair path to the base; with the base shown, the result equals
     * LIVE_PAIR_URL character for character.
     */
    private fun preferredPairUrl(): String {
        val fromConfig = "https://live.portal.example/php"
            .plus("/live_board_pair_quick.php?embed=1")
        // Bare apex hosts are sent to the live portal instead.
        if (fromConfig.contains("://portal.example/", ignoreCase = true) &&
            !fromConfig.contains("mirror.portal.example", ignoreCase = true)
        ) {
            return LIVE_PAIR_URL
        }
        return fromConfig
    }

    private fun loadLivePortalFallback(reason: String) {
        if (triedLivePortalFallback || isFinishing || isDestroyed) return
        // When the page already in use is the live URL there is nowhere else to retry, so only the
        // reason is shown.
        if (pairPageUrl == LIVE_PAIR_URL) {
            binding.pairStatus.text = "Could not open pairing page ($reason)."
            return
        }
        triedLivePortalFallback = true
        pairPageUrl = LIVE_PAIR_URL
        binding.pairStatus.text = "Retrying pairing on live portal…"
        // The reload runs from a posted task, after the current client callback returns, and
        // re-checks that the activity is still alive.
        binding.pairWebView.post {
            if (!isFinishing && !isDestroyed) binding.pairWebView.loadUrl(pairPageUrl)
        }
    }

    private fun resumePairPage(view: WebView?) {
        // Any further welcome navigation is ignored until the login or pair page resets the flag.
        if (resumePairScheduled) return
        resumePairScheduled = true
        binding.pairStatus.text = getString(R.string.pair_portal_resuming)
        // Flush login cookies before returning to the pairing page.
        runCatching { CookieManager.getInstance().flush() }
        // Falls back to the bound WebView when the callback supplied no view.
        val wv = view ?: binding.pairWebView
        // Waits 250 ms and flushes cookies again just before loading pairPageUrl.
        wv.postDelayed({
            if (!isFinishing && !isDestroyed) {
                runCatching { CookieManager.getInstance().flush() }
                wv.loadUrl(pairPageUrl)
            }
        }, 250)
    }

    /** On the pair page, prefill the device name from saved accounts or the last device label. */
    private fun injectPreviousDeviceNameHint(view: WebView?) {
        // Serialises saved accounts to a JSON array string; any exception from the key store
        // yields "[]", so the script still runs.
        val registryJs = runCatching {
            val arr = JSONArray()
            for (acc in app.keyStore.listSavedAccounts()) {
                arr.put(
                    JSONObject()
                        .put("username", acc.username)
                        .put("label", acc.label)
                        .put("keyId", acc.keyId),
                )
            }
            arr.toString()
        }.getOrDefault("[]")
        // A blank stored label falls back to the last device's label, or to empty if there is
        // none.
        val fallbackLabel = app.keyStore.loadLabel().ifBlank {
            app.keyStore.loadLastDevice()?.label.orEmpty()
        }
        // Both values are quoted into JS string literals; the registry is therefore JSON quoted
        // once more and decoded inside the page with JSON.parse.
        val quoted = JSONObject.quote(fallbackLabel)
        val quotedRegistry = JSONObject.quote(registryJs)
        // Merges saved labels into a localStorage map keyed by lowercase username and picks the
        // signed-in user's label, else the fallback. It fills only the first matching empty field:
        // account {username:"Ops", label:"Lobby"} with "ops" shown in .sub strong fills "Lobby".
        // The loop stops at the first field whose attributes mention device, name or label, even
        // if that field already had a value.
        val js = """
            (function(){
              try {
                var accounts = [];
                try { accounts = JSON.parse($quotedRegistry) || []; } catch (e1) { accounts = []; }
                var fallback = $quoted || '';
                var signedIn = '';
                try {
                  var strong = document.querySelector('.sub strong');
                  if (strong) signedIn = (strong.textContent || '').trim();
                } catch (e2) {}
                var mapKey = 'airlert.live.deviceNameByUser.v1';
                var map = {};
                try {
                  var raw = localStorage.getItem(mapKey);
                  map = raw ? JSON.parse(raw) : {};
                  if (!map || typeof map !== 'object') map = {};
                } catch (e3) { map = {}; }
                accounts.forEach(function (acc) {
                  if (!acc) return;
                  var u = String(acc.username || '').trim().toLowerCase();
                  var lbl = String(acc.label || '').trim();
                  if (u && lbl) { map[u] = lbl; }
                });
                try { localStorage.setItem(mapKey, JSON.stringify(map)); } catch (e4) {}
                var name = '';
                if (signedIn && map[signedIn.toLowerCase()]) {
                  name = map[signedIn.toLowerCase()];
                }
                if (!name) { name = fallback; }
                if (!name) return;
                var inputs = document.querySelectorAll('input[type="text"],input:not([type]),textarea');
                for (var i = 0; i < inputs.length; i++) {
                  var el = inputs[i];
                  var ph = ((el.getAttribute('placeholder')||'') + ' ' + (el.getAttribute('name')||'') + ' ' + (el.getAttribute('id')||'') + ' ' + (el.getAttribute('aria-label')||'')).toLowerCase();
                  if (ph.indexOf('device') !== -1 || ph.indexOf('name') !== -1 || ph.indexOf('label') !== -1) {
                    if (!el.value) { el.value = name; try { el.dispatchEvent(new Event('input',{bubbles:true})); } catch(e){} }
                    return;
                  }
                }
              } catch (e) {}
            })();
        """.trimIndent()
        (view ?: binding.pairWebView).evaluateJavascript(js, null)
    }

    /** Let the login page show saved logins even when the portal hid the strip. */
    private fun injectSavedAccountsOntoLogin(view: WebView?) {
        // Same serialisation as the pair-page hint, with "[]" on any key store failure.
        val registryJs = runCatching {
            val arr = JSONArray()
            for (acc in app.keyStore.listSavedAccounts()) {
                arr.put(
                    JSONObject()
                        .put("username", acc.username)
                        .put("label", acc.label)
                        .put("keyId", acc.keyId),
                )
            }
            arr.toString()
        }.getOrDefault("[]")
        // A page-defined window.__airlertInjectSavedAccounts receives the account list; otherwise
        // the script only unhides the strip, and the accounts are not passed in.
        val js = """
            (function(){
              try {
                if (typeof window.__airlertInjectSavedAccounts === 'function') {
                  window.__airlertInjectSavedAccounts(${JSONObject.quote(registryJs)});
                  return;
                }
                var host = document.getElementById('airlertLoginAccountChips')
                  || document.getElementById('airlert-login-browser-strip');
                if (!host) return;
                var strip = document.getElementById('airlert-login-browser-strip');
                if (strip) {
                  strip.classList.remove('airlert-login-strip--shell-hidden');
                  strip.removeAttribute('aria-hidden');
                  strip.style.display = '';
                }
              } catch (e) {}
            })();
        """.trimIndent()
        (view ?: binding.pairWebView).evaluateJavascript(js, null)
    }

    /**
     * Accepts only https URLs whose host equals the host of pairPageUrl or LIVE_PAIR_URL, ignoring
     * case; a null or empty URL has no scheme and returns false.
     */
    private fun isPortalUrl(url: String?): Boolean {
        val uri = runCatching { Uri.parse(url.orEmpty()) }.getOrNull() ?: return false
        if (!"https".equals(uri.scheme, ignoreCase = true)) return false
        val host = uri.host ?: return false
        return listOf(pairPageUrl, LIVE_PAIR_URL).any {
            Uri.parse(it).host.equals(host, ignoreCase = true)
        }
    }

    private fun isPortalWelcomeUrl(url: String): Boolean {
        val u = url.lowercase()
        return u.contains("app_dashboard.php") ||
            u.contains("atom_dashboard.php") ||
            u.contains("portal_entry.php") ||
            u.contains("user_dashboard.php") ||
            u.contains("admin_dashboard.php") ||
            u.contains("user_ops_dashboard") ||
            u.contains("iot_live/dashboard") ||
            u.contains("iot_live/live_board")
    }

    /**
     * Methods annotated with JavascriptInterface run on a WebView background thread, which is why
     * currentPageUrl is volatile and UI work goes through runOnUiThread.
     */
    private inner class PairBridge {
        @JavascriptInterface
        fun onPairingCode(code: String?) {
            // Codes sent while the current page is off the portal hosts are dropped silently.
            if (!isPortalUrl(currentPageUrl)) return
            val trimmed = code?.trim().orEmpty()
            if (trimmed.length == 6) {
                // claimAndOpen touches views and lifecycleScope, so it is moved to the UI thread;
                // a code of "  123456 " arrives as "123456".
                runOnUiThread { claimAndOpen(trimmed) }
            }
        }

        /**
         * Alias that shares openSavedAccount's host check and behaviour.
         */
        @JavascriptInterface
        fun switchSavedAccount(match: String?) {
            openSavedAccount(match)
        }

        @JavascriptInterface
        fun openSavedAccount(match: String?) {
            if (!isPortalUrl(currentPageUrl)) return
            val trimmed = (match ?: "").trim()
            runOnUiThread {
                // An empty match or a failed switch shows the toast and leaves the page as it is.
                if (trimmed.isEmpty() || !app.keyStore.switchToSavedAccount(trimmed)) {
                    Toast.makeText(
                        this@PairPortalActivity,
                        "No saved token for that user — sign in to create one.",
                        Toast.LENGTH_LONG,
                    ).show()
                    return@runOnUiThread
                }
                // Each cookie store is cleared inside its own runCatching, so a failure in one
                // does not stop the switch.
                runCatching { app.cookieJar.clear() }
                runCatching { CookieManager.getInstance().removeAllCookies(null) }
                AlertPollWorker.schedule(this@PairPortalActivity)
                AlertWatchService.start(this@PairPortalActivity)
                startActivity(Intent(this@PairPortalActivity, LiveBoardWebActivity::class.java))
                finish()
            }
        }

        /**
         * Unlike the login injection, this returns the list to page script on request, and gives
         * "[]" off-portal or on any error.
         */
        @JavascriptInterface
        fun listSavedAccountsJson(): String {
            if (!isPortalUrl(currentPageUrl)) return "[]"
            return runCatching {
                val arr = JSONArray()
                for (acc in app.keyStore.listSavedAccounts()) {
                    arr.put(
                        JSONObject()
                            .put("keyId", acc.keyId)
                            .put("label", acc.label)
                            .put("username", acc.username),
                    )
                }
                arr.toString()
            }.getOrDefault("[]")
        }

        /** Persist the portal username without switching accounts. */
        @JavascriptInterface
        fun rememberPortalAccount(username: String?) {
            // Errors from the key store are swallowed, so page script gets no feedback.
            if (!isPortalUrl(currentPageUrl)) return
            runCatching {
                app.keyStore.rememberPortalUsername(username ?: "")
            }
        }

        @JavascriptInterface
        fun changeAppKey() {
            // Intentionally does nothing.
        }
    }

    /**
     * Claims a six-digit pairing code over the API, then verifies the returned key.
     */
    private fun claimAndOpen(code: String) {
        // Deep-link and bridge codes share this guard, so a second code is ignored until the first
        // claim fails.
        if (claiming) return
        claiming = true
        binding.pairStatus.text = getString(R.string.autofill_checking)

        // lifecycleScope resumes on the main thread, so the result handlers below can update the
        // status view directly.
        lifecycleScope.launch {
            val claim = withContext(Dispatchers.IO) {
                runCatching { app.api.claimPairingCode(code) }
            }
            // A claim result counts as usable only when it is ok and carries both a key id and a
            // secret; the server message is shown when present.
            claim.onSuccess { result ->
                if (!result.ok || result.keyId.isBlank() || result.secret.isBlank()) {
                    claiming = false
                    binding.pairStatus.text = result.message.ifBlank { getString(R.string.autofill_no_token) }
                    return@onSuccess
                }
                // Stored before verification so finishSetup can fall back to it when whoAmI
                // returns a blank label.
                if (result.label.isNotBlank()) app.keyStore.saveLabel(result.label)
                binding.pairStatus.text = "Token received" +
                    (if (result.label.isNotBlank()) " · " + result.label else "") + " — connecting…"
                finishSetup(result.keyId, result.secret)
            }
            // Network or parsing exceptions from the claim land here with their message appended
            // to the status.
            claim.onFailure { e ->
                claiming = false
                binding.pairStatus.text =
                    getString(R.string.autofill_no_token) + "\n(${e.message.orEmpty()})"
            }
        }
    }

    /**
     * Verifies the claimed key with whoAmI before storing anything; a rejected key leaves stored
     * credentials untouched.
     */
    private fun finishSetup(keyId: String, secret: String) {
        lifecycleScope.launch {
            // The check runs with the new credentials passed in directly, not with whatever is
            // saved.
            val whoAmI = withContext(Dispatchers.IO) {
                runCatching {
                    app.api.whoAmI(
                        AppKeyStore.Credentials(keyId, secret)
                    )
                }
            }
            whoAmI.onSuccess { me ->
                if (!me.ok) {
                    claiming = false
                    binding.pairStatus.text = getString(R.string.error_auth_failed)
                    return@onSuccess
                }
                // Stores the verified key, preferring the server's label over the one saved at
                // claim time.
                app.keyStore.save(keyId, secret, me.label.ifBlank { app.keyStore.loadLabel() })
                if (me.username.isNotBlank()) app.keyStore.saveUsername(me.username)
                // Same start-up sequence as switching to a saved account: worker, service, live
                // board, then finish.
                AlertPollWorker.schedule(this@PairPortalActivity)
                AlertWatchService.start(this@PairPortalActivity)
                startActivity(Intent(this@PairPortalActivity, LiveBoardWebActivity::class.java))
                finish()
            }
            // Exceptions from the check reset claiming so another code can be tried.
            whoAmI.onFailure { e ->
                claiming = false
                binding.pairStatus.text = getString(R.string.error_auth_failed) + "\n" + (e.message ?: "")
            }
        }
    }

    /**
     * LIVE_PAIR_URL is both the fallback target and a second trusted host for isPortalUrl.
     */
    companion object {
        private const val LIVE_PAIR_URL = "https://live.portal.example/php/live_board_pair_quick.php?embed=1"
    }
}
