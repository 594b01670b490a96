package com.ixdavan.airlertliveboard

/** No-op cancellation handler for resuming the capture from the [PixelCopy] callback. */
internal object PixelCopyCancelHandler : (Throwable) -> Unit {
    /**
     * The value is only a Boolean, so nothing needs releasing.
     */
    override fun invoke(cause: Throwable) {}
}
