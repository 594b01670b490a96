/*
 * Checks runtime permissions for notifications, phone access and camera, and tries to read the
 * device's phone number. missingForBestExperience lists the ungranted permissions in a fixed order
 * for one request. lookupPhoneNumber needs either phone permission, then tries the subscription
 * manager and falls back to the telephony line number.
 */
package com.ixdavan.airlertliveboard.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

/** Runtime permission checks and phone number lookup. */
object DevicePermissions {
    /**
     * Notification permission is checked only on Android 13 and later. The linked set keeps
     * insertion order, so if only phone state and camera are missing the result is
     * [READ_PHONE_STATE, CAMERA].
     */
    fun missingForBestExperience(context: Context): Array<String> {
        val needed = linkedSetOf<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!granted(context, Manifest.permission.POST_NOTIFICATIONS)) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (!granted(context, Manifest.permission.READ_PHONE_NUMBERS)) {
            needed.add(Manifest.permission.READ_PHONE_NUMBERS)
        }
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) {
            needed.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (!granted(context, Manifest.permission.CAMERA)) {
            needed.add(Manifest.permission.CAMERA)
        }
        return needed.toTypedArray()
    }

    fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Either phone permission is enough to attempt a lookup.
     */
    fun hasPhonePermission(context: Context): Boolean =
        granted(context, Manifest.permission.READ_PHONE_NUMBERS) ||
            granted(context, Manifest.permission.READ_PHONE_STATE)

    fun hasNotificationPermission(context: Context): Boolean {
        // Below Android 13 notifications need no runtime grant, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return granted(context, Manifest.permission.POST_NOTIFICATIONS)
    }

    fun hasCameraPermission(context: Context): Boolean =
        granted(context, Manifest.permission.CAMERA)

    /** Returns the device's phone number when available; null otherwise. */
    fun lookupPhoneNumber(context: Context): PhoneLookup? {
        if (!hasPhonePermission(context)) return null
        try {
            // getPhoneNumber exists from Android 13, and the first active subscription with a
            // usable number wins.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val subscriptionManager =
                    context.getSystemService(SubscriptionManager::class.java)
                (subscriptionManager?.activeSubscriptionInfoList)?.forEach { info ->
                    val number = subscriptionManager?.getPhoneNumber(info.subscriptionId)
                        ?.trim()
                        .orEmpty()
                    // Blank, "0" and "unknown" in any letter case count as no number.
                    if (number.isNotBlank() && number != "0" && !number.equals("unknown", ignoreCase = true)) {
                        return PhoneLookup(number, "subscription_manager")
                    }
                }
            }
        } catch (e: Exception) {
        }
        // Runs when the first path found nothing or threw, since the exception there is swallowed.
        try {
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val line1 = telephony?.line1Number?.trim().orEmpty()
            if (line1.isNotBlank() && line1 != "0" && !line1.equals("unknown", ignoreCase = true)) {
                return PhoneLookup(line1, "telephony_line1")
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * source records which path found the number: "subscription_manager" or "telephony_line1".
     */
    data class PhoneLookup(val number: String, val source: String)
}
