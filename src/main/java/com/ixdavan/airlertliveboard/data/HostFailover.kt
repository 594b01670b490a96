/*
 * Picks which backend host to talk to and which connection status to show. Hosts come from
 * defaultHosts, which puts the primary first, or from hostsFromJson, which falls back to a given
 * list on bad input. Walk keeps only enabled hosts and turns success, failure and probe results
 * into Steps that the caller carries out; index and attemptsOnHost are its only state.
 * isTransportFailure classifies errors, probeLooksOk judges a probe answer, and statusFor and
 * switchLogLine produce display and log text.
 */
package com.ixdavan.airlertliveboard.data

import java.io.IOException
import org.json.JSONArray

object HostFailover {

    data class Host(
        val name: String,
        val portalBase: String,
        val apiBase: String,
        val enabled: Boolean,
    )

    /**
     * Delay before each try on one host, indexed by attemptsOnHost: try 1 waits 0 ms, try 2 waits
     * 2000 ms and try 3 waits 5000 ms. Its size of three caps the tries per host before Walk moves
     * on.
     */
    val ATTEMPT_DELAYS_MS = longArrayOf(0L, 2_000L, 5_000L)
    const val WAITING_FOR_SERVER_AFTER_MS = 8000L
    const val LIST_REST_MS = 15000L
    const val PROBE_PATH = "airlert_php_ok.php"
    const val PROBE_OK_PREFIX = "OK"
    const val PROBE_TIMEOUT_MS = 3000

    const val STATUS_CONNECTING = "Connecting"
    const val STATUS_RETRYING = "Retrying"
    const val STATUS_WAITING = "Waiting for server"
    const val STATUS_NO_INTERNET = "No internet"
    const val STATUS_SIGN_IN_AGAIN = "Sign in again"

    fun apiBaseFor(portalBase: String): String =
        "$portalBase/api/v1/live_board"

    fun defaultHosts(primaryPortalBase: String, primaryApiBase: String): List<Host> {
        val list = listOf(
            Host("live", "https://alpha.example/php",
                apiBaseFor("https://alpha.example/php"), enabled = true),
            Host("mirror", "https://beta.example/php",
                apiBaseFor("https://beta.example/php"), enabled = true),
            Host("data", "https://gamma.example/php",
                apiBaseFor("https://gamma.example/php"), enabled = false),
        )
        // The primary host goes first; a known host is reused, otherwise a new one is made for it.
        val first = list.firstOrNull { it.portalBase.equals(primaryPortalBase, ignoreCase = true) }
            ?: Host("primary", primaryPortalBase, primaryApiBase, enabled = true)
        // Drops any other entry with the same portal, ignoring case, so the primary never appears
        // twice. A reused known entry keeps its own apiBase and enabled flag, and primaryApiBase
        // is then unused.
        return listOf(first) + list.filterNot { it.portalBase.equals(first.portalBase, ignoreCase = true) }
    }

