package com.ixdavan.airlertliveboard

/** No-op cancellation handler for the [CancellableContinuation.resume] form. */
internal object CaptureCancelHandler : (Throwable) -> Unit {
    /**
     * A dropped Boolean result holds nothing that needs releasing.
     */
    override fun invoke(cause: Throwable) {}
}
