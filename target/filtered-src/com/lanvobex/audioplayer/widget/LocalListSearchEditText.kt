package com.lanvobex.audioplayer.widget

import _u5c5.SearchEditTextBase

import android.content.Context
import android.util.AttributeSet

/**
 * [SearchEditTextBase] usage which is active as soon as it is attached
 */
class LocalListSearchEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : SearchEditTextBase(context, attrs, defStyleAttr, defStyleRes) {

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// Always active from attach, with no navigation messages needed before subscribing and
		// loading the text.
		searchActive = true
		val msgBus = msgBus
		msgBus.subscribe(this)
		refreshText()
	}
}