    fun hostsFromJson(json: String?, fallback: List<Host>): List<Host> {
        if (json.isNullOrBlank()) return fallback
        return try {
            val arr = JSONArray(json)
            val out = ArrayList<Host>(arr.length())
            // Index i counts every array slot, including skipped ones, so a nameless third entry
            // is named host2 even if earlier entries were dropped.
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val portal = o.optString("portal_base").trim()
                if (!portal.startsWith("https://")) continue
                out.add(
                    Host(
                        name = o.optString("name").ifBlank { "host$i" },
                        portalBase = portal,
                        apiBase = o.optString("api_base").trim().ifBlank { apiBaseFor(portal) },
                        enabled = o.optBoolean("enabled", false),
                    )
                )
            }
            // Returning the fallback when nothing is enabled keeps Walk's require from throwing,
            // provided the fallback has an enabled host. Any parse error also yields the fallback.
            if (out.isEmpty() || out.none { it.enabled }) fallback else out
        } catch (_: Exception) {
            fallback
        }
    }

    fun isTransportFailure(error: Throwable?, httpCode: Int): Boolean {
        // Order matters: auth rejections are never transport failures and gateway errors always
        // are. Other 1xx to 4xx answers are not, and the rest (0, 500, 501, 505 and up) count only
        // for an IOException. For example, code 0 with an IOException gives true, and 500 with a
        // null error gives false.
        if (httpCode == 401 || httpCode == 403) return false
        if (httpCode == 502 || httpCode == 503 || httpCode == 504) return true
        if (httpCode in 100..499) return false
        return error is IOException
    }

    fun probeLooksOk(status: Int, body: String?): Boolean =
        status == 200 && (body ?: "").trimStart().startsWith(PROBE_OK_PREFIX)

    /**
     * Checks run in priority order, so attempt 3 after 9000 ms on a host reports Waiting for
     * server, while attempt 2 at 1000 ms reports Retrying.
     */
    fun statusFor(attempt: Int, elapsedOnHostMs: Long, offline: Boolean, needSignIn: Boolean): String = when {
        offline -> STATUS_NO_INTERNET
        needSignIn -> STATUS_SIGN_IN_AGAIN
        elapsedOnHostMs >= WAITING_FOR_SERVER_AFTER_MS -> STATUS_WAITING
        attempt >= 2 -> STATUS_RETRYING
        else -> STATUS_CONNECTING
    }

    fun switchLogLine(from: Host?, to: Host, reason: String): String =
        "HOSTSWITCH ${from?.name ?: "?"} -> ${to.name} ($reason)"

    sealed class Step {
        data class Attempt(val host: Host, val attempt: Int, val delayMs: Long) : Step()
        data class Probe(val host: Host) : Step()
        data class Rest(val delayMs: Long) : Step()
    }

    /**
     * With enabled hosts A and B, begin gives Attempt(A,1,0), and failures give Attempt(A,2,2000)
     * then Attempt(A,3,5000). A third failure gives Probe(B). After that, adoptProbed gives
     * Attempt(B,1,0), or onProbeFailed gives Rest(15000) and resets to A.
     */
    class Walk(hostsIn: List<Host>) {
        private val hosts: List<Host> = hostsIn.filter { it.enabled }
        var index = 0
            private set
        var attemptsOnHost = 0
            private set

        init {
            require(hosts.isNotEmpty()) { "no enabled hosts" }
        }

        fun current(): Host = hosts[index]
        fun enabledCount(): Int = hosts.size

        fun begin(): Step {
            index = 0
            attemptsOnHost = 0
            return Step.Attempt(current(), 1, ATTEMPT_DELAYS_MS[0])
        }

        /**
         * attemptsOnHost counts failures on the current host. The returned attempt number is one
         * higher, and the count also indexes the delay table.
         */
        fun onFailure(): Step {
            attemptsOnHost++
            return if (attemptsOnHost < ATTEMPT_DELAYS_MS.size) {
                Step.Attempt(current(), attemptsOnHost + 1, ATTEMPT_DELAYS_MS[attemptsOnHost])
            } else {
                advance()
            }
        }

        fun onProbeFailed(): Step = advance()

        fun adoptProbed(): Step {
            attemptsOnHost = 0
            return Step.Attempt(current(), 1, 0L)
        }

        fun onRestOver(): Step = begin()

        fun onConnected() {
            attemptsOnHost = 0
        }

        // Moves to the next enabled host for probing, or rests after the last one.
        private fun advance(): Step {
            // With a single enabled host, this branch is never taken, so three failures lead
            // straight to Rest without any probe.
            return if (index + 1 < hosts.size) {
                index += 1
                attemptsOnHost = 0
                Step.Probe(current())
            } else {
                index = 0
                attemptsOnHost = 0
                Step.Rest(LIST_REST_MS)
            }
        }
    }
}
