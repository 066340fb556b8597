package com.lanvobex.widget.list

import common.IndexerPopupHost
import common.ListIndexer
import common.SceneLayoutHost
import common.StateAnimTag
import common.StyleableAttrs
import com.lanvobex.audioplayer.R
import com.lanvobex.widget.base.FastTextView
import com.lanvobex.widget.base.SceneFastLayout
import android.content.Context
import android.content.res.TypedArray
import android.database.CharArrayBuffer
import android.util.AttributeSet

/**
 * Indexer popup that animates its pressed state through the parent's scene delegate.
 */
class ListIndexerPopupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0) :
    FastTextView(context, attrs, defStyle, defStyleRes), ListIndexer, IndexerPopupHost {
    // TypedArray.
    @JvmField val animDuration: Int
    @JvmField val textPadding: Int

    @JvmField var visible = false

    @JvmField val charBuffer = CharArrayBuffer(1)
    @JvmField var list: PowerList? = null

    @JvmField var scrollState = 0
    @JvmField var index = -1

    init {
        // Drawing is on, so onDraw runs for this view.
        setWillNotDraw(false)
        val a: TypedArray = context.obtainStyledAttributes(attrs, StyleableAttrs.ListIndexerPopupView, defStyle, defStyleRes)
        // Style index 0 is the animation duration and index 1 the text padding; both default to 0.
        animDuration = a.getInteger(0, 0)
        textPadding = a.getDimensionPixelSize(1, 0)
        a.recycle()
    }

    fun animatePressed(pressed: Boolean) {
        val parent = getParent()
        if (parent is SceneLayoutHost) {
            val delegate = (parent as SceneFastLayout).sceneDelegate
            // When released in scroll state 1, the current translation is written into the state
            // animation tag so the stored state matches where the view is now.
            if (scrollState == 1) {
                if (!pressed) {
                    val tag = getTag(R.id._tag_stateAnims) as StateAnimTag?
                    if (tag != null) {
                        val state = tag.state
                        state.translationX = translationX
                        state.translationY = translationY
                    }
                }
            }
            // A null scene list is passed when not pressed.
            delegate.animate(this, if (pressed) intArrayOf(R.id.anim_scrollbar_pressed) else null, .25f)
        }
    }
}
