/*
 * Shows the settings tags held in the GUI state bus as clickable tag views. On attach, it takes
 * the state bus, subscribes to its message bus and builds the tags, and a tags-changed message
 * rebuilds them. The tags array holds flat pairs of index and text. Clicking a tag view matches
 * its text against those pairs and posts a DelayedTagClick carrying the index. Detaching
 * unsubscribes and resets both buses to EMPTY.
 */
package com.lanvobex.audioplayer.widget

import shared.DelayedTagClick
import shared.BufferUtils
import common.ClickHelper
import shared.TagsLayoutBase

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper
import com.lanvobex.widget.base.FastTextView

import java.util.ArrayList

class NavExtSettingsTags @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : TagsLayoutBase(context, attrs, defStyleAttr, defStyleRes), MsgBusSubscriber {
    
    init {
        interactive = true
    }

    @JvmField var stateBus: StateBus = StateBus.EMPTY

    @JvmField var msgBus: MsgBus = MsgBus.EMPTY

    // Flat pairs of (tag index, tag text)
    @JvmField var tags: Array<String>? = null

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        
        stateBus = StateBusHelper.fromContextMainThOrNoop(context, R.id.bus_gui)
        msgBus = stateBus.stateMsgBus.also {
            it.subscribe(this)
        }

        updateTags()
    }

    override fun onBusMsg(bus: MsgBus, msg: Int, arg1: Int, arg2: Int, obj: Any?) {
        if(msg == R.id.msg_gui_settings_tags_changed) {
            updateTags()
        }
    }

    /**
     * Compares the clicked view's text with every pair, and each match with a non-empty index
     * posts its own DelayedTagClick. A negative clickDelay is clamped to 0. notifyClicked runs for
     * any tag view click while tags is non-empty, even if no text matched.
     */
    override fun onClick(v: View) {
        if(v is FastTextView) {
            val tags = tags
            if(null != tags) {
                if (tags.isNotEmpty()) {
                    for (i in 0 until tags.size / 2) {
                        val tag = tags[i * 2 + 1]
                        val tagIndex = tags[i * 2]
                        if (BufferUtils.asString(v.textValue) == tag) {
                            if (tagIndex.isNotEmpty()) {
                                postDelayed(
                                    DelayedTagClick(this, 20, tagIndex), 
                                    Math.max(0L, clickDelay.toLong()))
                            }
                        }
                    }
                    ClickHelper.notifyClicked(v)
                }
            }
        }
    }

    public override fun onDetachedFromWindow() {
        msgBus.unsubscribe(this)
        msgBus = MsgBus.EMPTY
        stateBus = StateBus.EMPTY
        super.onDetachedFromWindow()
    }

    @JvmField val list = ArrayList<View>()

    /**
     * Rebuilds only when the state array's contents differ from the stored pairs. Old views are
     * handed to recycleTagViews through list, and later views are reused from its front. Pairs
     * with an empty index or empty text get no view; for example, 3, Audio, empty, Video yields
     * only an Audio view. A clone is stored, so later edits to the state array are still detected
     * as changes.
     */
    fun updateTags() {
        val array = stateBus.getObjectState(R.id.state_gui_settings_tags) as Array<String>?
        val context = context
        val tags = tags

        if(!(array contentEquals tags)) {
            if (null != tags) {
                if (tags.isNotEmpty()) {
                    list.clear()
                    recycleTagViews(list)
                }
            }
            if (null != array && array.isNotEmpty()) {
                for (i in 0 until array.size / 2) {
                    val tagIndex = array[i * 2]
                    val tag = array[i * 2 + 1]
                    if (!tagIndex.isEmpty() && !tag.isEmpty()) {
                        addTagView(
                            context, if (list.isEmpty()) null else list.removeAt(0),
                            tag, false
                        ).setOnClickListener(this)
                    }
                }
                this.tags = array.clone()
            } else {
                this.tags = null
            }
        }
    }

    companion object {
        @JvmField val DEFAULT_TAG_COUNT: Int = 0
    }
}
