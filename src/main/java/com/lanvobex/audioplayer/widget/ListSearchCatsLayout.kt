/*
 * Shows a row of category checkboxes that filter search results through a bitmask kept in
 * Settings.searchFilteredCatsMask, where bit i stands for category i. On attach it always
 * subscribes to the gui bus, and it subscribes to the list and app buses only while search
 * navigation is active. The click handlers write a new mask, post msg_app_data_changed with arg1 4
 * and the current search object, and record it in lastCatsMask. Incoming messages of that kind
 * re-sync the boxes when the stored mask differs. The buses must be set in onAttachedToWindow
 * before subscribeAndUpdateVisibility runs.
 */
package com.lanvobex.audioplayer.widget

import _u5c5.BusHost
import _u5c5.BusHosts
import _u5c5.BusMessageTarget
import _u5c5.CheckBoxGroupLayout
import _u5c5.RestLibrary
import _u5c5.RestLibraryEntity
import _u5c5.Settings

import android.app.Application
import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.base.FastCheckBox

/**
 * Search mode categories filter.
 *
 */
class ListSearchCatsLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) : CheckBoxGroupLayout(context, attrs, defStyleAttr, defStyleRes), MsgBusSubscriber {

	var listStateBus: StateBus = StateBus.EMPTY // list
	var listMsgBus: MsgBus = MsgBus.NOOP // list
	var guiMsgBus: MsgBus = MsgBus.NOOP // gui
	var appMsgBus: MsgBus = MsgBus.NOOP // app
	val restLibrary: RestLibrary

	var selectAllBox: FastCheckBox? = null
	var allCatsMask = 0

	// mask last applied to the checkboxes
	var lastCatsMask = 0

	var searchActive = false

	init {
		val appContext = context
			.let {  if (it is Application) it else it.applicationContext }
		// If the application context has no "RestLibrary" service, construction fails with an
		// AssertionError.
		this.restLibrary = appContext.getSystemService("RestLibrary") as RestLibrary? ?: throw AssertionError()
		// Hidden until search navigation shows it.
		visibility = View.GONE
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()

		val appHost: BusHost = BusHosts.fromContext(context)

		listStateBus = appHost.stateBuses().getBus(R.id.list)
		listMsgBus = listStateBus.getStateMsgBus()

		val guiBus = appHost.stateBuses().getBus(R.id.bus_gui)
		guiMsgBus = guiBus.getStateMsgBus()
		guiMsgBus.subscribe(this)

		appMsgBus = MsgBusHelper.fromContextOrNoop(context, R.id.bus_app)

		// searchActive is not reset on detach, so it carries across a detach/attach cycle.
		if (searchActive) {
			// Search was active before detach, so restore the list and app subscriptions.
			subscribeAndUpdateVisibility()
		} else {
			// Catches a navigation to search that was requested before this view was attached,
			// when the nav_search message may already have gone out.
			if (guiBus.getIntState(R.id.state_reqested_next_nav) == R.id.nav_search) {
				subscribeAndUpdateVisibility()
				searchActive = true
			}
		}
	}

	override fun onBusMsg(bus: MsgBus, msg: Int, arg1: Int, arg2: Int, msgObj: Any?) {
		when (msg) {
			R.id.msg_app_data_changed -> {
				if (arg1 == 4) {
					// Re-syncs only for the current search object, and only when the boxes no
					// longer match the stored mask.
					if (searchActive && msgObj == restLibrary.getSearch()) {
						val curMask = Settings.searchFilteredCatsMask.value
						if (lastCatsMask != curMask) {
							syncCheckBoxes()
						}
					}
				}
			}

			R.id.nav_search -> {
				if (!searchActive) {
					subscribeAndUpdateVisibility()
					searchActive = true
				}
			}

			R.id.msg_list_cleared_target_search -> {
				if (searchActive) {
					visibility = View.VISIBLE
					alpha = 1f
					(getTag(R.id.scene_search) as BusMessageTarget).applyVisibility(View.VISIBLE)

					syncCheckBoxes()
				}
			}

			// Leaving search drops the list and app subscriptions but keeps the gui one, so a
			// later nav_search is still received.
			R.id.nav_lib, R.id.nav_main, R.id.nav_eq, R.id.nav_lyrics -> {
				if (searchActive) {
					listMsgBus.unsubscribe(this)
					appMsgBus.unsubscribe(this)
					searchActive = false
				}
			}
		}
	}

	/**
	 * Puts back the placeholder buses set at construction.
	 */
	override fun onDetachedFromWindow() {
		guiMsgBus.unsubscribe(this)
		guiMsgBus = MsgBus.NOOP

		listMsgBus.unsubscribe(this)
		listMsgBus = MsgBus.NOOP

		listStateBus = StateBus.EMPTY

		appMsgBus.unsubscribe(this)
		appMsgBus = MsgBus.NOOP

		super.onDetachedFromWindow()
	}

