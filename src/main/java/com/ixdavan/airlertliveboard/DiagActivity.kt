/*
 * Shows a plain-text diagnostics and account screen, and lets the user check for an update, pick a
 * theme or reach the account-deletion and organisation help paths. load first fills the view at
 * once from local sources: fixed build details, the account profile kept on the device and the
 * phone number lookup. If an App Key is stored, it then starts a coroutine that does the network
 * work on the IO dispatcher and swaps in a fuller live report. If that work fails, the screen
 * falls back to the kept details. checkUpdate runs its own coroutine and reports through a dialog
 * or a toast.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.data.AccountProfileStore
import com.ixdavan.airlertliveboard.data.AppUpdateChecker
import com.ixdavan.airlertliveboard.data.DevicePermissions
import com.ixdavan.airlertliveboard.data.DeviceTelemetry
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.data.ThemePrefs
import com.ixdavan.airlertliveboard.databinding.ActivityDiagBinding
import com.ixdavan.airlertliveboard.ui.AskUsSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Both coroutines run in lifecycleScope, so they are cancelled when the activity is destroyed, and
 * their UI writes happen on the main thread.
 */
class DiagActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDiagBinding
    /**
     * The cast runs on every access and throws if the application object is of another type.
     */
    private val app get() = application as AirlertLiveBoardApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDiagBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.menu_settings_account)
        // Refresh runs the whole load again, so the text first drops back to the offline view and
        // the "Loading" line before the live result arrives.
        binding.btnRefreshDiag.setOnClickListener { load() }
        binding.btnBackLive.setOnClickListener { finish() }
        binding.btnCheckUpdate.setOnClickListener { checkUpdate() }
        binding.btnDeleteAccount.setOnClickListener { openDeleteAccountPage() }
        // No supplier is changed here: the dialog only shows the currently resolved supplier name
        // and can open the help sheet for the user.
        binding.btnChangeSupplier.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.supplier_org_title)
                .setMessage(getString(R.string.supplier_org_locked, SupplierStore(this).resolved(this).name))
                .setPositiveButton(R.string.supplier_ask_admin) { _, _ ->
                    AskUsSheet.show(this, "Organisation", "help")
                }
                .setNegativeButton(R.string.action_cancel, null)
                .show()
        }
        binding.btnTheme.setOnClickListener { ThemePrefs.showPicker(this) }
        // The label is read once, when the activity is created.
        binding.btnTheme.text = getString(R.string.theme_title) + " · " + ThemePrefs.label(this)
        load()
    }

    /** Opens the public account-erasure page in the browser. */
    private fun openDeleteAccountPage() {
        val url = "https://live.board-portal.example/delete-account"
        // An exception such as having no app that can handle ACTION_VIEW is caught and shown as a
        // toast, so the screen does not crash.
        try {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
        } catch (_: Exception) {
            Toast.makeText(this, "Could not open the delete-account page in the browser.", Toast.LENGTH_LONG).show()
        }
    }

    private fun checkUpdate() {
        Toast.makeText(this, "Checking for app update…", Toast.LENGTH_SHORT).show()
        lifecycleScope.launch {
            val remote = AppUpdateChecker.fetchRemote()
            // The check is recorded before the null test, so a failed fetch still counts as having
            // checked.
            AppUpdateChecker.markChecked(this@DiagActivity)
            if (remote == null) {
                Toast.makeText(
                    this@DiagActivity,
                    "Could not reach the update page right now.",
                    Toast.LENGTH_LONG
                ).show()
                return@launch
            }
            // The remote code is compared with the build's own code, 63. For example, remote 64
            // opens the update dialog, while 63 or lower gives the "latest" toast.
            if (remote.versionCode > 63) {
                AppUpdateChecker.showUpdateDialog(this@DiagActivity, remote)
            } else {
                // The toast names the delivery channel, based on whether the app was installed
                // from Play.
                val delivery = if (AppUpdateChecker.isPlayInstalled(this@DiagActivity)) "Play Store"
                else "APK / portal download"
                Toast.makeText(
                    this@DiagActivity,
                    "You are on the latest app (1.4.48 vc63) · $delivery",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun load() {
        // A null key means no network work is done, and only the local sections are shown.
        val key = app.keyStore.load()

        val staticInfo = buildString {
            appendLine("App: AIRlert LIVE 1.4.48 (vc63)")
            appendLine("Flavor: production")
            appendLine("Package: com.ixdavan.airlertliveboard")
            // A blank installer package is replaced by the sideload wording.
            val source = AppUpdateChecker.installerPackage(this@DiagActivity)
                .ifBlank { "unknown (sideload / local)" }
            appendLine("Install source: $source")
            appendLine(
                "Updates via: " + if (AppUpdateChecker.isPlayInstalled(this@DiagActivity)) {
                    "Google Play"
                } else {
                    "Portal APK download"
                }
            )
            appendLine("API: https://live.board-portal.example/php/api/v1/live_board")
            appendLine()
        }

        // Always show the account + phone-access details kept on this device — offline is enough.
        val keptAccount = buildString {
            val profile = AccountProfileStore.load(this@DiagActivity)
            appendLine("ACCOUNT (kept on device)")
            // A null profile means nothing has been saved yet, because only a successful live load
            // in this method writes one.
            if (profile == null) {
                appendLine("  (none yet — open LIVE once online)")
            } else {
                appendLine("  Username: ${profile.username.ifBlank { "—" }}")
                appendLine("  Role: ${profile.role.ifBlank { "—" }}")
                appendLine("  Device label: ${profile.label.ifBlank { "—" }}")
                appendLine("  App Key ID: ${profile.keyId.ifBlank { "—" }}")
            }
            appendLine()
            appendLine("PHONE ACCESS")
            // If the lookup returns null, or has no number, a dash is shown.
            val phone = DevicePermissions.lookupPhoneNumber(this@DiagActivity)?.number ?: "—"
            appendLine("  Phone number: $phone")
            appendLine()
        }

        if (key == null) {
            binding.diagBody.text = staticInfo + keptAccount + "No App Key on this device."
            return
        }

        // This placeholder stays until the coroutine replaces the whole text.
        binding.diagBody.text = staticInfo + keptAccount + "Loading live account…"

        lifecycleScope.launch {
            val text = withContext(Dispatchers.IO) {
                // runCatching wraps the heartbeat and the diag call together, so an exception from
                // either one skips the rest and goes to getOrElse.
                runCatching {
                    app.api.heartbeat(key, DeviceTelemetry.heartbeatBody(this@DiagActivity))
                    val d = app.api.diag(key)
                    // The first save stores an empty role and falls back to the key store's label
                    // when the diag label is blank. If whoAmI fails, this is the profile that
                    // stays saved.
                    AccountProfileStore.save(
                        this@DiagActivity,
                        username = d.username,
                        role = "",
                        label = d.label.ifBlank { app.keyStore.loadLabel() },
                        keyId = d.keyId
                    )
                    // A whoAmI failure is absorbed here as null, so it does not fail the whole
                    // report.
                    val me = runCatching { app.api.whoAmI(key) }.getOrNull()
                    if (me != null) {
                        // This save overwrites the first one with the whoAmI role, and uses the
                        // diag label when the whoAmI label is blank.
                        AccountProfileStore.save(
                            this@DiagActivity,
                            username = me.username,
                            role = me.role,
                            label = me.label.ifBlank { d.label },
                            keyId = me.keyId
                        )
                    }
                    buildString {
                        append(staticInfo)
                        appendLine("ACCOUNT")
                        // The whoAmI username wins when it is present. The role comes only from
                        // whoAmI, so a failed call shows a dash.
                        appendLine("  Username: ${(me?.username ?: d.username).ifBlank { "—" }}")
                        appendLine("  Role: ${me?.role?.ifBlank { "—" } ?: "—"}")
                        appendLine(
                            "  Device label: ${
                                d.label.ifBlank { app.keyStore.loadLabel().ifBlank { "—" } }
                            }"
                        )
                        appendLine()
                        appendLine("APP KEY")
                        appendLine("  ID: ${d.keyId}")
                        appendLine("  Status: ${d.status}")
                        appendLine("  Connection: ${d.connection}")
                        appendLine("  Needs rotate: ${d.needsRotate}")
                        appendLine("  Needs reconnect: ${d.needsReconnect}")
                        appendLine("  Created: ${d.createdAt}")
                        appendLine("  Last rotated: ${d.rotatedAt.ifBlank { "—" }}")
                        appendLine("  Rotate due: ${d.rotateDueAt.ifBlank { "—" }}")
                        appendLine("  Expires: ${d.expiresAt.ifBlank { "—" }}")
                        appendLine("  Support: ${d.supportEmail}")
                        appendLine()
                        appendLine("PHONE ACCESS")
                        val phone = DevicePermissions.lookupPhoneNumber(this@DiagActivity)?.number ?: "—"
                        appendLine("  Phone number: $phone")
                        appendLine()
                        appendLine("DEVICE")
                        appendLine("  ${d.deviceModel.ifBlank { "—" }}")
                        appendLine("  Android ${d.androidRelease.ifBlank { "—" }}")
                        appendLine("  APK reported: ${d.apkVersion.ifBlank { "—" }}")
                        appendLine("  Battery: ${d.batteryPct ?: "—"}% charging=${d.charging}")
                        appendLine("  Background OK: ${d.bgOk}")
                        appendLine()
                        appendLine("TRAFFIC")
                        appendLine("  Last heartbeat: ${d.lastHeartbeat.ifBlank { "—" }}")
                        appendLine("  Polls ok/fail: ${d.pollOk}/${d.pollFail}")
                        appendLine("  Last error: ${d.lastError.ifBlank { "—" }}")
                        appendLine()
                        appendLine("RECENT EVENTS")
                        // An empty list prints "(none)". Otherwise at most the first 15 entries
                        // are listed.
                        if (d.recentEvents.isEmpty()) appendLine("  (none)")
                        d.recentEvents.take(15).forEach { appendLine("  $it") }
                    }
                }.getOrElse { e ->
                    // Live diag failed — still show what was saved on-device.
                    buildString {
                        append(staticInfo)
                        append(keptAccount)
                        // A null exception message prints as "null" inside the parentheses.
                        appendLine("Live refresh unavailable (${e.message}).")
                        append("Showing kept account above — still usable offline.")
                    }
                }
            }
            // Whichever report was built, live or fallback, replaces the whole text in one
            // assignment.
            binding.diagBody.text = text
        }
    }
}
