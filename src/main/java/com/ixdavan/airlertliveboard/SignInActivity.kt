/*
 * Collects a username and password, signs in through the app's API on an IO thread, and on an
 * accepted reply stores the returned key, the username and the sign-in, saves the account profile,
 * starts the background poll and watch service, and then opens the Live Board. Launch extras can
 * prefill the username and show a signed-out note, and the password field is filled with whatever
 * is saved for the prefilled name. A rejected or incomplete reply, or a thrown error, leaves this
 * screen open with a status message.
 */
package com.ixdavan.airlertliveboard

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.bg.AlertWatchService
import com.ixdavan.airlertliveboard.data.AccountProfileStore
import com.ixdavan.airlertliveboard.data.ContactQueue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sign-in screen, opened by the Live Board on sign-out or when it has no usable credentials.
 */
class SignInActivity : AppCompatActivity() {

    private val app: AirlertLiveBoardApp get() = application as AirlertLiveBoardApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        val inputUsername = findViewById<EditText>(R.id.inputUsername)
        val inputPassword = findViewById<EditText>(R.id.inputPassword)
        val status = findViewById<TextView>(R.id.signInStatus)
        val btnSignIn = findViewById<Button>(R.id.btnSignIn)

        // A non-blank username extra wins; a missing or blank one falls back to the last username
        // that signed in.
        inputUsername.setText(
            intent.getStringExtra(EXTRA_USERNAME)?.trim().orEmpty().ifBlank { app.keyStore.lastSignInUsername() },
        )
        // This runs after the username is set, so the password matches the prefilled name: an
        // extra naming another account gets that account's saved password, not the last user's.
        inputPassword.setText(app.keyStore.savedPassword(inputUsername.text.toString()))
        if (intent.getBooleanExtra(EXTRA_SIGNED_OUT, false)) {
            findViewById<View>(R.id.signInNote).visibility = View.VISIBLE
        }

        btnSignIn.setOnClickListener {
            val username = inputUsername.text?.toString()?.trim().orEmpty()
            val password = inputPassword.text?.toString().orEmpty()
            // Only the username is trimmed; the password is checked and sent exactly as typed.
            if (username.isEmpty() || password.isEmpty()) {
                status.text = getString(R.string.signin_missing_fields)
                return@setOnClickListener
            }
            // Disabled while the request is in flight so a second tap cannot start a parallel
            // sign-in; it is re-enabled before the result is examined, so every outcome frees the
            // button.
            btnSignIn.isEnabled = false
            status.text = getString(R.string.status_signing_in)
            lifecycleScope.launch {
                val res = withContext(Dispatchers.IO) {
                    // runCatching turns any thrown network or parsing error into a failure whose
                    // message is shown, instead of ending the coroutine with an exception.
                    runCatching {
                        // Manufacturer and model joined by a space; the trim drops the stray space
                        // when either part is empty.
                        app.api.signIn(username, password, installId(this@SignInActivity), "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                    }
                }
                btnSignIn.isEnabled = true
                res.onSuccess { r ->
                    if (!r.ok || r.keyId.isBlank() || r.secret.isBlank()) {
                        // Only an explicit rejection forgets the saved password for this name; an
                        // ok reply that lacks a key id or secret keeps it.
                        if (!r.ok) app.keyStore.forgetPassword(username)
                        // The HTTP code is shown when the server sent no message text.
                        status.text = r.message.ifBlank { "HTTP ${r.http}" }
                        return@onSuccess
                    }
                    // Drop any session cookie left from a previous account.
                    try { app.cookieJar.clear() } catch (_: Exception) {}
                    // The name the server returns is preferred, so later prefills use the server's
                    // form of it.
                    val user = r.username.ifBlank { username }
                    app.keyStore.save(r.keyId, r.secret, r.label)
                    app.keyStore.saveUsername(user)
                    app.keyStore.saveSignIn(user, password)
                    AccountProfileStore.save(this@SignInActivity, user, r.role, r.label, r.keyId)
                    // Credentials, the username and the profile are all stored before background
                    // work is scheduled and started.
                    AlertPollWorker.schedule(this@SignInActivity)
                    AlertWatchService.start(this@SignInActivity)
                    startActivity(Intent(this@SignInActivity, LiveBoardWebActivity::class.java))
                    // Finishing takes sign-in off the back stack, so Back from the board does not
                    // return here.
                    finish()
                }.onFailure { err ->
                    status.text = err.message.orEmpty()
                }
            }
        }
    }

    companion object {
        const val EXTRA_SIGNED_OUT = "airlert_signed_out"
        const val EXTRA_USERNAME = "airlert_signin_username"

        /** This install's id, the same on every call; it is the one id [ContactQueue] keeps. */
        fun installId(context: Context): String = ContactQueue.installId(context)
    }
}
