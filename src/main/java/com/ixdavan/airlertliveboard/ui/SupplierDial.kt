/*
 * Fills the supplier call row and opens the phone dialer for that supplier. bindRow makes the
 * label, the number and the label's parent view all open the dialer when tapped.
 */
package com.ixdavan.airlertliveboard.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.ixdavan.airlertliveboard.R
import com.ixdavan.airlertliveboard.data.SupplierRecord

object SupplierDial {

    fun bindRow(callLabel: TextView, callNumber: TextView, supplier: SupplierRecord) {
        callLabel.text = callLabel.context.getString(R.string.home_call_label, supplier.name)
        callNumber.text = supplier.telDisplay
        (callLabel.parent as? View)?.setOnClickListener { open(callLabel.context, supplier) }
        callNumber.setOnClickListener { open(callNumber.context, supplier) }
        callLabel.setOnClickListener { open(callLabel.context, supplier) }
    }

    fun open(context: Context, supplier: SupplierRecord) {
        // ACTION_DIAL only prefills the dialer with telUri; if no app handles it, a long toast
        // shows telDisplay instead.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse(supplier.telUri()))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, supplier.telDisplay, Toast.LENGTH_LONG).show()
        }
    }
}
