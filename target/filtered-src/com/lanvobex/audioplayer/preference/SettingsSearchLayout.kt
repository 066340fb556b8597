package com.lanvobex.audioplayer.preference

import common.DataChange
import common.ItemHolder
import common.ItemListener
import common.RestLibrary
import common.ScrollBehavior
import common.ScrollController
import common.ScrollResources
import common.ScrollableItemState
import common.SearchAdapter
import common.SearchHistoryClear
import common.SearchHistoryUpdate
import common.SearchItemState
import common.SearchState
import common.StyleableAttrs
import common.TouchHandler

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.WindowInsets

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.app.ActivityPermissionHelper
import com.lanvobex.widget.base.EditText
import com.lanvobex.widget.base.SceneFastLayout
import com.lanvobex.widget.list.PowerList

/**
 * Settings search screen: the list, its adapter and the query are set up on first attach and kept
 * across detach and re-attach.
 */
class SettingsSearchLayout(context: Context, attrs: AttributeSet) : SceneFastLayout(context, attrs), ItemListener, TextWatcher, MsgBusSubscriber {
	@JvmField var searchEdit: EditText? = null
	@JvmField var powerList: PowerList? = null
	@JvmField var adapter: SearchAdapter? = null

	@JvmField var query: String? = null

	@JvmField val msgBus: MsgBus

	@JvmField val paddingStart: Int
	@JvmField val paddingTop: Int
	@JvmField val iconSize: Int

	init {
		val ta = context.obtainStyledAttributes(attrs, StyleableAttrs.SettingsSearchLayout)
		// Styleable indexes 0, 2 and 1 are read out of order, and each falls back to 100 px when
		// unset.
		paddingStart = ta.getDimensionPixelSize(0, 100)
		paddingTop = ta.getDimensionPixelSize(2, 100)
		iconSize = ta.getDimensionPixelSize(1, 100)
		ta.recycle()

		msgBus = MsgBusHelper.fromContextOrThrow(context, R.id.bus_app)
	}


	override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
		windowInsets = insets
		insetLeft = Integer.MIN_VALUE
		return super.onApplyWindowInsets(insets)
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()

		var powerList: PowerList? = powerList
		// This runs only on the first attach that finds R.id.search_list, so the adapter and
		// scroll setup are built once.
		if (powerList == null) { // lazy init
			powerList = findViewById<PowerList>(R.id.search_list)
			if (powerList != null) {
				val state = SearchState()
				val adapter = SearchAdapter(this, context, state, powerList)
				this.adapter = adapter
				powerList.itemListener = this

				val density = getResources().getDisplayMetrics().density
				val itemState: ScrollableItemState = SearchItemState(adapter, this, paddingStart, density, paddingTop, paddingTop)
				itemState.scrollOffset = 0

				val scrollController = ScrollController(ScrollBehavior(ScrollResources(context), false))
				powerList.scroller.setup(itemState, adapter, scrollController)

				this.powerList = powerList

				powerList.setOnTouchListener(TouchHandler(2, context))

				adapter.refresh()
			}
		}

		searchEdit = findViewById<EditText>(R.id.search_edit)
		if (searchEdit != null) {
			searchEdit!!.addTextChangedListener(this)
		}

