package com.lanvobex.widget.base

import common.ExtendedEnabledView
import common.BehaviorUtils
import common.StyleableAttrs

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class MorphableBusStateBehavior(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int,
                                view: View, applyAutoAlpha: Boolean, applyAnimation: Boolean)
    : BusDisabledForStateBehavior(context, attrs, defStyleAttr, defStyleRes, view, applyAutoAlpha, applyAnimation) {

    /**
     * The view must carry a BusActionBehavior. The non-null cast fails otherwise.
     */
    private val actionBehavior: BusActionBehavior
    private val defaultStyleId: Int

    /**
     * These values are captured once, before any change, and are written back when the alternate
     * state ends.
     */
    private val savedAlignment: Int
    private val savedMode: Int
    private val savedStyleId: Int
    private val savedLabel: String?
    private val savedWidthId: Int
    private val savedIconId: Int
    private val originalDescription: CharSequence?

    private var applied = false

    /**
     * This is -1 when the attribute is absent.
     */
    private var enabledStateId2 = 0
    var activeStyleId = 0
    var altStyleId = 0
    var altAlignment = 0
    var altMode = 0
    var altLabel: String? = null
    var altSizeId = 0
    var altIconId = 0
    var disabledDescription: String? = null
    var animate = false


    /**
     * This is always true, so drawable changes always use the 150ms layered transition.
     */
    private val defaultEnabled = true


    init { 
        actionBehavior = BehaviorUtils.findBehavior(BusActionBehavior::class.java, view, -1) as BusActionBehavior

        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, StyleableAttrs.morphableBusStateBehavior, defStyleAttr, defStyleRes)

            enabledStateId2 = ta.getResourceId(1, -1)
            activeStyleId = ta.getResourceId(2, 0)
            altStyleId = ta.getResourceId(3, 0)
            altAlignment = ta.getInteger(4, 0)
            altMode = ta.getInteger(5, 0)
            altLabel = ta.getString(6)
            altSizeId = ta.getResourceId(7, -1)
            altIconId = ta.getResourceId(8, -1)
            disabledDescription = ta.getString(9)
            defaultStyleId = ta.getResourceId(0, 0)
            animate = ta.getBoolean(10, true)

            ta.recycle()
        } else {
            // Without attributes, the default style is the target's current drawable.
            defaultStyleId = (targetView as? FastTextView)?.drawableResId ?: 0
        }

        // Saved state
        savedAlignment = actionBehavior.defaultValue1
        savedMode = actionBehavior.defaultValue2
        savedStyleId = actionBehavior.clickMsgId
        savedLabel = actionBehavior.defaultString
        savedWidthId = actionBehavior.msgId
        savedIconId = actionBehavior.altCmdId
        originalDescription = view.contentDescription
    }

    override fun updateEnabledState(animated: Boolean) {
        // When this state is true, the alternate configuration applies and the view is forced
        // enabled. The base enable logic is skipped.
        val noFilterOut = stateBus.getBooleanState(enabledStateId2)

        // Cache fields accessed multiple times
        val disabledDescription = disabledDescription
        val animate = this.animate
        val defaultEnabled = defaultEnabled

        val behavior = actionBehavior

        if (noFilterOut) {
            val target = targetView

            if (target is ExtendedEnabledView) {
                target.setEnabledAnimated(true, animated)
            } else {
                target.isEnabled = true
            }

            // The applied flag writes the alternate values once per transition, so the saved
            // values are never overwritten by them.
            if (!applied) {
                val actionB = behavior.actionId
                val styleB = altStyleId

                with (behavior) {
                    actionId = actionB

                    clickMsgId = styleB
                    defaultValue1 = altAlignment
                    defaultValue2 = altMode
                    defaultString = altLabel
                    // delayMs and defaultId are zeroed in both directions rather than saved and
                    // restored.
                    delayMs = 0
                    defaultId = 0
                    msgId = altSizeId
                    altCmdId = altIconId

                    // The drawable changes only when an active style is set and differs from the
                    // current one.
                    if (activeStyleId != 0 && target is FastTextView && target.drawableResId != activeStyleId) {
                        if (defaultEnabled) {
                            target.setLayeredDrawableResource(activeStyleId, -1, 150, animate)
                        } else {
                            target.setDrawableResource(activeStyleId)
                        }
                    }

                    if (disabledDescription != null) {
                        target.contentDescription = disabledDescription
                    }
                }

                applied = true
            }
        } else {
            if (applied) {
                val target: View = targetView
                // An in-progress press gets ACTION_CANCEL, so it cannot complete against the
                // restored configuration.
                if (target.isPressed) {
                    // Fake touch event to cancel the pending press
                    target.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0f, 0f, 0))
                }

                // Restore initial state
                val actionB = behavior.actionId
                val styleB = savedStyleId

                behavior.apply {
                    actionId = actionB

                    clickMsgId = styleB
                    defaultValue1 = savedAlignment
                    defaultValue2 = savedMode
                    defaultString = savedLabel
                    delayMs = 0
                    defaultId = 0
                    msgId = savedWidthId
                    altCmdId = savedIconId

                    if (activeStyleId != 0 && target is FastTextView && target.drawableResId != defaultStyleId) {
                        if (defaultEnabled) {
                            target.setLayeredDrawableResource(defaultStyleId, -1, 150, animate)
                        } else {
                            target.setDrawableResource(defaultStyleId)
                        }
                    }

                    // The description is restored only when it was replaced on entry.
                    if (disabledDescription != null) {
                        target.contentDescription = originalDescription
                    }
                }

                applied = false
            }

            // Base enable/disable logic runs only while the alternate state is off.
            super.updateEnabledState(animated)
        }
    }

    /**
     * Defaults both applyAutoAlpha and applyAnimation to true.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int, view: View)
            : this(context, attrs, defStyleAttr, defStyleRes, view, true, true)
}
