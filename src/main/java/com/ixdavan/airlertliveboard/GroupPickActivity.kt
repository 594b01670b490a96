/*
 * Builds one button per group id passed in the launch extras, plus a checkbox whose state is sent
 * along with the chosen id. A tap calls app.api.pickGroup off the main thread and, on success,
 * returns the id under EXTRA_PICKED with RESULT_OK. Callers build the extras with intentFrom,
 * which fills the id and name lists from the same choices, so index i in each refers to the same
 * group. A failed pick leaves the screen open for another try.
 */
package com.ixdavan.airlertliveboard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixdavan.airlertliveboard.data.LiveBoardApi
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lets the user choose which group to load when a login matches more than one group.
 * Returns the chosen group id as the activity result.
 */
class GroupPickActivity : AppCompatActivity() {

    /**
     * Casts the application object on each access rather than caching it.
     */
    private val app get() = application as AirlertLiveBoardApp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_pick)
        val list = findViewById<LinearLayout>(R.id.groupPickList)
        val useFp = findViewById<CheckBox>(R.id.groupPickUseFp)
        // The checkbox is hidden unless EXTRA_CAN_FP is true, but its checked state still comes
        // from EXTRA_USE_FP and is passed to pick even while hidden.
        useFp.visibility = if (intent.getBooleanExtra(EXTRA_CAN_FP, false)) View.VISIBLE else View.GONE
        useFp.isChecked = intent.getBooleanExtra(EXTRA_USE_FP, false)
        val names = intent.getStringArrayListExtra(EXTRA_NAMES) ?: arrayListOf()
        val ids = intent.getStringArrayListExtra(EXTRA_IDS) ?: arrayListOf()
        // Buttons follow the id list and names are matched by index, so ids [a, b] with names
        // ["North"] give labels "North" and "b"; a blank name also falls back to the id.
        ids.forEachIndexed { i, id ->
            val button = MaterialButton(this)
            button.text = names.getOrNull(i)?.ifBlank { id } ?: id
            button.isAllCaps = false
            // The checkbox is read at tap time, so later toggles count.
            button.setOnClickListener { pick(id, useFp.isChecked) }
            list.addView(button)
        }
        // With no ids there is nothing to choose, so the screen cancels at once.
        if (ids.isEmpty()) { setResult(RESULT_CANCELED); finish() }
    }

    private fun pick(groupId: String, useFingerprintDefault: Boolean) {
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // runCatching turns any exception from pickGroup into false, handled the same as a
                // rejected pick.
                runCatching { app.api.pickGroup(groupId, useFingerprintDefault) }.getOrDefault(false)
            }
            // Execution is back on the main thread after withContext, so setting the result,
            // finishing and showing a toast happen there.
            if (ok) {
                setResult(RESULT_OK, Intent().putExtra(EXTRA_PICKED, groupId))
                finish()
            } else {
                Toast.makeText(this@GroupPickActivity, R.string.group_pick_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        const val REQUEST = 6144
        const val EXTRA_IDS = "group_ids"
        const val EXTRA_NAMES = "group_names"
        const val EXTRA_CAN_FP = "can_fp"
        const val EXTRA_USE_FP = "use_fp"
        const val EXTRA_PICKED = "picked"

        /**
         * The returned intent names no target component, so the caller must set this activity as
         * its class before starting it.
         */
        fun intentFrom(login: LiveBoardApi.GroupLogin): Intent = Intent().apply {
            putStringArrayListExtra(EXTRA_IDS, ArrayList(login.choices.map { it.id }))
            putStringArrayListExtra(EXTRA_NAMES, ArrayList(login.choices.map { it.name }))
            putExtra(EXTRA_CAN_FP, login.canUseFpDefault)
            putExtra(EXTRA_USE_FP, login.useFpDefault)
        }
    }
}
