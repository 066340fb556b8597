/*
 * Configures a scrolling behaviour for a layout that must be a FastLayout, since the cast throws
 * otherwise. It passes the styled attributes to applyAttrs from index 1 and reads index 0 as the
 * colour, which defaults to opaque black. It then hooks itself into the layout's touch,
 * layout-change, decorator and scroll-host slots and calls setScrollMode(0).
 */
package com.lanvobex.widget.base

import support.BehaviorCallbacks
import support.ScrollBehaviorBase2
import common.StyleableAttrs

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View

class AAScrollingBehavior @SuppressLint("ClickableViewAccessibility") constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int,
    layout: View
) : ScrollBehaviorBase2(layout as FastLayout), BehaviorCallbacks {
    init {
        val fastLayout = layout as FastLayout

        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.AAScrollingBehavior, defStyleAttr, defStyleRes)

        applyAttrs(a, 1)
        color = a.getColor(0, 0xFF_00_00_00.toInt())

        a.recycle()

        fastLayout.touchInterceptor = this
        fastLayout.setOnTouchListener(this)
        fastLayout.addOnLayoutChangeListener(this)
        fastLayout.decorator = this
        fastLayout.scrollHost = this

        setScrollMode(0)
    }
}
