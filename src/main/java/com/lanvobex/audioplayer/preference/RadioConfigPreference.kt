/*
 * Shows a radio preference with an added gear button. onCreateView inserts that button first in
 * the parent's layout. onClick(View) sends taps on the R.id.radio view to the inherited click
 * handling, and every other tap to configHandler.openConfig(), which a plain preference click also
 * calls.
 */
package com.lanvobex.audioplayer.preference

import common.FastLayoutParams
import common.Listeners

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.base.FastButton
import com.lanvobex.widget.base.FastLayout

class RadioConfigPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RadioPreference(context, attrs) {
	override fun onClick() {
		configHandler.openConfig()
	}

	override fun onCreateView(parent: ViewGroup): View {
		// The cast throws unless the parent-built view is a FastLayout.
		val v = super.onCreateView(parent) as FastLayout

		// Add our own cfg button
		val button = FastButton(context, null, 0, R.style.SettingsRightGearButton)
		button.id = R.id.button
		val lp = FastLayoutParams(context, null, 0, R.style.SettingsRightGearButton)
		button.setOnClickListener { onClick(it) }
		v.addView(button, 0, lp)

		return v
	}

	override fun onClick(v: View) {
		if (v.id == R.id.radio) {
			super.onClick()
		} else {
			configHandler.openConfig()
		}
	}

	override fun onActivityStart() {
	}

	override fun onActivityResume() {
	}

	/**
	 * The start, resume and stop callbacks are intentionally empty.
	 */
	override fun onActivityStop() {
	}
}
