/*
 * Attaches a scroll behavior to a FastLayout. It reads scrollbar, fading-edge, overlay and outline
 * settings from styled attributes. It then registers itself on the layout as scroll host, touch
 * listener, layout-change listener, decorator, scroll listener and touch interceptor. When a
 * scroller id is given, it also watches attach and detach, linking a sibling ListScrollerView
 * found in the layout's parent and unlinking it on detach.
 */
package com.lanvobex.widget.base

import common.BehaviorCallbacks
import common.ScrollController
import _u5c5.ScrollBehaviorBase
import common.ScrollerConfig
import common.StyleableAttrs
import common.ScrollResources

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.ListScrollerView

/** Scrolling behavior for a FastLayout, optionally linked to a sibling ListScrollerView */
class ScrollingBehavior @SuppressLint("ClickableViewAccessibility") constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int,
        view: View) : ScrollBehaviorBase(view as FastLayout, view.isHorizontalScrollBarEnabled,
        ScrollController(ScrollerConfig(ScrollResources(context), view.isHorizontalScrollBarEnabled))), 
        View.OnAttachStateChangeListener, BehaviorCallbacks {

    val scrollerId: Int

    init {
        // Smart cast so the FastLayout-only properties below can be set; the superclass call
        // already casts the view the same way.
        view as FastLayout

        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.scrollingBehavior, defStyleAttr, defStyleRes)

        applyScrollbarAttrs(a, 4)

        modernFadingEdge = a.getBoolean(2, false)
        scrollbarOverlay = a.getBoolean(3, false)
        outlineColor = a.getColor(0, -0x1000000)

        // A value of 0 means no linked scroller, and then no attach listener is registered.
        scrollerId = a.getResourceId(5, 0)

        a.recycle()

        view.scrollHost = this;

        view.setOnTouchListener(this)
        view.addOnLayoutChangeListener(this)

        view.decorator = this
        view.scrollListener = this
        view.touchInterceptor = this
        setState(0)

        view.getTag(R.id.behavior_scrolling)
        view.setTag(R.id.behavior_scrolling, this)

        if (scrollerId != 0)
            view.addOnAttachStateChangeListener(this)
    }

    // ─── OnAttachStateChangeListener: tracks scroller view attach/detach ──────────────────

    override fun onViewAttachedToWindow(view: View) {
        val layout = host

        // Try to get the sibling scroller view
        val scrollerView: ListScrollerView? = (layout.parent as? FastLayout)?.findViewById(scrollerId)

        Log.w("ScrollingBehavior", "scrollerView=" + scrollerView + " parent=" + layout.parent)

        setScrollerView(scrollerView)
        scrollerView?.setScrollingMode(-1)
    }

    override fun onViewDetachedFromWindow(view: View) {
        setScrollerView(null)
    }

}
