package com.lanvobex.widget.player.list

import common.ClickHelper
import common.StyleableAttrs
import common.TypedListItem

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.base.FastLayoutWithViewCacheOpt
import com.lanvobex.widget.base.FastTextView

class SeparatorItemView @JvmOverloads constructor (
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FastLayoutWithViewCacheOpt(
    context,
    attrs,
    defStyle,
    0
), TypedListItem {
    /**
     * Set by setItemType, bind (from groupId), bindSeparator and setData.
     */
    private var itemType = 0

    /** Main text line */
    var titleView: FastTextView? = null

    /** Second text line */
    var line2View: FastTextView? = null


    /** Top padding used for the -101 item type */
    val headerPadding: Int

    /** Top padding taken from the layout */
    val defaultPaddingTop: Int

    override fun setItemType(type: Int) {
        itemType = type
    }

    override fun getItemType(): Int {
        return itemType
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        val max = this.childCount
        for (i in 0 until max) {
            val view = getChildAt(i)
            when (view.id) {
                R.id.title -> {
                    titleView = view as FastTextView?
                }

                R.id.line2 -> {
                    line2View = view as FastTextView?
                }
            }
        }
    }

    override fun performClick(): Boolean {
        val b = super.performClick()
        return if (ClickHelper.consumesClick(this)) {
            true
        } else {
           return b
        }
    }

    override fun bind(id: Long, title: String, name: String, groupId: Int, iconRes: Int, lowerCase: Boolean) {
        itemType = groupId
        // Top padding is reset because a recycled view may still have headerPadding from a -101
        // setData.
        setPadding(paddingLeft, defaultPaddingTop, paddingRight, paddingBottom)

        titleView?.let {
            it.setTextInternal(title)
            it.setDrawableResource(iconRes)
        }

        line2View?.let {
            it.setTextInternal(name)
            // line2 is made visible again because setData hides it.
            it.visibility = View.VISIBLE
        }
    }

    fun bindSeparator(type: Int, title: String, iconRes: Int, line2: String) {
        itemType = type
        setPadding(paddingLeft, defaultPaddingTop, paddingRight, paddingBottom)
        titleView?.let {
            val generalView = it
            generalView.setTextInternal(title)
            // Here the icon goes on line2, and the title's drawable is cleared.
            generalView.setDrawableResource(0)
        }
        line2View?.let {
            val secondaryView = it
            secondaryView.setTextInternal(line2)
            secondaryView.setDrawableResource(iconRes)
            secondaryView.visibility = View.VISIBLE
        }
    }


    /**
     * Item type -101 gets [headerPadding] as top padding, others [defaultPaddingTop]; line2 is hidden.
     */
    override fun setData(itemType: Int, title: String) {
        this.itemType = itemType
        // Example: -101 uses headerPadding; any other type, including 0, uses defaultPaddingTop.
        if (itemType == -101) {
            setPadding(paddingLeft, headerPadding, paddingRight, paddingBottom)
        } else {
            setPadding(paddingLeft, defaultPaddingTop, paddingRight, paddingBottom)
        }

        titleView?.let {
            val generalView = it
            generalView.setTextInternal(title)
        }

        line2View?.let {
            val pluralView = it
            pluralView.visibility = GONE
        }
    }

    init {
        // This runs after the superclass constructor, so paddingTop is the inflated value before
        // any setPadding call here.
        val a = context.obtainStyledAttributes(
            attrs,
            StyleableAttrs.SEPARATOR_ITEM_STYLEABLE,
            defStyle,
            0
        )
        // Index 0 of SEPARATOR_ITEM_STYLEABLE, defaulting to 0 px when unset.
        headerPadding = a.getDimensionPixelSize(0, 0)
        defaultPaddingTop = paddingTop
        // The TypedArray is recycled only after both values have been read.
        a.recycle()
    }
}