	//////////////////////////////// CheckBoxGroupLayout /////////////////////////////////////////////////////////////////

	override fun buildCheckBoxes() {
		val items = restLibrary.getSearch().getCategories()
		val curMask = Settings.searchFilteredCatsMask.value
		// Example: 3 categories give (1 shl 3) - 1 = 7, binary 111. This works only for fewer than
		// 32 categories, because the shift wraps.
		allCatsMask = (1 shl items.size) - 1
		// add "all" checkbox
		selectAllBox = addCheckBox(R.string.select_all_short, -1)

		for (i in items.indices) {
			val f = items[i]
			addCheckBox((f as RestLibraryEntity).getTitle(), i)
		}
		lastCatsMask = curMask
	}

	/**
	 * Single selection: clicking category 2 leaves only that box checked and sets the mask to 1
	 * shl 2 = 4. Nothing is posted if the mask was already 4.
	 */
	override fun onCategoryClick(checkBox: FastCheckBox) {
		if (checkBox == selectAllBox) {
			applyCategoryCheck(checkBox)
			return
		}
		// switches ONLY the specified clicked checkbox
		checkBox.setCheckedInternal(true, false)

		selectAllBox?.setCheckedInternal(false, false)

		// uncheck all but clicked
		for (i in 0 until childCount) {
			val c = getChildAt(i)
			if (c is FastCheckBox && c != selectAllBox && c != checkBox) {
				c.setCheckedInternal(false, false)
			}
		}

		val curMask = Settings.searchFilteredCatsMask.value
		val catIntValue = checkBox.tag as Int
		val intval = 1 shl catIntValue
		if (curMask != intval) {
			Settings.searchFilteredCatsMask.set(intval)

			val search = restLibrary.getSearch()
			MsgBusHelper.fromContextOrThrow(context, R.id.bus_app).post(this, R.id.msg_app_data_changed, 4, 0, search)
		}
		lastCatsMask = intval
	}

	// toggles the clicked category in the mask, or selects all categories when "All" is clicked
	override fun applyCategoryCheck(checkBox: FastCheckBox) {
		// Example: mask 5 (categories 0 and 2) with category 1 checked gives 5 or 2 = 7. With 3
		// categories that equals allCatsMask, so the "all" box becomes checked.
		var changeMask = Settings.searchFilteredCatsMask.value
		var mask: Int

		val clickedAllBox = checkBox == selectAllBox
		if (clickedAllBox) {
			mask = allCatsMask
			checkBox.setCheckedInternal(true, false)
			// check all
			for (i in 0 until childCount) {
				val child = getChildAt(i)
				if (child is FastCheckBox) {
					if (child != checkBox) {
						child.setCheckedInternal(true, false)
					}
				}
			}
		} else {
			val catIntValue = checkBox.tag as Int
			val intVal = 1 shl catIntValue
			mask = if (checkBox.isChecked)
				changeMask or intVal // add
			else
				changeMask and intVal.inv() // remove

			selectAllBox?.setCheckedInternal(mask and allCatsMask == allCatsMask, false)
		}
		if (changeMask != mask) {
			Settings.searchFilteredCatsMask.set(mask)

			val search = restLibrary.getSearch()
			MsgBusHelper.fromContextOrThrow(context, R.id.bus_app).post(this, R.id.msg_app_data_changed, 4, 0, search)
		}
		lastCatsMask = mask
	}

	/**
	 * Needs the buses from onAttachedToWindow. A non-null targeted-search state hides the layout.
	 * The view tagged R.id.scene_search must be a BusMessageTarget, or the cast throws.
	 */
	fun subscribeAndUpdateVisibility() {
		listMsgBus.subscribe(this)
		appMsgBus.subscribe(this)

		if (listStateBus.getStringState(R.id.state_list_targeted_search) == null) {
			visibility = View.VISIBLE
			alpha = 1f
			(getTag(R.id.scene_search) as BusMessageTarget).applyVisibility(View.VISIBLE)

			syncCheckBoxes()
		} else {
			visibility = View.GONE
			(getTag(R.id.scene_search) as BusMessageTarget).applyVisibility(View.GONE)
		}
	}

	/**
	 * Example: mask 5 checks the boxes tagged 0 and 2 and unchecks the rest. The "all" box is
	 * skipped in the loop and set separately.
	 */
	fun syncCheckBoxes() {
		val mask = Settings.searchFilteredCatsMask.value
		val chcount = childCount
		selectAllBox?.setCheckedInternal(mask and allCatsMask == allCatsMask, false)

		for (i in 0 until chcount) {
			val c = getChildAt(i)
			if (c !is FastCheckBox || c == selectAllBox) {
				continue
			}
			val catIntValue: Int = c.tag as Int
			val intval = 1 shl catIntValue
			c.setCheckedInternal(mask and intval != 0, false)
		}
	}
}
