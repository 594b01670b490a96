package com.ixdavan.airlertliveboard

/**
 * Compose one burst frame into a log line (and save it to the gallery), fully
 * isolated so a failed capture can't sink the burst. The pixel sample is a
 * cheap 31-multiplier polynomial hash over a sparse grid, so identical frames
 * hash identical.
 */
internal suspend fun LiveBoardWebActivity.captureBurstFrameSummary(
    index: Int,
    hashes: MutableList<Long>,
    stamp: String,
): String = runCatching {
    // A view that has not been laid out has zero width or height, so it is reported instead of
    // being captured.
    val w = binding.webView.width
    val h = binding.webView.height
    if (w <= 0 || h <= 0) return@runCatching "frame $index: webview has no size"
    val bmp = captureWebViewFrame(w, h)
        ?: return@runCatching "frame $index: capture returned nothing"
    var hash = 1125899906842597L
    // Samples every 64th pixel from offset 8. A 1080x1920 view gives 17 columns by 30 rows, 510
    // pixels; Long overflow just wraps.
    var y = 8
    while (y < h) {
        var x = 8
        while (x < w) {
            hash = 31 * hash + bmp.getPixel(x, y)
            x += 64
        }
        y += 64
    }
    hashes.add(hash)
    val name = "airlert-diag-$stamp-$index.png"
    val saved = saveBitmapToGallery(bmp, name)
    // The bitmap is unusable after recycle, so hashing and saving must come first.
    bmp.recycle()
    "frame $index: hash=${java.lang.Long.toHexString(hash).takeLast(8)}" +
        if (saved) " saved Pictures/AIRlert/$name" else " (gallery save failed)"
}.getOrElse { "frame $index: capture failed ${it.message}" }
