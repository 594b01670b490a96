package com.ixdavan.airlertliveboard

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.data.AppKeyStore
import com.ixdavan.airlertliveboard.data.TermsWaiverPrefs
import com.ixdavan.airlertliveboard.databinding.ActivitySetupBinding
import com.google.android.material.button.MaterialButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Entry screen. If credentials are saved and no setup or pairing intent arrived,
 * jump straight into the Live Board. Otherwise the user can edit, clear or pair
 * credentials; a pairing code may also arrive via `airlertlive://pair?code=…`.
 */
class SetupActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate, and every later view access goes through it.
     */
    private lateinit var binding: ActivitySetupBinding

    /**
     * Casts the Application, so the manifest must use AirlertLiveBoardApp; keyStore, cookieJar and
     * api are all reached through this getter.
     */
    val app: AirlertLiveBoardApp
        get() = application as AirlertLiveBoardApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySetupBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // These three buttons are wired before the branch below, even when the activity forwards
        // and finishes straight away.
        findViewById<View>(R.id.btnDiscover).setOnClickListener {
            startActivity(Intent(this, DiscoverActivity::class.java))
        }
        findViewById<View>(R.id.btnSensorProgrammer).setOnClickListener {
            startActivity(SensorBleSettingsActivity.offlineIntent(this))
        }
        findViewById<View>(R.id.btnAirlertHome).setOnClickListener {
            startActivity(
                Intent(this, HomeActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                ),
            )
        }

        // 1) Pick up a pairing code that may have arrived via intent.
        val incomingCode = pairingCodeFromIntent(intent)

        // Optional: pair a device on behalf of another account's user.
        val pairForUser = intent?.getStringExtra(EXTRA_PAIR_FOR_USER)?.trim().orEmpty()

        // 2) Stay on the setup form when forced, pairing or without credentials;
        //    otherwise open the Live Board directly.
        val forced = intent?.getBooleanExtra(EXTRA_FORCE_SETUP, false) == true
        // Any one of four triggers keeps the form. A plain launch with no force flag, no URI data,
        // no pair_for_user extra and stored credentials takes the else branch instead.
        if (forced || incomingCode != null || pairForUser.isNotEmpty() || !app.keyStore.hasCredentials()) {
            // Runs before renderSavedAccounts; both take pairForUser so pairing for another user
            // never prefills this phone's own key.
            applyStoredCredentials(pairForUser)
            renderSavedAccounts(pairForUser)

            binding.btnSave.setOnClickListener { saveAndOpen() }
            binding.btnCreateDevice.setOnClickListener {
                // The portal is started inside the callback given to ensureAccepted. The local
                // `intent` here shadows the activity's own intent property.
                TermsWaiverPrefs.ensureAccepted(this) {
                    val intent = Intent(this, PairPortalActivity::class.java)
                    if (pairForUser.isNotEmpty()) {
                        intent.putExtra(EXTRA_PAIR_FOR_USER, pairForUser)
                    }
                    startActivity(intent)
                }
            }
            binding.btnAutoFill.setOnClickListener { promptPairingCode() }
            binding.btnClear.setOnClickListener {
                // Clears both the key store and the cookie jar; the status text below depends on
                // whatever loadLastDevice still returns after that.
                app.keyStore.clear()
                app.cookieJar.clear()
                binding.inputKeyId.setText("")
                binding.inputSecret.setText("")
                binding.btnClear.visibility = View.GONE
                val last = app.keyStore.loadLastDevice()
                binding.statusText.text = if (last != null)
                    "Cleared. Reuse previous device on this phone (" +
                        (last.label.ifBlank { last.keyId }) + ") via the button below, or pair a new code."
                else ""
                binding.btnReusePrevious.visibility = if (last != null) View.VISIBLE else View.GONE
                // Re-rendered because clearing may change which saved accounts are listed.
                renderSavedAccounts(pairForUser)
            }
            binding.btnReusePrevious.setOnClickListener {
                // Does nothing when no previous device is stored.
                val last = app.keyStore.loadLastDevice() ?: return@setOnClickListener
                binding.inputKeyId.setText(last.keyId)
                binding.inputSecret.setText(last.secret)
                binding.btnClear.visibility = View.VISIBLE
                binding.btnReusePrevious.visibility = View.GONE
                binding.statusText.text = "Restored " + (last.label.ifBlank { last.keyId }) +
                    " — tap Save & open to reconnect."
            }

            // Show the reuse button only when not pairing for another user, no
            // credentials are active and a previous device is stored.
            binding.btnReusePrevious.visibility =
                if (pairForUser.isEmpty() && app.keyStore.load() == null && app.keyStore.loadLastDevice() != null) View.VISIBLE else View.GONE

            // 3) Auto-redeem if a pairing code came in. A fresh pair always overrides
            //    any existing credentials (claimCode saves them on success).
            if (incomingCode != null) claimCode(incomingCode)
        } else {
            // Forward path: the focus id is passed on only when focusDataIdFromIntent returns a
            // non-blank value.
            startActivity(
                Intent(this, LiveBoardWebActivity::class.java).apply {
                    val focus = focusDataIdFromIntent(intent)
                    if (!focus.isNullOrBlank()) {
                        putExtra(LiveBoardWebActivity.EXTRA_FOCUS_DATA_ID, focus)
                    }
                },
            )
            // Finished so Back from the board does not land on this screen.
            finish()
        }
    }

    /** Prefill credential fields for setup mode; never substitute another account's bearer token. */
    private fun applyStoredCredentials(pairForUser: String) {
        // Precedence is pair-for-user, then active credentials, then the last device; when none
        // applies the fields are left untouched.
        if (pairForUser.isNotEmpty()) {
            binding.inputKeyId.setText("")
            binding.inputSecret.setText("")
            binding.btnClear.visibility = View.GONE
            binding.btnReusePrevious.visibility = View.GONE
            binding.statusText.text = getString(R.string.setup_pair_for_user, pairForUser)
            return
        }
        val active = app.keyStore.load()
        if (active != null) {
            binding.inputKeyId.setText(active.keyId)
            binding.inputSecret.setText(active.secret)
            binding.btnClear.visibility = View.VISIBLE
            binding.btnReusePrevious.visibility = View.GONE
            val label = app.keyStore.loadLabel()
            val username = app.keyStore.loadUsername()
            if (label.isNotBlank() || username.isNotBlank()) {
                // Username wins over label when both are set.
                val who = username.takeIf { it.isNotBlank() } ?: label
                binding.statusText.text =
                    "Saved on this phone: $who — tap Save & open to reconnect."
            }
            return
        }
        val last = app.keyStore.loadLastDevice()
        if (last != null) {
            binding.inputKeyId.setText(last.keyId)
            binding.inputSecret.setText(last.secret)
            binding.btnClear.visibility = View.VISIBLE
            binding.btnReusePrevious.visibility = View.GONE
            val who = last.label.ifBlank { last.keyId }
            binding.statusText.text =
                "Reuse previous device on this phone: $who — tap Save & open (or Clear to wipe)."
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the activity's intent property return this new intent; a pairing code
        // takes priority over a focus id.
        setIntent(intent)
        val code = pairingCodeFromIntent(intent)
        if (code != null) {
            claimCode(code)
            return
        }
        val focus = focusDataIdFromIntent(intent)
        // Jumps to the board only when credentials exist; otherwise the focus id is ignored and
        // the form stays.
        if (!focus.isNullOrBlank() && pairingCodeFromIntent(intent) == null && app.keyStore.hasCredentials()) {
            startActivity(
                Intent(this, LiveBoardWebActivity::class.java).apply {
                    putExtra(LiveBoardWebActivity.EXTRA_FOCUS_DATA_ID, focus)
                },
            )
            finish()
        }
    }

    /** List every saved account with one tap to switch. */
    private fun renderSavedAccounts(pairForUser: String) {
        val host = binding.savedAccountsHost
        val label = binding.savedAccountsLabel
        // Cleared first so calling this again, as the Clear button does, does not duplicate
        // buttons.
        host.removeAllViews()
        val accounts = app.keyStore.listSavedAccounts()
        if (accounts.isEmpty()) {
            host.visibility = View.GONE
            label.visibility = View.GONE
            return
        }
        label.visibility = View.VISIBLE
        host.visibility = View.VISIBLE
        // 8 dp in pixels; at density 2.75 this is 22 px.
        val margin = (8 * resources.displayMetrics.density).toInt()
        for (account in accounts) {
            // Falls back from username to label to key id, so a button never has empty text.
            val display = account.username.takeIf { it.isNotBlank() }
                ?: account.label.takeIf { it.isNotBlank() }
                ?: account.keyId
            // The three-argument constructor applies the outlined button style through its default
            // style attribute.
            val btn = MaterialButton(
                this,
                null,
                com.google.android.material.R.attr.materialButtonOutlinedStyle,
            ).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = margin }
                text = getString(R.string.setup_open_saved_account, display)
                isAllCaps = false
                textSize = 15f
                setOnClickListener { openSavedAccount(account.keyId) }
                // The account whose username matches the target user, ignoring case, gets a check
                // mark.
                if (pairForUser.isNotEmpty() && account.username.equals(pairForUser, ignoreCase = true)) {
                    // Overwrites the text set above, adding a check mark after the display name.
                    text = getString(R.string.setup_open_saved_account, "$display ✓")
                }
            }
            host.addView(btn)
        }
    }

    private fun openSavedAccount(keyId: String) {
        // A false return shows a toast and keeps the user on this screen.
        if (!app.keyStore.switchToSavedAccount(keyId)) {
            Toast.makeText(this, "Could not open that saved account.", Toast.LENGTH_SHORT).show()
            return
        }
        // Cookies from the previous account are dropped, and any exception is swallowed so
        // switching still proceeds.
        try { app.cookieJar.clear() } catch (_: Exception) {}
        // Same background start-up as in saveAndOpen after a successful check.
        AlertPollWorker.schedule(this)
        AlertWatchService.start(this)
        startActivity(Intent(this, LiveBoardWebActivity::class.java))
        finish()
    }

    private fun pairingCodeFromIntent(intent: Intent?): String? {
        val data = intent?.data ?: return null
        // Only scheme `airlertlive` with host `pair` counts as a pairing link.
        if (data.scheme != "airlertlive" ||
            data.host != "pair"
        ) return null
        val code = data.getQueryParameter("code")?.trim().orEmpty()
        // Only the length is checked, after trimming: `code=%2012345` trims to 5 characters and
        // yields null.
        return code.takeIf { it.length == 6 }
    }

    private fun focusDataIdFromIntent(intent: Intent?): String? {
        // The extra is tried first. Non-digits are stripped, so "ab12-34" becomes "1234". An empty
        // result or one longer than 20 digits falls through to the URI.
        intent?.getStringExtra("focus_data_id")
            ?.filter { it.isDigit() }
            ?.takeIf { it.isNotEmpty() && it.length <= 20 }
            ?.let { return it }
        val data = intent?.data ?: return null
        if (data.scheme != "airlertlive" ||
            data.host != "live"
        ) return null
        return data.getQueryParameter("focus_data_id")
            ?.filter { it.isDigit() }
            ?.takeIf { it.isNotEmpty() && it.length <= 20 }
    }

    // ---- Auto-fill (6-digit pairing code) ----------------------------
    private fun promptPairingCode() {
        // The length filter caps input at 6 characters, but shorter input is still possible;
        // claimCode rejects it.
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(6))
            hint = "123456"
            textSize = 28f
            gravity = android.view.Gravity.CENTER
        }
        // 24 dp of side padding, with half that at the top.
        val pad = (24 * resources.displayMetrics.density).toInt()
        val wrap = FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(input) }
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.autofill_dialog_title))
            .setMessage(getString(R.string.autofill_dialog_hint))
            .setView(wrap)
            .setPositiveButton("Fetch token") { _, _ ->
                claimCode(input.text?.toString()?.trim().orEmpty())
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }

    private fun claimCode(code: String) {
        // Only the length is validated here; the server decides whether the code is real.
        if (code.length != 6) { binding.statusText.text = getString(R.string.autofill_no_token); return }
        // Both buttons stay disabled while the request runs, to block a second claim, and are
        // re-enabled whatever the outcome.
        binding.btnAutoFill.isEnabled = false
        binding.btnCreateDevice.isEnabled = false
        binding.statusText.text = getString(R.string.autofill_checking)
        lifecycleScope.launch {
            // runCatching wraps the network call so a thrown exception becomes a failed Result;
            // lifecycleScope resumes on the main thread for the UI updates.
            val res = withContext(Dispatchers.IO) { runCatching { app.api.claimPairingCode(code) } }
            binding.btnAutoFill.isEnabled = true
            binding.btnCreateDevice.isEnabled = true
            res.onSuccess { c ->
                val onScreenLabel = c.label
                // A claim counts only if ok is true and both key id and secret are non-blank.
                if (c.ok && c.keyId.isNotBlank() && c.secret.isNotBlank()) {
                    // Fill the form with the claimed credentials, then connect.
                    binding.inputKeyId.setText(c.keyId)
                    binding.inputSecret.setText(c.secret)
                    // The label is kept before saveAndOpen so that, if whoAmI returns a blank label,
                    // saveAndOpen falls back to this claimed label; it is saved only with the key.
                    if (onScreenLabel.isNotBlank()) claimedLabel = onScreenLabel
                    binding.statusText.text =
                        "Token received" +
                            (if (onScreenLabel.isNotBlank()) " · $onScreenLabel" else "") +
                            " — connecting…"
                    saveAndOpen()
                } else binding.statusText.text = c.message.ifBlank { getString(R.string.autofill_no_token) }
            }
            // The exception message is appended on a second line.
            res.onFailure { binding.statusText.text = getString(R.string.autofill_no_token) + "\n(${it.message.orEmpty()})" }
        }
    }

    /**
     * Written only by claimCode and read only by saveAndOpen; it is never reset, so it lasts for
     * this activity instance.
     */
    private var claimedLabel = ""

    private fun saveAndOpen() {
        // Reads the form fields rather than parameters, so a claim must fill them before calling
        // here.
        val keyId = binding.inputKeyId.text?.toString()?.trim().orEmpty()
        val secret = binding.inputSecret.text?.toString()?.trim().orEmpty()
        if (keyId.isEmpty() || secret.isEmpty()) {
            binding.statusText.text = getString(R.string.error_missing_fields)
            return
        }
        // Disabled until whoAmI returns, preventing parallel checks.
        binding.btnSave.isEnabled = false
        binding.statusText.text = getString(R.string.status_checking)

        lifecycleScope.launch {
            val who = withContext(Dispatchers.IO) {
                runCatching {
                    // The credentials are checked against the API before anything is saved.
                    val credentials = AppKeyStore.Credentials(keyId, secret)
                    app.api.whoAmI(credentials)
                }
            }
            binding.btnSave.isEnabled = true
            who.onSuccess { result ->
                if (result.ok) {
                    // Drop any session cookie left from a previous account.
                    try { app.cookieJar.clear() } catch (_: Exception) {}
                    // A blank label from whoAmI falls back to a claimed label, then to whatever
                    // label is already stored.
                    app.keyStore.save(keyId, secret, result.label.ifBlank { claimedLabel.ifBlank { app.keyStore.loadLabel() } })
                    // A blank username skips saveUsername.
                    if (result.username.isNotBlank()) {
                        app.keyStore.saveUsername(result.username)
                    }
                    // Background polling and the watch service start only after the credentials
                    // are saved.
                    AlertPollWorker.schedule(this@SetupActivity)
                    AlertWatchService.start(this@SetupActivity)
                    startActivity(Intent(this@SetupActivity, LiveBoardWebActivity::class.java))
                    finish()
                } else {
                    // The request succeeded but result.ok was false.
                    binding.statusText.text = getString(R.string.error_auth_failed)
                }
            }.onFailure { err ->
                binding.statusText.text = getString(R.string.error_auth_failed) + "\n" + (err.message.orEmpty())
            }
        }
    }

    /**
     * Extra keys read in onCreate; callers set them to force the form or to pair for a named user.
     */
    companion object {
        const val EXTRA_FORCE_SETUP = "force_setup"
        const val EXTRA_PAIR_FOR_USER = "pair_for_user"
    }
}
