/*
 * Holds one live message's seven fields as plain strings, with the equality and copy a data class
 * provides.
 */
package com.ixdavan.airlertliveboard.data

data class LiveMessage(
    val id: String,
    val hubName: String,
    val message: String,
    val severity: String,
    val location: String,
    val createdAt: String,
    val outboundStatus: String,
) {
    /**
     * Builds the usual data-class text by hand, so any new constructor field must also be added
     * here.
     */
    override fun toString(): String =
        "LiveMessage(id=" + id + ", hubName=" + hubName + ", message=" + message + ", severity=" + severity +
            ", location=" + location + ", createdAt=" + createdAt + ", outboundStatus=" + outboundStatus + ")"
}
