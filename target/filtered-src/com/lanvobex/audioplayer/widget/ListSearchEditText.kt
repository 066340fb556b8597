package com.lanvobex.audioplayer.widget

import _u5c5.SearchEditTextBase

import android.content.Context
import android.util.AttributeSet

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus

/**
 * [SearchEditTextBase] usage activated by navigation to search
 */
class ListSearchEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : SearchEditTextBase(context, attrs, defStyleAttr, defStyleRes) {

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()

		// Activates on attach when navigation to search was requested before attach and the view
		// is not already active.
		if (searchActive) {
			// do nothing, already handled earlier
		} else {
			val stateBus = stateBus
			if (stateBus.getIntState(R.id.state_reqested_next_nav) == R.id.nav_search) {
				startSearch(true)
			}
		}
	}

	override fun onBusMsg(bus: MsgBus, msg: Int, arg1: Int, arg2: Int, msgObj: Any?) {
		when (msg) {
			R.id.cmd_list_search_text,
			R.id.msg_list_data_loaded -> {
				if (searchActive) {
					refreshText() // sync state
				}
			}

			R.id.state_list_selection_mode -> {
				if (searchActive && arg1 == 1) {
					updateSearchState()
				}
			}

			R.id.cmd_nav_to_search -> {
				if (!searchActive) {
					startSearch(true)
				} else if (!searchTargeted) {
					requestSearchFocus()
				}
			}

			R.id.nav_search -> {
				if (!searchActive) {
					// An arg1 of 1 requests keyboard focus.
					startSearch(arg1 == 1)
				}
			}

			R.id.nav_lib, R.id.nav_main, R.id.nav_eq, R.id.nav_lyrics -> {
				if (searchActive) {
					// Runs while still subscribed and active, before the teardown below.
					updateSearchState() // cleanup

					msgBus.unsubscribe(this)

					searchActive = false
				}
			}
		}
	}

	fun startSearch(requestFocus: Boolean) {
		searchActive = true
		msgBus.subscribe(this)

		refreshText()

		if (requestFocus) {
			requestSearchFocus()
		}
	}
}
