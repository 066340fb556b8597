package common

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.preference.Preference
import android.view.View
import java.lang.ref.WeakReference

/**
 * Animates the height of the view a settings row was last bound to: down to a pixel as the row leaves, from the
 * old height to the new as its content changes, from nothing as it first appears.
 */
class AnimHelper {
	@JvmField var pref: Preference? = null
	/** The animation the next bind starts: [ANIM_NONE], [ANIM_SIZE] or [ANIM_APPEAR]. */
	@JvmField var pendingBindAnim = ANIM_NONE
	@JvmField var cancelled = false
	@JvmField var animator: ValueAnimator? = null
	/** 0 idle, 1 removing, 2 resizing */
	@JvmField var animState = 0
	/** The height of the row's view at its first bind with a height; 0 while none was seen. */
	@JvmField var initialHeight = 0
	private var lastView: WeakReference<View>? = null
	private var lastHeight = 0

	val isAnimatingRemoval: Boolean get() = animState == 1

	fun animateSizeChangeOnBind() {
		pendingBindAnim = ANIM_SIZE
	}

	fun animateAppearanceOnceOnBind() {
		pendingBindAnim = ANIM_APPEAR
	}

	/** Rows of a list appear one after another: the row at [index] waits this long. */
	fun calcThrottleTimeDelayMs(index: Int): Long = index * THROTTLE_MS

	fun getLastBoundValidView(): View? = lastView?.get()?.takeIf { it.isAttachedToWindow }

	fun onBindView(view: View) {
		lastView = WeakReference(view)
		val height = view.height
		if (height > 0 && initialHeight == 0) initialHeight = height
		val anim = pendingBindAnim
		pendingBindAnim = ANIM_NONE
		when (anim) {
			ANIM_APPEAR -> start(view, 1, WRAP, 2, null)
			ANIM_SIZE -> if (lastHeight > 0) start(view, lastHeight, WRAP, 2, null)
		}
		if (height > 0) lastHeight = height
	}

	/** Animates to [targetHeight]; false when the row has no view on screen, and [afterAction] is then not run. */
	fun animateHeight(targetHeight: Int, removal: Boolean, afterAction: (() -> Unit)?): Boolean {
		val view = getLastBoundValidView() ?: return false
		start(view, view.height, targetHeight, if (removal) 1 else 2, afterAction)
		return true
	}

	private fun start(view: View, from: Int, to: Int, state: Int, afterAction: (() -> Unit)?) {
		animator?.cancel()
		cancelled = false
		animState = state
		val end = if (to == WRAP) measure(view) else to
		val a = ValueAnimator.ofInt(from, end).setDuration(DURATION_MS)
		a.addUpdateListener {
			view.layoutParams?.let { lp ->
				lp.height = it.animatedValue as Int
				view.layoutParams = lp
			}
		}
		a.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(animation: Animator) {
				animator = null
				animState = 0
				// A row that stays gets its own height back; one that leaves keeps the pixel until it is gone.
				if (state != 1) view.layoutParams?.let { lp -> lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT; view.layoutParams = lp }
				if (!cancelled) afterAction?.invoke()
			}

			override fun onAnimationCancel(animation: Animator) {
				cancelled = true
			}
		})
		animator = a
		a.start()
	}

	private fun measure(view: View): Int {
		val width = (view.parent as? View)?.width ?: view.width
		view.measure(View.MeasureSpec.makeMeasureSpec(width, if (width > 0) View.MeasureSpec.EXACTLY else View.MeasureSpec.UNSPECIFIED),
			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
		return view.measuredHeight
	}

	companion object {
		const val ANIM_NONE = 0
		const val ANIM_SIZE = 1
		const val ANIM_APPEAR = 2
		private const val WRAP = -1
		private const val THROTTLE_MS = 50L
		private const val DURATION_MS = 250L
	}
}
