/*
 * Turns home-WiFi presence reporting on and off, shows which network the phone sees and why its
 * name may not be readable, and edits the saved list of home network names. The ssids and
 * suggestions lists are filled from the portal by load(), changed in memory by the Add and Remove
 * rows, and sent back to the portal by save(). onResume hooks the service's answer callback and
 * starts the reader, and onPause undoes both, so answers and reader updates reach the views only
 * while the screen is in front. Switching on passes a one-time disclosure dialog and, if needed,
 * the fine-location request before the service starts. showLocal() redraws the phone-side views
 * after each change.
 */
package com.ixdavan.airlertliveboard

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.ixdavan.airlertliveboard.bg.BatteryGuard
import com.ixdavan.airlertliveboard.bg.HomeWifiService
import com.ixdavan.airlertliveboard.data.HomeWifi
import com.ixdavan.airlertliveboard.data.HomeWifiPrefs
import com.ixdavan.airlertliveboard.data.HomeWifiReader
import com.ixdavan.airlertliveboard.databinding.ActivityHomeWifiBinding

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The at-home-on-WiFi screen, opened from the board and from the home-WiFi notification.
 */
class HomeWifiActivity : AppCompatActivity() {

    private lateinit var binding: ActivityHomeWifiBinding
    private lateinit var reader: HomeWifiReader
    private val app get() = application as AirlertLiveBoardApp
    /**
     * The home network names shown on this screen: replaced by load(), reassigned by each Add or
     * Remove tap, and sent to the portal only when save() runs.
     */
    private var ssids: List<String> = emptyList()
    /**
     * Network names taken from the portal's history rows, offered as Add rows unless they already
     * count as home.
     */
    private var suggestions: List<String> = emptyList()

