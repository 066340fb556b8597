package com.lanvobex.audioplayer.preference

import common.TagsLayoutBase

import android.content.Context
import android.util.AttributeSet
import android.view.View

import java.util.regex.Pattern

open class TagsEdit @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, styleAttr: Int = 0, styleRes: Int = 0) : TagsLayoutBase(context, attrs, styleAttr, styleRes), View.OnClickListener {
	@JvmField
	var dirty = false
	@JvmField
	var separator: String = "\u001f"
	@JvmField
	var separatorPattern: Pattern? = null

	/**
	 * Existing tags are always cleared first; null or empty text leaves none.
	 */
	fun setTagsText(text: String?) {
		clearTagViews(null)

		if (text.isNullOrEmpty()) return

		// The pattern is built once, so assigning separator later takes effect only if
		// separatorPattern is reset to null. The separator is matched literally.
		val pattern = separatorPattern ?: Pattern.compile(Pattern.quote(separator)).also { separatorPattern = it }
		// One extra piece signals overflow: maxCount 3 with "a␟b␟c␟d␟e" gives [a, b, c, "d␟e"],
		// shown as a, b, c and "...".
		val names = pattern.split(text, if (showEllipsis) maxCount + 1 else maxCount)
		val context = context
		for (i in 0 until names.size.coerceAtMost(maxCount)) {
			val name = names[i]
			// Empty names are skipped but still count toward maxCount.
			if (name.isNullOrEmpty() || name.length <= 0) continue
			addTagView(context, null, name, false)
		}
		if (showEllipsis && names.size > maxCount) {
			addTagView(context, null, "...", false)
		}

		notifyTagsChanged()
	}


	companion object {
		const val DEFAULT_VALUE = 0
	}
}
