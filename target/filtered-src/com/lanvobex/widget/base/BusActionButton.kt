package com.lanvobex.widget.base

import support.ActionButtonHost
import support.ActionTarget
import support.BehaviorCallbacks
import support.HasVisibility
import support.RouteHost
import support.StateBusAware

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The button drives its BusActionBehavior directly from performClick and performLongClick instead
 * of listeners. A state behavior is optional.
 */
open class BusActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
    readAttrs: Boolean = true
) : FastButton(context, attrs, defStyleAttr, defStyleRes), ActionButtonHost, ActionTarget, HasVisibility, StateBusAware,
    RouteHost {
    @JvmField val actionBehavior: BusActionBehavior

    @JvmField var extraId = -1
    @JvmField var forceHidden: Boolean = false
    @JvmField var savedVisibility: Int
    @JvmField var enabledLocked: Boolean = false
    @JvmField var savedEnabled = true
    @JvmField var stateBehavior: BusDisabledForStateBehavior?

    init {
        actionBehavior = BusActionBehavior(context, attrs, defStyleAttr, defStyleRes, this, false, readAttrs)

        // This is created only when a state id attribute is present; ensureStateBehavior can add
        // one later without attributes.
        stateBehavior = if (actionBehavior.hasStateBinding) createStateBehavior(context, attrs, defStyleAttr, defStyleRes, true) else null

        // Recorded so setForceHidden(false) can restore it.
        savedVisibility = super.getVisibility()
    }

    open fun createStateBehavior(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int, readAttrs: Boolean): BusDisabledForStateBehavior {
        return BusDisabledForStateBehavior(context, attrs, defStyleAttr, defStyleRes, this, false, readAttrs)
    }

    fun ensureStateBehavior() {
        if (stateBehavior != null) return
        stateBehavior = createStateBehavior(context, null, 0, 0, false)
    }

    final override fun setActionId( actionId: Int) {
        actionBehavior.actionId = actionId
    }

    fun setForceHidden(forceHidden: Boolean) {
        this.forceHidden = forceHidden
        if (forceHidden) {
            super.setVisibility(View.GONE)
        } else {
            // GONE was possible
            super.setVisibility(savedVisibility)
        }
    }

    final override fun setVisibility(visibility: Int) {
        // Always recorded, even while force hidden, so unhiding restores the latest requested
        // visibility.
        savedVisibility = visibility
        if(forceHidden) {
            super.setVisibility(View.GONE)
        } else {
            super.setVisibility(visibility)
        }
    }

    final override fun getVisibility(): Int {
        // Reports GONE while force hidden, whatever the underlying view holds.
        return if (forceHidden) View.GONE else super.getVisibility()
    }

    final override fun getActionId(): Int {
        return actionBehavior.actionId
    }

    final override fun getExtraId(): Int {
        return extraId
    }

    final override fun setExtraId(extraId: Int) {
        this.extraId = extraId
    }

    /**
     * While locked, the view stays enabled and setEnabled or updateEnabled only updates
     * savedEnabled. Unlocking applies the last such value.
     */
    final override fun setEnabledLocked(enabledLocked: Boolean) {
        if(enabledLocked != this.enabledLocked) {
            if(enabledLocked) {
                savedEnabled = isEnabled
                isEnabled = true
            }
            this.enabledLocked = enabledLocked
            if(!enabledLocked) {
                isEnabled = savedEnabled
            }
        }
    }

    final override fun setEnabled(enabled: Boolean) {
        var value = enabled
        if(enabledLocked) {
            savedEnabled = value
            value = true
        }
        super.setEnabled(value)
    }

    final override fun updateEnabled(p: Boolean, isCallerSelf: Boolean) {
        var value = p
        if(enabledLocked) {
            savedEnabled = value
            value = true
        }
        super.updateEnabled(value, isCallerSelf)
    }

    final override fun setPressed(pressed: Boolean) {
        if(!pressed) isPressed
        super.setPressed(pressed)
    }

    override fun performClick(): Boolean {
        // While locked, clicks are consumed with no action. Otherwise the action runs after
        // super.performClick, whatever that returns.
        return if (enabledLocked) true else super.performClick().also { actionBehavior.onClick(this) }
    }

    final override fun performLongClick(): Boolean {
        // super runs first and always. The result is true when locked, when the behavior consumed
        // the event, or when super did.
        val performLongClick = super.performLongClick()
        return enabledLocked || actionBehavior.onLongClick(this) || performLongClick
    }

    override fun getStateBusId(): Int {
        return stateBehavior?.stateBusId ?: 0
    }

    override fun applyState(isAddedByFocus: Int) {
        stateBehavior?.applyState(isAddedByFocus)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        stateBehavior?.subscribeToState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stateBehavior?.unsubscribeFromBus()
    }

    final override fun onTouchEvent(event: MotionEvent ): Boolean {
        val ab = actionBehavior
        val thisView = ab.view
        if (thisView.isEnabled) {
            ab.pressHandler?.onTouch(thisView, event)

            // When altCmdId is set, every UP or CANCEL on an enabled view posts it to the long
            // action bus as a long click, whether or not a long press occurred.
            if(ab.altCmdId != -1) {
                when (event.actionMasked) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        ab.dispatchCommand(
                            ab.longActionId,
                            ab.altCmdId,
                            false,
                            0,
                            false,
                            0,
                            false,
                            null,
                            ab.longConfirm,
                            0,
                            0,
                            0,
                            true
                        )
                    }
                }
            }
        }

        return super.onTouchEvent(event)
    }

    final override fun getActionBehavior(): BusActionBehavior {
        return actionBehavior
    }

    final override fun findBehavior(c: Class<*>): BehaviorCallbacks? {
        // The action behavior is matched before the state behavior.
        if(c.isAssignableFrom(actionBehavior.javaClass)) return actionBehavior

        val localStateBehavior = stateBehavior
        if(localStateBehavior != null) {
            if(c.isAssignableFrom( localStateBehavior.javaClass )) return localStateBehavior
        }
        return null
    }
}
