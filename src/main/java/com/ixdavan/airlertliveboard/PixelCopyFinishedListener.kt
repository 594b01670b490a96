package com.ixdavan.airlertliveboard

import android.view.PixelCopy

import kotlinx.coroutines.CancellableContinuation

/**
 * The [PixelCopy] finish callback: resumes the suspended capture with whether
 * the copy succeeded.
 */
internal class PixelCopyFinishedListener(
    private val cont: CancellableContinuation<Boolean>,
) : PixelCopy.OnPixelCopyFinishedListener {
    override fun onPixelCopyFinished(result: Int) {
        // Any result other than SUCCESS resumes with false. If the continuation is already
        // cancelled, the value is dropped.
        cont.resume(result == PixelCopy.SUCCESS, PixelCopyCancelHandler)
    }
}
