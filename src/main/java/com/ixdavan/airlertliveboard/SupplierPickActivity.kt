/*
 * Lets the user choose the organisation group whose brand skins the app, by typing a name or slug,
 * by following a deep link, or by skipping. Each edit goes down two paths. refreshLocal matches
 * the text against the cached directory at once, and scheduleLookup runs a delayed remote search
 * whose results become buttons. Both paths set the shared match field and recolour the screen
 * through applyRecord. Accept or skip ends in finishWith, which saves the choice, reports it in
 * the background and then either closes or opens the splash screen. When the screen is opened from
 * settings it is read-only, and the typing logic is never attached.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.ixdavan.airlertliveboard.data.GroupLookup
import com.ixdavan.airlertliveboard.data.SupplierDirectory
import com.ixdavan.airlertliveboard.data.SupplierRecord
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.ixdavan.airlertliveboard.ui.AskUsSheet
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SupplierPickActivity : AppCompatActivity() {
    private lateinit var store: SupplierStore
    /**
     * Read from the intent on every access; it is false when the extra or the intent is missing.
     */
    private val fromSettings get() = intent?.getBooleanExtra(EXTRA_FROM_SETTINGS, false) == true
    private var directory: List<SupplierRecord> = emptyList()
    /**
     * Record that Accept will commit. The local match can reset it to null on each keystroke, and
     * a remote card can then fill it again.
     */
    private var match: SupplierRecord? = null
    /**
     * Pending delayed search; it is cancelled on every edit, so only the latest query can fill the
     * list.
     */
    private var lookupJob: Job? = null
    /**
     * Trimmed slug from the intent, or "" when the extra is absent.
     */
    private val presetSlug get() = intent?.getStringExtra(EXTRA_SLUG)?.trim().orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = SupplierStore(this)
        setContentView(R.layout.activity_supplier_pick)
        val input = findViewById<TextInputEditText>(R.id.inputSupplier)
        val resolved = findViewById<TextView>(R.id.resolvedName)
        val matches = findViewById<LinearLayout>(R.id.matchList)
        val accept = findViewById<MaterialButton>(R.id.btnAccept)

        findViewById<View>(R.id.btnSkip).setOnClickListener {
            continueUnknown(input.text?.toString().orEmpty(), skipped = true)
        }

        // Neutral title and help text until a brand is applied.
        findViewById<TextView>(R.id.supplierPickTitle)?.setText(R.string.supplier_pick_title)
        findViewById<TextView>(R.id.supplierPickHelp)?.setText(R.string.supplier_pick_help)
        // Loads the cached directory first so local matching works immediately; the coroutine
        // below replaces it after a refresh.
        directory = SupplierDirectory.loadCachedOrFallback(this)

        // Opened from settings: the organisation is shown locked and cannot be re-picked here.
        if (fromSettings) {
            showOrganisationLocked()
            // Returning here skips the text watcher, the Accept handler and the directory refresh.
            return
        }

        // Pre-fill the group slug from the intent extra, or else from a deep link.
        val slug = presetSlug.ifBlank { groupSlugFromUri(intent?.data) }
        // Set before the watcher is attached, so the pre-filled slug starts no delayed search; the
        // local match is run explicitly further down.
        if (slug.isNotEmpty()) input.setText(slug)

        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The local match runs first because scheduleLookup only resets the skin when
                // match is still null.
                refreshLocal(input, resolved, accept)
                scheduleLookup(s?.toString().orEmpty(), resolved, matches, accept)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        refreshLocal(input, resolved, accept)

        accept.setOnClickListener {
            val typed = input.text?.toString().orEmpty()
            val picked = match
            // With no match, blank text counts as a skip and any other text is saved as an
            // unmatched attempt.
            if (picked != null) finishWith(typed, picked, matched = true, skipped = false)
            else continueUnknown(typed, skipped = typed.isBlank())
        }

        lifecycleScope.launch {
            // Refresh the directory, then look up the card for the pre-filled slug.
            directory = withContext(Dispatchers.IO) { SupplierDirectory.refreshQuietly(this@SupplierPickActivity) }
            // Re-matches the current text against the refreshed directory; a remote card for the
            // slug then overrides that result.
            refreshLocal(input, resolved, accept)
            if (slug.isNotEmpty()) {
                // A null lookup result leaves whatever the local match produced.
                withContext(Dispatchers.IO) { GroupLookup.bySlug(slug) }
                    ?.let { applyCard(it, resolved, matches, accept) }
            }
        }
    }

    /** Shows the current organisation read-only and offers the ask-us sheet instead. */
    private fun showOrganisationLocked() {
        findViewById<TextInputEditText>(R.id.inputSupplier)?.apply {
            setText(store.resolved(this@SupplierPickActivity).name)
            isEnabled = false
        }
        findViewById<TextView>(R.id.resolvedName).apply {
            visibility = View.VISIBLE
            text = getString(R.string.supplier_org_locked, store.resolved(this@SupplierPickActivity).name)
        }
        findViewById<MaterialButton>(R.id.btnAccept).apply {
            setText(R.string.supplier_ask_admin)
            // Accept no longer saves anything here; it only opens the ask-us sheet.
            setOnClickListener { AskUsSheet.show(this@SupplierPickActivity, "Organisation", "help") }
        }
        findViewById<View>(R.id.btnSkip).visibility = View.GONE
        findViewById<TextView>(R.id.supplierPickTitle)?.setText(R.string.supplier_org_title)
        findViewById<TextView>(R.id.supplierPickHelp)?.visibility = View.GONE
    }

    /** Debounced search, cancelled on each keystroke; queries shorter than 3
     *  characters are not looked up. Each result becomes a button that applies its card. */
    private fun scheduleLookup(
        typed: String, resolved: TextView, matches: LinearLayout, accept: MaterialButton,
    ) {
        lookupJob?.cancel()
        val query = typed.trim()
        // For example, "ab" clears the list without a network call, and the skin is reset only if
        // no local match exists.
        if (query.length < 3) {
            matches.removeAllViews()
            if (match == null) {
                resolved.visibility = View.GONE
                accept.setText(R.string.supplier_continue)
                clearSkin()
            }
            return
        }
        lookupJob = lifecycleScope.launch {
            // 280 ms debounce; a keystroke inside this window cancels the job before the search
            // starts.
            delay(280)
            val results = withContext(Dispatchers.IO) { GroupLookup.search(query) }
            // Old buttons stay visible until new results arrive.
            matches.removeAllViews()
            if (results.isEmpty()) {
                if (match == null) {
                    resolved.visibility = View.GONE
                    accept.setText(R.string.supplier_continue)
                    clearSkin()
                }
                return@launch
            }
            // Tapping a button picks that card and clears the list, while the first result is
            // previewed with pick = false, which sets match but keeps the list.
            results.forEach { card ->
                matches.addView(MaterialButton(this@SupplierPickActivity).apply {
                    text = card.name
                    setOnClickListener { applyCard(card, resolved, matches, accept) }
                })
            }
            // Preview the first hit without clearing the result list.
            applyCard(results.first(), resolved, matches, accept, pick = false)
        }
    }

    /** Applies a card's brand; when picked, also clears the result list. */
    private fun applyCard(
        card: GroupLookup.Card, resolved: TextView, matches: LinearLayout, accept: MaterialButton,
        pick: Boolean = true,
    ) {
        val record = GroupLookup.toRecord(card)
        // Replaces any local match; the next keystroke's refreshLocal may replace it again.
        match = record
        applyRecord(record, resolved, accept)
        if (pick) matches.removeAllViews()
    }

    private fun refreshLocal(input: TextInputEditText, resolved: TextView, accept: MaterialButton) {
        // A null match does not reset the skin; scheduleLookup handles that for short or empty
        // searches.
        match = SupplierDirectory.match(input.text?.toString().orEmpty(), directory)
        match?.let { applyRecord(it, resolved, accept) }
    }

    private fun applyRecord(record: SupplierRecord, resolved: TextView, accept: MaterialButton) {
        resolved.visibility = View.VISIBLE
        resolved.text = getString(R.string.supplier_using_brand, record.name)
        accept.setText(R.string.supplier_accept)
        // Blank colours are skipped, and runCatching swallows parse failures from malformed
        // strings, leaving the previous colour in place.
        record.backgroundColor.takeIf { it.isNotBlank() }?.let {
            runCatching { findViewById<View>(android.R.id.content).setBackgroundColor(Color.parseColor(it)) }
        }
        record.inkColor.takeIf { it.isNotBlank() }?.let {
            runCatching {
                val ink = Color.parseColor(it)
                findViewById<TextView>(R.id.supplierPickTitle)?.setTextColor(ink)
                resolved.setTextColor(ink)
            }
        }
    }

    /** Restores the default colours and logo. */
    private fun clearSkin() {
        findViewById<View>(android.R.id.content)?.setBackgroundColor(getColor(R.color.fp_ground))
        findViewById<TextView>(R.id.supplierPickTitle)?.setTextColor(getColor(R.color.fp_head))
        findViewById<ImageView>(R.id.supplierPickLogo)?.setImageResource(R.mipmap.ic_launcher)
    }

    private fun continueUnknown(rawAttempt: String, skipped: Boolean) {
        // Unmatched and skipped choices both fall back to the directory's default record with
        // matched = false.
        val default = SupplierDirectory.defaultRecord(directory)
        finishWith(rawAttempt, default, matched = false, skipped = skipped)
    }

    private fun finishWith(
        rawAttempt: String, record: SupplierRecord, matched: Boolean, skipped: Boolean,
    ) {
        // The raw text is saved even when a record matched.
        store.save(rawAttempt, record, matched)
        // Report the first-run choice in the background.
        lifecycleScope.launch(Dispatchers.IO) {
            // The matched record is sent only when matched is true, otherwise null.
            GroupLookup.reportFirstRun(
                this@SupplierPickActivity, rawAttempt, skipped, matched,
                if (matched) record else null,
            )
        }
        // From settings, the screen returns to its caller; on first run it opens the splash screen
        // and finishes, so it leaves the back stack.
        if (fromSettings) {
            finish()
        } else {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }

    companion object {
        const val EXTRA_FROM_SETTINGS = "from_settings"
        /** Pre-typed group slug (from a deep link). */
        const val EXTRA_SLUG = "group_slug"

        /** A .../g/<slug> path or a ?g=<slug> query on one of the known hosts
         *  -> slug, else "". Keeps only lowercase letters, digits, '_' and '-'. */
        fun groupSlugFromUri(deep: Uri?): String {
            if (deep == null) return ""
            val host = deep.host?.lowercase().orEmpty()
            // The host must equal one of two fixed names after lowercasing, otherwise the result
            // is "".
            if (host != "live.board-service.example" && host != "board-service.example") return ""
            val segments = deep.pathSegments
            val gi = segments.indexOf("g")
            val raw = when {
                // A "g" segment followed by another segment wins; if "g" is missing or is the last
                // segment, the ?g= query parameter is used, or "" when absent.
                gi >= 0 && gi + 1 < segments.size -> segments[gi + 1]
                else -> deep.getQueryParameter("g").orEmpty()
            }.lowercase()
            // For example, a query "Team One!" becomes "team one!" and then "teamone".
            return raw.replace(Regex("[^a-z0-9_\\-]"), "")
        }
    }
}
