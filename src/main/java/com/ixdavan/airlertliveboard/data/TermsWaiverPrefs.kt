/*
 * Records acceptance of the current terms in private preferences and sends users who have not
 * accepted to ReadyActivity. The keys are derived from TERMS_VERSION, so a new version reads as
 * not accepted.
 */
package com.ixdavan.airlertliveboard.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.ixdavan.airlertliveboard.ReadyActivity

object TermsWaiverPrefs {
  const val TERMS_VERSION = "beta-2026-09-17"

  private const val PREFS = "airlert_terms_waiver"
  /**
   * Hyphens become underscores; for example, version "a-b" gives key "terms_waiver_v_a_b".
   */
  private val prefsKey = "terms_waiver_v_${TERMS_VERSION.replace('-', '_')}"
  private val prefsAtKey = "${prefsKey}_at_ms"

  fun isAccepted(context: Context): Boolean =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getBoolean(prefsKey, false)

  /**
   * Returns 0 when acceptance was never recorded for this version.
   */
  fun acceptedAtMs(context: Context): Long =
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .getLong(prefsAtKey, 0L)

  fun markAccepted(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putBoolean(prefsKey, true)
      .putLong(prefsAtKey, System.currentTimeMillis())
      .apply()
  }

  fun needsReadyPage(context: Context): Boolean = !isAccepted(context)

  fun ensureAccepted(activity: Activity, onAccepted: () -> Unit) {
    ensureAccepted(activity, onAccepted, null)
  }

  /**
   * When not accepted, onAccepted is not called, and onCancelled runs whether or not ReadyActivity
   * started.
   */
  fun ensureAccepted(activity: Activity, onAccepted: () -> Unit, onCancelled: (() -> Unit)?) {
    if (isAccepted(activity)) {
      onAccepted()
      return
    }
    try {
      val intent = Intent(activity, ReadyActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
      activity.startActivity(intent)
    } catch (_: Exception) { }
    onCancelled?.invoke()
  }
}