    // The service starts whatever the answer; without the permission it reports why it can't read.
    private val askLocation = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        HomeWifiService.start(this)
        showLocal()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeWifiBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.home_wifi_title)
        // The redraw is posted with runOnUiThread, so it runs on the main thread whichever thread
        // the reader calls back on.
        reader = HomeWifiReader(this) { runOnUiThread { showLocal() } }
        // The saved state is set before the listener is attached, so restoring it does not run
        // onSwitch.
        binding.switchHomeWifi.isChecked = HomeWifiPrefs.isOn(this)
        binding.switchHomeWifi.setOnCheckedChangeListener { _, on -> onSwitch(on) }
        binding.btnSaveSsids.setOnClickListener { save() }
        binding.btnHistory.setOnClickListener { history() }
        binding.btnTroubleFix.setOnClickListener { fixTrouble() }
    }

    override fun onResume() {
        super.onResume()
        // The callback is set here and cleared in onPause, so answers reach the views only while
        // the screen is resumed. The service's last answer is shown at once, so the status is not
        // blank until the next answer.
        HomeWifiService.onAnswer = { answer -> runOnUiThread { showAnswer(answer) } }
        HomeWifiService.lastAnswer?.let { showAnswer(it) }
        reader.start()
        showLocal()
        // load() finishes later and calls showLocal() again once the portal answers; the call
        // above draws with the lists already in memory.
        load()
    }

    override fun onPause() {
        // The lambda captures this activity, so it is detached before the screen leaves the
        // foreground.
        HomeWifiService.onAnswer = null
        reader.stop()
        super.onPause()
    }

    private fun onSwitch(on: Boolean) {
        if (!on) {
            // The service sends its final "off" report as it stops.
            if (HomeWifiPrefs.isOn(this)) {
                HomeWifiPrefs.setOn(this, false)
                HomeWifiService.stop(this)
            }
            showLocal()
            return
        }
        // The dialog appears once: after it is accepted, later switch-ons go straight to turnOn().
        if (HomeWifiPrefs.disclosureShown(this)) {
            turnOn()
            return
        }
        // The dialog cannot be dismissed without a choice. Declining unchecks the switch, which
        // runs onSwitch(false); the preference was never set on, so that call only redraws.
        AlertDialog.Builder(this)
            .setTitle(R.string.home_wifi_disclosure_title)
            .setMessage(R.string.home_wifi_disclosure_body)
            .setCancelable(false)
            .setPositiveButton(R.string.home_wifi_disclosure_ok) { _, _ ->
                HomeWifiPrefs.markDisclosureShown(this)
                turnOn()
            }
            .setNegativeButton(R.string.home_wifi_disclosure_no) { _, _ -> binding.switchHomeWifi.isChecked = false }
            .show()
    }

    private fun turnOn() {
        // The preference is set before the permission result, so a denied request still leaves the
        // feature on, and trouble() then reports the missing permission.
        HomeWifiPrefs.setOn(this, true)
        // The WiFi name can only be read with fine location.
        if (HomeWifiReader.hasLocationPermission(this)) {
            HomeWifiService.start(this)
            showLocal()
        } else {
            askLocation.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /** The phone's side: the network seen now, why it can't be read, what to fix, the lists. */
    private fun showLocal() {
        val seen = reader.read()
        // The first match wins: a name HomeWifi.looksLikeHome accepts, then any readable name,
        // then bare WiFi, then none. For example, if looksLikeHome accepts "Flat5" against the
        // list, "Flat5 · home network" is shown.
        binding.tvSeenNow.text = when {
            HomeWifi.looksLikeHome(seen.ssid, ssids) -> "${seen.ssid} · home network"
            seen.canReadSsid -> seen.ssid
            seen.onWifi -> "On WiFi, name not readable"
            else -> "Not on WiFi"
        }
        binding.tvPresenceWhy.text = seen.whyNot
        val trouble = trouble()
        binding.tvTrouble.text = trouble
        // The fix button copies the trouble text's visibility, so it shows only when there is
        // something to fix.
        binding.tvTrouble.visibility = if (trouble.isEmpty()) View.GONE else View.VISIBLE
        binding.btnTroubleFix.visibility = binding.tvTrouble.visibility
        showLists(seen.ssid)
    }

    /**
     * Returns only the first problem, checked in this order: permission, then location services,
     * then battery restriction. With the feature off it returns "". The string returned is also
     * the key that fixTrouble() switches on.
     */
    private fun trouble(): String = when {
        !HomeWifiPrefs.isOn(this) -> ""
        !HomeWifiReader.hasLocationPermission(this) -> HomeWifi.WHY_NO_PERMISSION
        !HomeWifiReader.locationServicesOn(this) -> HomeWifi.WHY_LOCATION_OFF
        HomeWifiReader.batteryRestricted(this) -> HomeWifi.WHY_BATTERY
        else -> ""
    }

    private fun fixTrouble() {
        // trouble() is worked out again at tap time, so the intent matches the current first
        // problem; "" returns without opening anything.
        val intent = when (trouble()) {
            HomeWifi.WHY_NO_PERMISSION ->
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            HomeWifi.WHY_LOCATION_OFF -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            HomeWifi.WHY_BATTERY -> BatteryGuard.exemptionIntent(this)
            else -> return
        }
        // If no activity handles the intent, startActivity throws, and the catch shows a toast
        // instead.
        try {
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, "Could not open the settings page.", Toast.LENGTH_LONG).show()
        }
    }

    private fun showLists(seenSsid: String) {
        // Both lists are rebuilt from scratch on each showLocal(). Each Add or Remove tap
        // reassigns ssids and calls showLocal(), so the rows redraw after every tap.
        binding.llSsids.removeAllViews()
        for (s in ssids) {
            binding.llSsids.addView(row(s, "Remove") { ssids = HomeWifi.removeSsid(ssids, s); showLocal() })
        }
        binding.llSuggest.removeAllViews()
        // The current network comes first, then the history names. Blanks, names counted as home,
        // and repeats are dropped. For example, seen "Cafe", suggestions ["Cafe", "Home", ""] and
        // ssids ["Home"] give ["Cafe"] if looksLikeHome matches "Home".
        val offer = (listOf(seenSsid) + suggestions).filter { it.isNotBlank() && !HomeWifi.looksLikeHome(it, ssids) }.distinct()
        for (s in offer) {
            binding.llSuggest.addView(row(s, "Add") { ssids = HomeWifi.addSsid(ssids, s); showLocal() })
        }
        binding.tvSuggestHead.visibility = if (offer.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The name gets width 0 with weight 1, so it takes the free width, and the button keeps its
     * natural width on the right.
     */
    private fun row(ssid: String, action: String, onClick: () -> Unit): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(TextView(context).apply { text = ssid; textSize = 15f },
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(context).apply { text = action; setOnClickListener { onClick() } })
        }

    private fun showAnswer(answer: JSONObject) {
        // The switch preference comes first: while it is off, the text reads Off whatever the
        // answer says. A missing holding_back counts as false.
        binding.tvHomeWifiStatus.text = when {
            !HomeWifiPrefs.isOn(this) -> "Off — calls go as normal"
            answer.optBoolean("holding_back", false) -> "At home — calls held back"
            else -> "Not at home — calls go as normal"
        }
        // Only a non-blank reason replaces the text showLocal() wrote, so an empty one keeps the
        // phone-side reason.
        val why = answer.optJSONObject("presence")?.optString("why").orEmpty()
        if (why.isNotBlank()) binding.tvPresenceWhy.text = why
    }

    /** The saved list and status from the portal; networks from the last days are suggested. */
    private fun load() {
        // Without stored credentials nothing is fetched, and the lists keep their current
        // contents.
        val creds = app.keyStore.load() ?: return
        lifecycleScope.launch {
            // The two calls run one after the other, and runCatching turns any exception into
            // null. A failed history still lets the status through, but a failed status ends the
            // refresh.
            val status = withContext(Dispatchers.IO) { runCatching { app.api.homeWifiStatus(creds) }.getOrNull() }
            val recent = withContext(Dispatchers.IO) { runCatching { app.api.homeWifiHistory(creds) }.getOrNull() }
            if (status == null) {
                binding.tvHomeWifiStatus.text = "Could not reach AIRlert"
                return@launch
            }
            val saved = status.optJSONArray("ssids")
            // Each portal entry is passed through HomeWifi.addSsid in turn, so the portal's list
            // gets the same handling as a tapped Add. A missing array gives an empty list.
            ssids = (0 until (saved?.length() ?: 0)).fold(emptyList()) { l, i -> HomeWifi.addSsid(l, saved?.optString(i)) }
            val rows = recent?.optJSONArray("history")
            // Rows without an ssid give "", which showLists filters out.
            suggestions = (0 until (rows?.length() ?: 0)).mapNotNull { rows?.optJSONObject(it)?.optString("ssid") }
            showAnswer(status)
            showLocal()
        }
    }

    private fun save() {
        val creds = app.keyStore.load() ?: return
        // The list is captured before the coroutine starts. Later Add or Remove taps assign a new
        // list and do not change what this request sends.
        val list = ssids
        lifecycleScope.launch {
            val answer = withContext(Dispatchers.IO) { runCatching { app.api.homeWifiSaveSsids(creds, list) }.getOrNull() }
            Toast.makeText(this@HomeWifiActivity,
                if (answer == null) "Could not save — try again" else "Home networks saved", Toast.LENGTH_LONG).show()
            // The reply goes through showAnswer, as status replies and service answers do.
            answer?.let { showAnswer(it) }
        }
    }

    /** The last days' history here; the board opens its graph when it is next ready. */
    private fun history() {
        // The flag is set before the credentials check, so the board still opens its graph even if
        // no history can be fetched here.
        openGraphPending = true
        val creds = app.keyStore.load() ?: return
        lifecycleScope.launch {
            val rows = withContext(Dispatchers.IO) { runCatching { app.api.homeWifiHistory(creds) }.getOrNull() }
                ?.optJSONArray("history")
            val text = when {
                rows == null -> "Could not load the history."
                rows.length() == 0 -> "Nothing reported in the last days."
                else -> (rows.length() - 1 downTo maxOf(0, rows.length() - 30)).mapNotNull { rows.optJSONObject(it) }
                    .joinToString("\n") { "${it.optString("at")}  ${it.optString("state")}  ${it.optString("ssid")}" }
            }
            // The fetch can outlast the screen, so no dialog is built for an activity that is
            // finishing.
            if (isFinishing) return@launch
            AlertDialog.Builder(this@HomeWifiActivity)
                .setTitle(R.string.home_wifi_history)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    companion object {
        /**
         * Set when the board should open its home-WiFi graph; the board clears it once it has
         * opened the graph.
         */
        @Volatile var openGraphPending: Boolean = false
    }
}
