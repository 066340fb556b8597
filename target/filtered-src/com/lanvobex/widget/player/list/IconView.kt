package com.lanvobex.widget.player.list

import common.BindInfo
import common.IconBinder
import common.ItemInfo
import common.StyleParams
import common.StyledItem

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet

import com.lanvobex.widget.base.FastTextView

/** [FastTextView] used as an item image target: shows the given icon resource, or no drawable. */
class IconView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : FastTextView(context, attrs, defStyleAttr, defStyleRes), IconBinder,
    StyledItem {

    /**
     * The level is always 0, matching applyStyle.
     */
    override val defaultLevel: Int
        get() = 0

    /**
     * The bitmap and isIcon are ignored. Only a non-zero resId shows an icon; 0 clears the
     * drawable.
     */
    override fun setImage(bitmap: Bitmap, resId: Int, isIcon: Boolean) {
        if (resId != 0) {
            setIconResource(resId)
        } else {
            setDrawableInternal(null, 0)
        }
    }

    override fun recycle() {
    }

    override fun reset() {
    }

    override val stableId: Long
        get() = 0L

    override fun clear() {
    }

    override fun onBindItem(info: BindInfo, position: Int, id: Long, type: Int, state: Int) {
    }

    override fun applyStyle(style: StyleParams, info: ItemInfo) {
        // Forces level 0 whatever style is passed.
        style.level = 0
    }
}
