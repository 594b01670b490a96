/*
 * Holds loading-screen text: five stage labels and five connection labels matching HostFailover's
 * status strings, plus a 400 ms dwell and an 8000 ms wait threshold equal to HostFailover's.
 */
package com.ixdavan.airlertliveboard.data

object LoadingStatus {

    const val MIN_DWELL_MS = 400L

    const val WAITING_AFTER_MS = 8000L

    const val CHECKING_HUB = "Checking hub"
    const val SIGNING_IN = "Signing in"
    const val FETCHING_MESSAGES = "Fetching messages"
    const val LOADING_BOARD = "Loading board"
    const val ALMOST_DONE = "Almost done"

    const val CONNECTING = "Connecting"
    const val RETRYING = "Retrying"
    const val NO_INTERNET = "No internet"
    const val WAITING_FOR_SERVER = "Waiting for server"
    const val SIGN_IN_AGAIN = "Sign in again"
}
