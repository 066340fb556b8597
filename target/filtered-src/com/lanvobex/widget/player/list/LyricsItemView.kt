package com.lanvobex.widget.player.list

import common.ClickHelper
import common.ItemHolder
import common.PhaseRunnable
import common.PressFeedback
import common.SelectableListItem
import common.StateItem
import common.TouchableItem

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.base.FastTextView
import com.lanvobex.widget.list.ItemSceneFastLayout

class LyricsItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : ItemSceneFastLayout(
    context,
    attrs,
    defStyle,
    defStyleRes
), SelectableListItem, PressFeedback, TouchableItem, StateItem {

    var titleView: FastTextView? = null

    override var itemId: Long = 0
        private set


    /**
     * Coordinates are recorded on every touch event so showPressFeedback can place the background
     * hotspot.
     */
    var touchX = 0f
    var touchY = 0f


    private var position = -1
    var flags = 0
    override fun setPosition(position: Int) {
        this.position = position
    }


    override fun onSetState(state: Int, arg1: Int, arg2: Int) {
        val bg = background
        // Undoes the level 8 set by showPressFeedback before the state change is applied.
        bg?.let { bg.level = 0 }
        super.onSetState(state, arg1, arg2)
    }

    override fun getPosition(): Int {
        return position
    }

    override fun resetPressedState() {
        isPressed = false
        jumpDrawablesToCurrentState()
    }

    override fun onItemBound(item: ItemHolder) {
        // A freshly bound item always starts deselected, so a reused view drops the previous
        // item's scene state.
        deselect()
    }

    override fun deselect() {
        sceneDelegate.setState(false, true)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val max = this.childCount
        for (i in 0 until max) {
            val view = getChildAt(i)
            // titleView stays null when no direct child has R.id.title.
            when (view.id) {
                R.id.title -> {
                    titleView = view as FastTextView?
                }
            }
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        touchX = ev.x
        touchY = ev.y
        return super.onTouchEvent(ev)
    }

    override fun performClick(): Boolean {
        // super.performClick always runs first. ClickHelper can only turn the result into true.
        val b = super.performClick()
        return if (ClickHelper.consumesClick(this)) {
            true
        } else {
            b
        }
    }

    override fun performLongClick(): Boolean {
        val b = super.performLongClick()
        return if (ClickHelper.consumesLongClick(this)) {
            true
        } else {
            b
        }
    }

    override fun showPressFeedback() {
        val bg = background
        bg?.let {
            bg.setHotspot(touchX, touchY)
            bg.level = 8
            // Only the first call while unpressed posts the PhaseRunnable. Later calls just move
            // the hotspot and reset the level.
            if (!isPressed) {
                isPressed = true
                post(PhaseRunnable(10, this))
            }
        }
    }

    companion object {
        const val DEFAULT_STATE = 0
    }
}
