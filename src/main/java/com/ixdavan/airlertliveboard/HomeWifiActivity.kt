package com.ixdavan.airlertliveboard

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * The at-home-on-WiFi screen, opened from the board and from the home-WiFi notification.
 */
class HomeWifiActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    companion object {
        /**
         * Set when the board should open its home-WiFi graph; the board clears it once it has
         * opened the graph.
         */
        @Volatile var openGraphPending: Boolean = false
    }
}
