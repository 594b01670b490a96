/*
 * Listens to a sensor-type spinner and rewrites the serial typed in the input so it carries the
 * chosen type's prefix, then puts the caret at the end.
 */
package com.ixdavan.airlertliveboard

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class SensorTypeSpinnerListener(
    private val input: EditText,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position <= 0) return
        // Position 0 is ignored, so the catalog is offset by one: position 1 maps to entry 0, and
        // a position past the end does nothing.
        val type = SensorBleProtocol.catalog.getOrNull(position - 1) ?: return
        input.setText(SensorBleProtocol.applyPrefixToSerial(input.text?.toString().orEmpty(), type.prefix))
        input.setSelection(input.text?.length ?: 0)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
