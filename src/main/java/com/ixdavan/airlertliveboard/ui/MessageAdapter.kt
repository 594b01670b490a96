/*
 * Shows LiveMessage entries in a RecyclerView. submit replaces the whole list and redraws every
 * row. Each Holder fills in the hub name, the body, a severity label tinted by its value, and a
 * meta line joined from location, time and outbound status.
 */
package com.ixdavan.airlertliveboard.ui

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ixdavan.airlertliveboard.data.LiveMessage
import com.ixdavan.airlertliveboard.databinding.ItemMessageBinding

class MessageAdapter : RecyclerView.Adapter<MessageAdapter.Holder>() {

    private val items = mutableListOf<LiveMessage>()

    /**
     * Copies the elements into items, so later changes to the caller's list do not reach the
     * adapter; an empty list clears all rows.
     */
    fun submit(messages: List<LiveMessage>) {
        items.clear()
        items.addAll(messages)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val binding = ItemMessageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Holder(binding)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    class Holder(private val binding: ItemMessageBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: LiveMessage) {
            binding.hubName.text = item.hubName
            binding.messageBody.text = item.message
            binding.severity.text = item.severity
            binding.severity.setTextColor(severityColor(item.severity))

            // Example: location "Hub A", createdAt "null" and outboundStatus "sent" give "Hub A ·
            // sent"; if every part is rejected, the line is empty.
            val bits = listOfNotNull(
                cleanMeta(item.location),
                cleanMeta(item.createdAt),
                cleanMeta(item.outboundStatus),
            )
            binding.metaLine.text = bits.joinToString(" · ")
        }

        private fun cleanMeta(value: String): String? {
            val v = value.trim()
            if (v.isEmpty() || v.equals("null", ignoreCase = true) || v.equals("undefined", ignoreCase = true)) {
                return null
            }
            return v
        }

        /**
         * Lowercases first, so "CRITICAL" matches; any other value, empty included, gets the
         * default colour.
         */
        private fun severityColor(severity: String): Int = when (severity.lowercase()) {
            "critical" -> Color.parseColor("#F97066")
            "warning" -> Color.parseColor("#FDB022")
            else -> Color.parseColor("#7CD4FD")
        }
    }
}
