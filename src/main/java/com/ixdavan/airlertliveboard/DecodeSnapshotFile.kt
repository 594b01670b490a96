package com.ixdavan.airlertliveboard

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/** Decode the saved snapshot, or null if decoding throws. */
private fun decodeSnapshotFile(f: File): Bitmap? = try {
    // decodeFile returns null for a missing or undecodable file.
    BitmapFactory.decodeFile(f.absolutePath)
} catch (_: Throwable) {
    null
}
