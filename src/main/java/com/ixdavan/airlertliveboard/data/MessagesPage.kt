/*
 * Pairs one fetched list of LiveMessage values with a total count.
 */
package com.ixdavan.airlertliveboard.data

data class MessagesPage(
    val messages: List<LiveMessage>,
    val total: Int,
)
