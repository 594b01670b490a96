package com.ixdavan.airlertliveboard.data

/**
 * Identity reply for the signed-in key: key id, label, user name, role,
 * hub count and whether the simple view is on.
 */
data class WhoAmI(
    val ok: Boolean,
    val keyId: String,
    val label: String,
    val username: String,
    val role: String,
    val hubCount: Int = -1,
    val simpleView: Boolean = false,
)
