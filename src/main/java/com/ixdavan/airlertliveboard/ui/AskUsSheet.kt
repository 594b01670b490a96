/*
 * Shows a bottom sheet where the user writes a question, picks a Type, and sends it or saves it
 * for later. show() inflates the layout and resolves the supplier once. It wires the three chip
 * buttons to a local selected value that paint() redraws, fills the fold-out preview from
 * buildAttachedLines, and on Send builds the JSON with buildPayload and passes it to
 * ContactQueue.enqueueAndSend inside the activity's lifecycleScope. Both the preview and the
 * payload read the phone lookup, installTime and simCountry on their own, so the payload takes
 * these values at send time.
 */
package com.ixdavan.airlertliveboard.ui

import android.graphics.Color
import android.os.Build
import android.telephony.TelephonyManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.R
import com.ixdavan.airlertliveboard.data.ContactQueue
import com.ixdavan.airlertliveboard.data.DevicePermissions
import com.ixdavan.airlertliveboard.data.NetworkReachability
import com.ixdavan.airlertliveboard.data.SupplierRecord
import com.ixdavan.airlertliveboard.data.SupplierStore
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The Ask us sheet. One reusable bottom sheet for questions and feedback:
 * the person picks a Type, can read what rides along with the question,
 * and the question is sent or saved for later. Every submission carries
 * device facts, supplier text, resolved supplier, phone number and install id.
 */
object AskUsSheet {

    /** The Type values sent with the question. */
    const val REASON_HELP = "help"
    const val REASON_PRODUCT = "product"
    const val REASON_TRADE = "trade"

