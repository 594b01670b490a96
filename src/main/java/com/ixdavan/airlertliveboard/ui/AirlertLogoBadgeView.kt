package com.ixdavan.airlertliveboard.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.ixdavan.airlertliveboard.R
import kotlin.math.roundToInt

/**
 * Animated AIRlert™ logo badge — the `airlert_mat_outline` drawable beneath the AIRlert™ wordmark,
 * spun about its center.
 *
 * Animation lifecycle:
 *  - Idle (still): no rotation, no alpha changes.
 *  - Heartbeat: slow rotation while fading out from 0.5 s to 2.5 s, rotation stops at 2.5 s, fade back in
 *    from 2.6 s to 4.6 s, then the next cycle starts while the loop is on and the view is attached.
 *  - New message burst: fast spin for 1 s, then blur spin; fade out from 1.5 s to 3.5 s, rotation stops
 *    at 3.5 s, fade back in from 3.6 s to 5.6 s, then the heartbeat resumes.
 *
 * Rotations are done via [ObjectAnimator.ofFloat] on the view's `rotation` property and are cancelled
 * on detach.
 */
class AirlertLogoBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Slow, Fast and Blur are endless spins differing in direction and period; Idle cancels the
     * spin and leaves the angle where it stopped.
     */
    enum class Mode { Idle, Slow, Fast, Blur }

    private val label: TextView
    private var currentMode: Mode = Mode.Idle
    private var spinAnimator: ObjectAnimator? = null
    private var sequence: AnimatorSet? = null
    private var heartbeatLoop = false

    init {
        val density = resources.displayMetrics.density
        // Default to the compact (phone-style) size; [onMeasure] picks 64 dp on large screens.
        val sizePx = (56f * density).roundToInt()
        minimumWidth = sizePx; minimumHeight = sizePx
        // Only a fallback; inflation from XML assigns its own params after construction and
        // replaces these.
        layoutParams = layoutParams ?: LayoutParams(sizePx, sizePx)

        background = ContextCompat.getDrawable(context, R.drawable.bg_airlert_logo_badge)
        isClickable = true
        isFocusable = true
        elevation = 6f * density

        addView(
            AppCompatImageView(context).apply {
                setImageResource(R.drawable.airlert_mat_outline)
                scaleType = ImageView.ScaleType.FIT_XY
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )

        // The "AIRlert™" wordmark on top — bold, slightly tight-tracked, white, centered.
        label = AppCompatTextView(context).apply {
            text = "AIRlert™"
            setTextColor(ContextCompat.getColor(context, R.color.white))
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, 11f * density)
            letterSpacing = -0.025f
            gravity = Gravity.CENTER
            includeFontPadding = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        contentDescription = "AIRlert"
        // Each tap restarts the burst from its first step; the 80 ms press-down and 80 ms release
        // scale run alongside it.
        setOnClickListener {
            animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).withEndAction {
                animate().scaleX(1f).scaleY(1f).setDuration(80).start()
            }.start()
            playNewMessage()
        }

        playHeartbeat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        // A smallest width of 640 dp or more picks 64 dp (128 px at density 2), otherwise 56 dp
        // (112 px).
        val chromeDp = if (resources.configuration.smallestScreenWidthDp >= 640) 64f else 56f
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        // An exact parent width wins and is reused for the height, keeping the badge square.
        val size = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY && widthSize > 0) {
            widthSize
        } else {
            (chromeDp * density).roundToInt()
        }
        val squareSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
        super.onMeasure(squareSpec, squareSpec)
        // Scale the wordmark to the badge size.
        val availPx = size.toFloat()
        // Pixels are compared against dp times density: a 56 dp badge gets 10, a 64 dp badge 11.
        // Multiplying by density, not the font scale, keeps the system font size setting out of
        // it.
        val labelSp = when {
            availPx >= 60f * density -> 11f
            availPx >= 50f * density -> 10f
            else -> 7.5f
        }
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelSp * density)
    }

    /** Start (or continue) the recurring heartbeat loop. */
    fun playHeartbeat() {
        heartbeatLoop = true
        runHeartbeatCycle()
    }

    /**
     * Just-arrived burst. Stops the heartbeat loop and cancels any running sequence, then resumes the
     * heartbeat when done.
     */
    fun playNewMessage() {
        // Clear the flag before cancelling: cancel ends the running heartbeat set, and its end
        // listener would otherwise post another cycle.
        heartbeatLoop = false
        cancelSequence()
        setSpinMode(Mode.Fast)
        // Resets alpha in case the burst interrupts a fade midway.
        alpha = 1f
        // Step 1: keep rotating fast for 1 s, then switch to the blur spin
        val blur = delayAction(1000L) { setSpinMode(Mode.Blur) }
        // Step 2: fade out over 2 s starting at 1.5 s
        val fade = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f).apply {
            startDelay = 1500L; duration = 2000L
        }
        // Step 3: rotation stops at 3.5 s
        val stop = delayAction(3500L) { setSpinMode(Mode.Idle) }
        // Step 4: fade back to full over 2 s starting at 3.6 s
        val restore = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f).apply {
            startDelay = 3600L; duration = 2000L
        }
        // All four start together; their start delays set the timeline, which ends at 5.6 s (3.6 s
        // delay plus 2 s fade). Alpha stays at 0 from 3.5 s to 3.6 s.
        sequence = AnimatorSet().apply {
            playTogether(blur, fade, stop, restore)
            addListener(object : AnimatorListenerAdapter() {
                private var cancelled = false
                override fun onAnimationCancel(animation: Animator) { cancelled = true }
                override fun onAnimationEnd(animation: Animator) {
                    // Also runs when the set is cancelled, so the spin is stopped and the badge
                    // made fully opaque either way. Only a burst that ran to its end resumes the
                    // heartbeat; whoever cancelled it decides what plays next.
                    setSpinMode(Mode.Idle); alpha = 1f
                    if (!cancelled && isAttachedToWindow) playHeartbeat()
                }
            })
            start()
        }
    }

    /** Stop any animation and settle to the still badge. */
    fun setIdleStill() {
        heartbeatLoop = false
        cancelSequence()
        setSpinMode(Mode.Idle); alpha = 1f
    }

    // ── private ────────────────────────────────────────────────────────────

    private fun runHeartbeatCycle() {
        // Each cycle re-checks, so clearing the flag or detaching ends the loop.
        if (!heartbeatLoop || !isAttachedToWindow) return
        cancelSequence()
        // Step 1: slow rotation until 2500 ms
        setSpinMode(Mode.Slow); alpha = 1f
        // Step 2: fade out over 2 s starting at 500 ms
        val fade = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0f).apply {
            startDelay = 500L; duration = 2000L
        }
        // Rotation stops at 2500 ms
        val stop = delayAction(2500L) { setSpinMode(Mode.Idle) }
        // Step 3: fade back to full over 2 s after 100 ms delay (starts at 2600 ms)
        val restore = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f).apply {
            startDelay = 2600L; duration = 2000L
        }
        // One cycle lasts 4.6 s (2.6 s delay plus 2 s fade); from 2.5 s to 2.6 s the badge is
        // still and invisible.
        sequence = AnimatorSet().apply {
            playTogether(fade, stop, restore)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    alpha = 1f
                    // Posted, so the next set starts after this set's end callback has returned.
                    if (heartbeatLoop && isAttachedToWindow) post { runHeartbeatCycle() }
                }
            })
            start()
        }
    }

    /**
     * Helper: a no-op `ObjectAnimator` on `translationZ`, which nothing else here animates, whose only
     * purpose is to fire [action] at a delay.
     */
    private fun delayAction(delayMs: Long, action: () -> Unit): ObjectAnimator =
        ObjectAnimator.ofFloat(this, View.TRANSLATION_Z, translationZ, translationZ).apply {
            startDelay = delayMs; duration = 1L
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) { action() }
            })
        }

    private fun setSpinMode(mode: Mode) {
        // The isRunning check restarts a mode whose animator was cancelled elsewhere, even though
        // currentMode still matches.
        if (currentMode == mode && spinAnimator?.isRunning == true) return
        currentMode = mode
        spinAnimator?.cancel()
        spinAnimator = null
        when (mode) {
            Mode.Idle -> {}
            // Heartbeat: 360→0 every 4 s
            Mode.Slow -> {
                // Slow runs backwards (360 to 0), opposite to Fast and Blur.
                spinAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 360f, 0f).apply {
                    duration = 4000L; interpolator = LinearInterpolator(); repeatCount = ObjectAnimator.INFINITE; start()
                }
            }
            // Burst step 1 (fast cycle, before becoming a blur): 0→360 every 500 ms
            Mode.Fast -> {
                spinAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f).apply {
                    duration = 500L; interpolator = LinearInterpolator(); repeatCount = ObjectAnimator.INFINITE; start()
                }
            }
            // Burst step 2: fast becomes a blur (tight cadence reads as motion blur)
            Mode.Blur -> {
                spinAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f).apply {
                    duration = 150L; interpolator = LinearInterpolator(); repeatCount = ObjectAnimator.INFINITE; start()
                }
            }
        }
    }

    private fun cancelSequence() {
        // Also stops the spin but leaves currentMode unchanged; setSpinMode's isRunning check
        // copes with that.
        sequence?.cancel(); sequence = null; spinAnimator?.cancel(); spinAnimator = null
    }

    override fun onDetachedFromWindow() {
        // Flag first, so the cancelled set's end listener does not schedule another cycle.
        heartbeatLoop = false
        cancelSequence()
        super.onDetachedFromWindow()
    }
}
