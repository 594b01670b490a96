package com.ixdavan.airlertliveboard

import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.ixdavan.airlertliveboard.data.ContactQueue

/**
 * Sign-in screen, opened by the Live Board on sign-out or when it has no usable credentials.
 */
class SignInActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        /** This install's id, the same on every call; it is the one id [ContactQueue] keeps. */
        fun installId(context: Context): String = ContactQueue.installId(context)
    }
}