    /**
     * Show the sheet on top of [activity]. [screenLabel] names the screen the
     * user came from and is written into every submission and every preview.
     * [presetReason] opens the sheet with a Type already chosen.
     */
    fun show(activity: AppCompatActivity, screenLabel: String, presetReason: String = REASON_HELP) {
        val sheet = BottomSheetDialog(activity)
        val root = activity.layoutInflater.inflate(R.layout.sheet_ask_us, null)
        sheet.setContentView(root)

        // The supplier record is captured once here, and paint, the preview and the payload all
        // use it. The store's typed text and match flag are read again each time they are needed.
        val store = SupplierStore(activity)
        val supplier = store.resolved(activity)
        // Each listener and the send closure read this variable when they run, so the Type sent is
        // whatever chip was last tapped. A presetReason other than the three constants leaves
        // every chip unhighlighted and is sent unchanged.
        var selected = presetReason

        val chipHelp = root.findViewById<MaterialButton>(R.id.chipHelp)
        val chipProduct = root.findViewById<MaterialButton>(R.id.chipProduct)
        val chipTrade = root.findViewById<MaterialButton>(R.id.chipTrade)
        val tradeNote = root.findViewById<TextView>(R.id.askTradeNote)
        val questionInput = root.findViewById<EditText>(R.id.askQuestion)
        val replyToInput = root.findViewById<EditText>(R.id.askReply)
        val disclosureToggle = root.findViewById<TextView>(R.id.askDisclosureToggle)
        val disclosureBody = root.findViewById<TextView>(R.id.askDisclosureBody)
        val sendBtn = root.findViewById<MaterialButton>(R.id.btnAskSend)

        // Repaints all three chips on every call, so at most one is highlighted, and shows or
        // hides the trade note to match.
        fun paint() {
            val accent = activity.getColor(R.color.fp_blue)
            paintChip(chipHelp, selected == REASON_HELP, accent, activity)
            paintChip(chipProduct, selected == REASON_PRODUCT, accent, activity)
            paintChip(chipTrade, selected == REASON_TRADE, accent, activity)
            // The trade note is only shown for trade questions once a supplier has been resolved.
            tradeNote.visibility =
                if (selected == REASON_TRADE && !supplier.isDefault) View.VISIBLE else View.GONE
        }
        // Tapping the chip that is already selected keeps it selected, because there is no way to
        // clear the choice.
        chipHelp.setOnClickListener { selected = REASON_HELP; paint() }
        chipProduct.setOnClickListener { selected = REASON_PRODUCT; paint() }
        chipTrade.setOnClickListener { selected = REASON_TRADE; paint() }
        // This first call makes the preset Type visible before the user touches anything.
        paint()

        // The preview is built once, when the sheet opens.
        disclosureBody.text = buildAttachedLines(activity, store, supplier, screenLabel)
        // Each tap flips the visibility. The first tap opens the preview only if the layout starts
        // it hidden.
        disclosureToggle.setOnClickListener {
            val open = disclosureBody.visibility != View.VISIBLE
            disclosureBody.visibility = if (open) View.VISIBLE else View.GONE
        }

        // The label is chosen once when the sheet opens and is not rechecked. The Toast after
        // sending reports what actually happened.
        sendBtn.setText(if (NetworkReachability.hasInternet(activity)) R.string.ask_us_send
                        else R.string.ask_us_save_later)

        sendBtn.setOnClickListener {
            // Null text becomes "" and the text is trimmed, so a question made only of spaces is
            // rejected.
            val question = questionInput.text?.toString()?.trim().orEmpty()
            if (question.isEmpty()) {
                Toast.makeText(activity, R.string.ask_us_need_question, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The reply address is optional; if it is empty, "" is sent.
            val reply = replyToInput.text?.toString()?.trim().orEmpty()
            val body = buildPayload(activity, store, supplier, screenLabel, selected, question, reply)
            // The button is disabled so a second tap cannot queue a duplicate while the coroutine
            // runs. Only the failure path turns it back on, because success dismisses the sheet.
            sendBtn.isEnabled = false
            activity.lifecycleScope.launch {
                try {
                    val result = ContactQueue.enqueueAndSend(activity, body)
                    sheet.dismiss()
                    // Any result other than SENT is reported as saved and queued.
                    val msg = when (result) {
                        ContactQueue.SendResult.SENT -> activity.getString(R.string.ask_us_sent)
                        else -> activity.getString(R.string.ask_us_saved_queued)
                    }
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
                } catch (e: Exception) {
                    Toast.makeText(activity, R.string.ask_us_failed, Toast.LENGTH_LONG).show()
                    sendBtn.isEnabled = true
                }
            }
        }
        sheet.show()
    }

    /**
     * A selected chip gets a solid accent fill with white text. An unselected chip is transparent
     * and uses the fp_head text colour.
     */
    private fun paintChip(chip: MaterialButton, selected: Boolean, accent: Int, activity: AppCompatActivity) {
        if (selected) {
            chip.setBackgroundColor(accent)
            chip.setTextColor(Color.WHITE)
        } else {
            chip.setBackgroundColor(Color.TRANSPARENT)
            chip.setTextColor(activity.getColor(R.color.fp_head))
        }
    }

    /** The lines the person can read in the preview: what rides along with the question. */
    private fun buildAttachedLines(activity: AppCompatActivity, store: SupplierStore,
                                   supplier: SupplierRecord, screenLabel: String): String {
        // The lookup may return null or a blank number. In that case the phone line is left out of
        // the preview, while the payload sends "".
        val lookup = DevicePermissions.lookupPhoneNumber(activity)
        val number = lookup?.number
        val lines = mutableListOf<String>()
        lines.add("Screen: $screenLabel")
        lines.add("App: 1.5.4, 68, production")
        lines.add("Device: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}")
        lines.add("Installed: ${installTime(activity)}")
        lines.add("IP address: added by the server when the question arrives")
        if (!number.isNullOrBlank()) lines.add("This phone: $number")
        simCountry(activity)?.let { lines.add("Country: $it") }
        // A blank typed supplier is shown as "(blank)" here, but the payload sends the raw text.
        lines.add("Supplier typed: ${store.typedText().ifBlank { "(blank)" }}")
        // The word in brackets comes from store.wasMatched(): "matched" when true, "defaulted"
        // otherwise.
        lines.add("Resolved to: ${supplier.name} (${if (store.wasMatched()) "matched" else "defaulted"})")
        return lines.joinToString("\n")
    }

    /** The JSON body sent with the question. */
    private fun buildPayload(activity: AppCompatActivity, store: SupplierStore,
                             supplier: SupplierRecord, screenLabel: String,
                             reason: String, question: String, replyTo: String): JSONObject {
        // The number is looked up again at send time, so it can differ from the preview if it
        // became available after the sheet opened.
        val lookup = DevicePermissions.lookupPhoneNumber(activity)
        val number = lookup?.number ?: ""
        // JSONObject.put returns the same object, so the chain builds one flat object with no
        // nesting.
        return JSONObject()
            // Attached context
            .put("reason", reason)
            .put("question", question)
            .put("reply_to", replyTo)
            .put("company_url", "")
            .put("screen", screenLabel)
            .put("app_version_name", "1.5.4")
            .put("app_version_code", 68)
            .put("flavor", "production")
            .put("device_manufacturer", Build.MANUFACTURER ?: "")
            .put("device_model", Build.MODEL ?: "")
            .put("android_release", Build.VERSION.RELEASE ?: "")
            .put("first_install_time", installTime(activity))
            .put("phone_number", number)
            .put("sim_country", simCountry(activity) ?: "")
            // Supplier block
            .put("supplier_typed", store.typedText())
            .put("supplier_id", supplier.id)
            .put("supplier_resolved_name", supplier.name)
            .put("supplier_matched", store.wasMatched())
            .put("install_id", ContactQueue.installId(activity))
    }

    /**
     * Formats the first-install time in milliseconds as "yyyy-MM-dd HH:mm" in the device's default
     * time zone. Any failure gives "".
     */
    private fun installTime(activity: AppCompatActivity): String {
        return try {
            val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK).format(Date(info.firstInstallTime))
        } catch (e: Exception) { "" }
    }

    /**
     * Reads the SIM country code, trims it and upper-cases it, so "gb" becomes "GB". An empty
     * value, a missing service or an exception all give null.
     */
    @Suppress("DEPRECATION")
    private fun simCountry(activity: AppCompatActivity): String? {
        return try {
            val tm = activity.getSystemService(TelephonyManager::class.java)
            tm?.simCountryIso?.trim()?.uppercase(Locale.UK)?.takeIf { it.isNotEmpty() }
        } catch (e: Exception) { null }
    }
}
