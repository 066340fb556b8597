package com.lanvobex.widget.list

import common.FadeAnimator
import common.ListUtils
import common.SortableList
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.base.FastButton
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Button that starts a drag of its parent item when touched in a SortableList, and can fade
 * between shown and hidden.
 */
class DragHandler @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyle: Int = 0, defStyleRes: Int = 0) :
    FastButton(context, attrs, defStyle, defStyleRes) {
    @JvmField var animator: FadeAnimator? = null

    fun setVisibilityAnimated(visibility: Int, duration: Int) {
        // Zero duration skips the fade and goes through the override, which also cancels any
        // running fade.
        if (duration == 0) {
            setVisibility(visibility)
            return
        }

        val currentVis = getVisibility()
        val currentShown = currentVis == VISIBLE
        val targetShown = visibility == VISIBLE
        // Only a change between shown and not shown is faded; INVISIBLE to GONE and similar are
        // applied directly.
        if (currentShown != targetShown) {
            var a = animator
            if (a != null) {
                a.cancel()
            } else {
                a = FadeAnimator(this)
                animator = a
            }
            a.targetVisibility = visibility
            if (!currentShown) {
                alpha = 0f
                // super is used because the override would cancel the animator that was just set
                // up.
                super.setVisibility(VISIBLE)

                // A GONE view took no space, so the parent is remeasured before it fades in.
                if (currentVis == GONE) {
                    AUtils.remeasureView(getParent() as View)
                }
            } else {
                alpha = 1f
            }
            a.start(duration, targetShown)
        } else {
            setVisibility(visibility)
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the fade before detaching.
        if (animator != null) {
            animator!!.cancelAnimation(true, true)
        }
        super.onDetachedFromWindow()
    }

    override fun performClick(): Boolean {
        // Clicks are never reported as handled.
        return false
    }

    override fun setVisibility(visibility: Int) {
        // An explicit visibility cancels a running fade first.
        if (animator != null) {
            animator!!.cancel()
        }
        super.setVisibility(visibility)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val action = event.getActionMasked()

        if (action == MotionEvent.ACTION_DOWN) {
            // A drag starts only on ACTION_DOWN, only in a SortableList, and only if the parent
            // view maps to a holder.
            val list = ListUtils.findList(this, false)
            if (list is SortableList) {
                val itemStore = list.itemStore
                val holder = itemStore.findHolderByView(getParent() as View)
                if (holder != null) (list as SortableList).startDrag(holder)
            }
        }

        return super.onTouchEvent(event)
    }
}
