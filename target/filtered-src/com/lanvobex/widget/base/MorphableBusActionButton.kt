package com.lanvobex.widget.base

import android.content.Context
import android.util.AttributeSet

/**
 * Action button whose state behavior can swap to an alternate action configuration.
 */
class MorphableBusActionButton @JvmOverloads constructor(context: Context,
                                                         attrs: AttributeSet?, defStyleAttr: Int = 0, defStyleRes: Int = 0) :
        BusActionButton(context, attrs, defStyleAttr, defStyleRes) {

    override fun createStateBehavior(context: Context, attrs: AttributeSet?, defStyleAttr: Int,
                                     defStyleRes: Int, applyConstraints: Boolean): BusDisabledForStateBehavior {
        // Auto alpha is always off, and applyConstraints controls animation.
        return MorphableBusStateBehavior(context, attrs, defStyleAttr, defStyleRes, this, applyAutoAlpha = false, applyAnimation = applyConstraints)
    }
}
