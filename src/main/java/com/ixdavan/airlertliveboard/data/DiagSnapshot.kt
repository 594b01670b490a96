package com.ixdavan.airlertliveboard.data

/**
 * Read-only snapshot of connection/key state and local device diagnostics. Pure data, with no
 * UI dependencies.
 */
data class DiagSnapshot(
    // Connection and key state
    val connection: String,
    val needsRotate: Boolean,
    val needsReconnect: Boolean,
    val keyId: String,
    val label: String,
    val status: String,
    val createdAt: String,
    val rotatedAt: String,
    val expiresAt: String,
    val rotateDueAt: String,
    val supportEmail: String,
    // Local diagnostics
    val username: String,
    val apkVersion: String,
    val androidRelease: String,
    val deviceModel: String,
    val batteryPct: Int?,
    val charging: Boolean?,
    val bgOk: Boolean?,
    val lastHeartbeat: String,
    val pollOk: Int,
    val pollFail: Int,
    val lastError: String,
    val recentEvents: List<String>
)
