package com.lanvobex.widget.base

import support.BaseActionPopup

import android.content.Context
import android.util.AttributeSet

/**
 * The popup's click posts its action through BusActionBehavior unless skipActionBehavior is set.
 */
class BusActionPopupLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
    readAttrs: Boolean = true
) : BaseActionPopup(context, attrs, defStyleAttr, defStyleRes) {
    @JvmField var actionBehavior: BusActionBehavior? = null

    init {
        if (!skipActionBehavior) actionBehavior = BusActionBehavior(context, attrs, defStyleAttr, defStyleRes, this, false, readAttrs)
    }

    override fun performClick(): Boolean {
        // super runs first. The click counts as handled if either the action or super handled it.
        val performClick = super.performClick()
        val actionBehavior = this.actionBehavior
        return (if (actionBehavior != null) BusActionBehavior.performAction(actionBehavior, false, false, 0) else false) || performClick
    }
}