		// This subscribe is paired with the unsubscribe in onDetachedFromWindow, so the bus holds
		// no reference once the view is detached.
		msgBus.subscribe(this)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API 23+ apply the root window insets on attach
			val insets = rootWindowInsets
			windowInsets = insets
			insetLeft = Integer.MIN_VALUE
			dispatchApplyWindowInsets(insets)
		}
	}

	override fun onDetachedFromWindow() {
		msgBus.unsubscribe(this)

		val powerList = this.powerList

		powerList?.resetScroll()

		super.onDetachedFromWindow()
	}

	override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
		// Chars <= ' ' are trimmed, so "eq " and "eq" are the same query, and typing a trailing
		// space does not refresh.
		val query = s.toString().trim({ it <= ' ' })
		if (this.query != query) {
			this.query = query
			adapter?.refresh()
		}
	}

	override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
	override fun afterTextChanged(s: Editable) {}

	override fun onItemClick(holder: ItemHolder): Unit {
		val adapter = adapter
		if (adapter != null) {
			val position = holder.position
			val cursor = adapter.cursor

			// If the position is out of range or the cursor is missing, closed or not movable, uri
			// stays null and the click falls through to filling the search box.
			val uri: Uri? = if (position >= 0 && position < adapter.count && cursor != null && !cursor.isClosed && cursor.moveToPosition(position)) {
				// Column indexes follow PROJECTION: 5 is pref_key, 6 is pref_uri and 7 is type.
				// For example, key "k" with type 3 gives "settings/<pref_uri>#k".
				if (cursor.getLong(0) != -3L) { // normal pref
					val filename = cursor.getString(6)
					val prefKey = cursor.getString(5)
					val type = cursor.getInt(7)
					val prefKeyFilter = if (type != 1 && type != 11) "#" + prefKey else "" // no pref key fragment for types 1 and 11
					Uri.parse("settings/" + filename + prefKeyFilter)
				} else { // dynamic (category etc) item with sub search query
					if (cursor.getColumnCount() > 2) {
						val query = cursor.getString(2)
						if (query != null && query.length > 0) Uri.parse(query) else null // Uri is encoded
					} else null
				}
			} else null

			if (uri != null) { // clickOnPref
				val args = ActivityPermissionHelper.getSettingsBundle(context, uri)

				if (args != null) {
					args.putBoolean("no_backstack", true)
					MsgBusHelper.fromContextOrThrow(context, R.id.bus_app_cmd).post(this, R.id.cmd_app_open_settings, 0, 0, args)

					// Search history is saved only after the open command is posted, and only for
					// items that have a non-empty query.
					val q: String? = this.adapter?.getQuery(holder.position)
					if (q != null && q.length > 0) {
						val appContext = if (context !is Application) context.applicationContext else context
						// A missing RestLibrary service throws AssertionError instead of skipping
						// the update.
						val restLibrary = appContext.getSystemService("RestLibrary") as RestLibrary?
								?: throw AssertionError()
						MsgBusHelper.fromContextOrThrow(context, R.id.bus_data_cmd).send(this, R.id.cmd_data_update_search_history, 0, 0, SearchHistoryUpdate(restLibrary.settings, q, uri.toString()))
					}
				}
			} else { // fill search box with query
				val query = adapter.getQuery(holder.position)
				if (query != null && query.length > 0) {
					searchEdit?.setText(query)
					searchEdit?.selectAll()
				}
			}
		}
	}

	override fun onItemPressed(holder: ItemHolder) {
	}

	override fun onItemViewClick(holder: ItemHolder, v: View): Boolean {
		val position = holder.position
		val adapter = adapter
		if (adapter != null) {
			val powerList = powerList
			if (powerList != null) {
				val layout = adapter.getItemLayout(position)
				val id = v.id

				// Only line2 clicks are consumed. They return true even when the layout is neither
				// history item.
				if (id == R.id.line2) {
					val ys = powerList.selection

					val appContext = if (context !is Application) context.applicationContext else context
					val restLibrary = appContext.getSystemService("RestLibrary") as RestLibrary?
							?: throw AssertionError()

					if (layout == R.layout.item_clear_search_history) {
						ys.setSelectable(true, true)
						ys.setSelected(true, false) // clear other items
						ys.commit()

						MsgBusHelper.fromContextOrThrow(context, R.id.bus_data_cmd).send(this, R.id.cmd_data_clear_search_history, 0, 0, SearchHistoryClear(restLibrary.settings, null, true))
					} else if (layout == R.layout.item_search_history) {
						ys.setSelectable(true, true)
						if (powerList.itemStore.mode == 2) ys.setSelected(true, false)
						else ys.selectItem(holder, true, false, false)
						ys.commit()

						val query = adapter.getQuery(position)
						if (query != null && query.length > 0) {
							MsgBusHelper.fromContextOrThrow(context, R.id.bus_data_cmd).send(this, R.id.cmd_data_clear_search_history, 0, 0, SearchHistoryClear(restLibrary.settings, query, false))
						}
					}

					return true
				}
			}
		}


		return false
	}

	override fun onItemViewLongClick(holder: ItemHolder, v: View): Boolean {
		return false
	}

	override fun onBusMsg(bus: MsgBus, msg: Int, argi1: Int, argi2: Int, argo1: Any?): Unit {
		if (msg == R.id.msg_app_settings_index_changed) {
			// If searchEdit is null, length() gives null, which is not 0, so the refresh still
			// runs.
			if (searchEdit?.length() != 0) { // skip refresh while the query is empty

				adapter?.refresh()
			}
		} else if (msg == R.id.msg_app_data_changed) {
			val adapter = adapter
			if (adapter != null && argo1 is DataChange) {
				adapter.refresh()
			}
		}
	}

	companion object {
		/**
		 * The order of these columns fixes the cursor indexes used in onItemClick.
		 */
		@JvmField val PROJECTION = arrayOf(
				"pref_search._id", "title", "summary", "breadcrumb", "icon", "pref_key", "pref_uri", "type"
		)
	}
}
