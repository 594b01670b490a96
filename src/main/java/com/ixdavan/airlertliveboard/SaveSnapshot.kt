/*
 * Shrinks the bitmap so its longer edge is at most 1280 pixels, re-encodes it as JPEG at falling
 * quality until it fits the size limit, and writes it through a temp file; the caller's bitmap is
 * recycled afterwards.
 */
package com.ixdavan.airlertliveboard

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.File

/** Shrink, JPEG-compress under the budget, and write it to the snapshot file. */
internal fun LiveBoardWebActivity.saveSnapshot(w: Int, h: Int, bmp: Bitmap) {
    try {
        val maxEdge = 1280f
        // A 2560x1440 frame gives scale 0.5 and becomes 1280x720; smaller frames keep scale 1 and
        // are not copied.
        val scale = (maxEdge / maxOf(w, h)).coerceAtMost(1f)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bmp, (w * scale).toInt().coerceAtLeast(1), (h * scale).toInt().coerceAtLeast(1), true)
        } else bmp

        var quality = 80
        var bytes: ByteArray
        // Encodes at quality 80, 65, 50, then 35 at most.
        do {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            quality -= 15
        } while (bytes.size > LiveBoardWebActivity.SNAPSHOT_MAX_BYTES && quality > 20)

        // If even quality 35 is too large, nothing is written and any earlier snapshot stays.
        if (bytes.size <= LiveBoardWebActivity.SNAPSHOT_MAX_BYTES) {
            val tmp = File(cacheDir, "board_snapshot.jpg.tmp")
            tmp.writeBytes(bytes)
            // When the rename fails, the bytes are written straight to the snapshot file instead.
            if (!tmp.renameTo(snapshotFile())) {
                snapshotFile().writeBytes(bytes)
                tmp.delete()
            }
        }
        if (scaled !== bmp) scaled.recycle()
    } catch (_: Throwable) {
    } finally {
        runCatching { bmp.recycle() }
    }
}
