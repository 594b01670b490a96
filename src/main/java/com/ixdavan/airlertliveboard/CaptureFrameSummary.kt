package com.ixdavan.airlertliveboard

/** One-line capture diagnostic: grabs one WebView frame, hashes it, and saves it to the gallery. */
private suspend fun LiveBoardWebActivity.captureFrameSummary(
    n: Int,
    hashes: MutableList<Long>,
    stamp: String,
): String {
    return try {
        val w = web.width
        val h = web.height
        // A zero-sized view has nothing to draw, so the frame is reported instead of captured.
        if (w <= 0 || h <= 0) return "frame $n: webview has no size"

        val bmp = captureWebViewFrame(w, h) ?: return "frame $n: capture returned nothing"

        // Polynomial hash over a coarse 64px grid so frames of the same render collide and differ only when the page moved.
        var hash = 1125899906842597L
        var y = 8
        while (y < h) {
            var x = 8
            while (x < w) {
                // Samples one pixel every 64px starting at 8; the running hash times 31 wraps
                // silently on Long overflow.
                hash = bmp.getPixel(x, y) + 31 * hash
                x += 64
            }
            y += 64
        }
        hashes += hash

        val name = "airlert-diag-$stamp-$n.png"
        val saved = saveBitmapToGallery(bmp, name)
        // Recycled only after the gallery save has used the bitmap.
        bmp.recycle()
        val dest = if (saved) " saved Pictures/AIRlert/$name" else " (gallery save failed)"
        "frame $n: hash=${java.lang.Long.toHexString(hash).takeLast(8)}$dest"
    } catch (t: Throwable) {
        "frame $n: capture failed ${t.message}"
    }
}
