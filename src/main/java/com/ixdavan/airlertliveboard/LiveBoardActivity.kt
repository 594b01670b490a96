/*
 * Shows the live board's message list, refreshed every 8 seconds while the screen is in the
 * foreground and on swipe. Without stored credentials it hands off to setup and finishes. Each
 * refresh fetches identity and messages on the IO dispatcher and sends a heartbeat whose failure
 * is ignored. It then updates the subtitle, list and empty text on the main thread and saves the
 * list to the offline cache. A failed refresh falls back to that cache, and the refreshInFlight
 * flag stops polling and swipes from overlapping fetches.
 */
package com.ixdavan.airlertliveboard

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixdavan.airlertliveboard.bg.AlertPollWorker
import com.ixdavan.airlertliveboard.data.DeviceTelemetry
import com.ixdavan.airlertliveboard.data.LiveBoardApi
import com.ixdavan.airlertliveboard.data.MessageFeedCache
import com.ixdavan.airlertliveboard.databinding.ActivityLiveBoardBinding
import com.ixdavan.airlertliveboard.ui.MessageAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LiveBoardActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLiveBoardBinding
    private val adapter = MessageAdapter()
    private var pollJob: Job? = null
    /**
     * Read and written only on the main thread: set before the fetch is launched and cleared after
     * the IO work returns. A poll tick or swipe in between returns early instead of starting a
     * second fetch.
     */
    private var refreshInFlight: Boolean = false

    /**
     * Registered as a field initializer because a launcher must be registered before the activity
     * starts; the callback is empty, so the user's answer is not acted on here.
     */
    private val notifPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    val app: AirlertLiveBoardApp
        get() = application as AirlertLiveBoardApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishing from onCreate skips onResume, so polling never starts while binding is
        // uninitialized.
        if (!app.keyStore.hasCredentials()) {
            goSetup(force = true)
            return
        }
        binding = ActivityLiveBoardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.app_name)

        binding.subtitleBar.text = "Message list kept on this device"
        binding.messageList.layoutManager = LinearLayoutManager(this)
        binding.messageList.adapter = adapter

        binding.swipeRefresh.setOnRefreshListener { refreshOnce() }

        // Gives the screen content before the first network result; the first poll tick from
        // onResume overwrites it.
        showCachedMessagesIfAny()

        maybeAskNotifications()
        AlertPollWorker.schedule(this)
    }

    private fun showCachedMessagesIfAny() {
        val c = MessageFeedCache.load(this) ?: return
        adapter.submit(c.messages)
        binding.emptyText.visibility = if (c.messages.isEmpty()) View.VISIBLE else View.GONE
        // Any formatting failure falls back to the word "earlier" rather than failing the screen.
        val when_ =
            try {
                SimpleDateFormat("dd MMM HH:mm", Locale.UK).format(Date(c.savedAtMs))
            } catch (_: Exception) {
                "earlier"
            }
        val name = c.label.ifBlank { "Saved messages" }
        binding.subtitleBar.text = "$name · offline cache from $when_"
    }

    override fun onResume() {
        super.onResume()
        startPolling()
    }

    override fun onPause() {
        // Stops only the loop; a fetch already launched by refreshOnce runs in its own
        // lifecycleScope coroutine and still completes.
        pollJob?.cancel()
        pollJob = null
        super.onPause()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.live_board_menu, menu)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return when (item.itemId) {
            // Finishing means Back from the web board does not return to this list.
            R.id.action_full_board -> {
                startActivity(Intent(this, LiveBoardWebActivity::class.java))
                finish()
                true
            }
            R.id.action_diag -> {
                startActivity(Intent(this, DiagActivity::class.java))
                true
            }
            R.id.action_change_key -> {
                goSetup(force = true)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun maybeAskNotifications() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun startPolling() {
        // Cancels any earlier loop so repeated resumes never stack two loops.
        pollJob?.cancel()
        pollJob =
            lifecycleScope.launch {
                while (isActive) {
                    // Returns as soon as the fetch is launched. If a fetch outlasts the 8 seconds,
                    // the next tick sees the flag and is skipped.
                    refreshOnce()
                    delay(8000)
                }
            }
    }

    private fun refreshOnce() {
        if (refreshInFlight) return
        // With credentials gone, the flag is left false and setup takes over.
        val creds = app.keyStore.load() ?: run {
            goSetup(force = true)
            return
        }
        refreshInFlight = true
        lifecycleScope.launch {
            binding.swipeRefresh.isRefreshing = true
            val result =
                withContext(Dispatchers.IO) {
                    runCatching {
                        // Either call throwing turns the whole refresh into a failure; only the
                        // heartbeat is isolated.
                        val who = app.api.whoAmI(creds)
                        val feed = app.api.messages(creds)
                        // A failed heartbeat does not fail the refresh.
                        runCatching {
                            app.api.heartbeat(
                                creds,
                                DeviceTelemetry.heartbeatBody(this@LiveBoardActivity) { it.put("poll_ok", true) },
                            )
                        }
                        who to feed
                    }
                }
            refreshInFlight = false
            binding.swipeRefresh.isRefreshing = false
            result
                .onSuccess { (who, feed) ->
                    val sub =
                        buildString {
                            // Example: blank label, key id "k1", username "ops" gives "k1 · ops ·
                            // connected".
                            append(who.label.ifBlank { who.keyId })
                            if (who.username.isNotBlank()) append(" · ${who.username}")
                            append(" · connected")
                        }
                    binding.subtitleBar.text = sub
                    adapter.submit(feed.messages)
                    binding.emptyText.visibility = if (feed.messages.isEmpty()) View.VISIBLE else View.GONE
                    // The subtitle is stored as the cache label. A later launch then shows "k1 ·
                    // ops · connected · offline cache from …".
                    MessageFeedCache.save(this@LiveBoardActivity, feed.messages, sub)
                }.onFailure { e ->
                    val c = MessageFeedCache.load(this@LiveBoardActivity)
                    // An empty cache counts as no cache, so only the error text is shown and the
                    // list keeps whatever it held.
                    if (c != null && c.messages.isNotEmpty()) {
                        adapter.submit(c.messages)
                        binding.emptyText.visibility = View.GONE
                        val when_ =
                            try {
                                SimpleDateFormat("dd MMM HH:mm", Locale.UK).format(Date(c.savedAtMs))
                            } catch (_: Exception) {
                                "earlier"
                            }
                        binding.subtitleBar.text =
                            "${LiveBoardApi.humanizeError(e)} · showing cache from $when_"
                    } else {
                        binding.subtitleBar.text = LiveBoardApi.humanizeError(e)
                    }
                }
        }
    }

    /**
     * The force flag goes to setup as an extra, and finishing removes this screen from the back
     * stack.
     */
    private fun goSetup(force: Boolean) {
        startActivity(
            Intent(this, SetupActivity::class.java).putExtra(SetupActivity.EXTRA_FORCE_SETUP, force),
        )
        finish()
    }
}
