package com.lanvobex.audioplayer.preference

import common.AppInfo
import common.PurchaseState
import common.RestoreClickListener

import android.content.Context
import android.preference.PreferenceManager
import android.util.AttributeSet

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus

class RestoreFeaturePakPurchasePref(context: Context, attrs: AttributeSet, defStyle: Int, defStyleRes: Int) : RawTextPreference(context, attrs, defStyle, defStyleRes), MsgBus.MsgBusSubscriber {

	constructor(context: Context, attrs: AttributeSet) : this(context, attrs, android.R.attr.preferenceStyle, 0)

	private var msgBus: MsgBus = MsgBus.EMPTY

	init {
		// A click only starts a restore; no value is stored.
		isPersistent = false
		onPreferenceClickListener = RestoreClickListener(context, 0, this)
	}

	override fun subscribeToBus() {
		if (msgBus == MsgBus.EMPTY) {
			msgBus = MsgBus.MsgBusHelper.fromContextOrThrow(context, R.id.bus_settings)
			msgBus.subscribe(this)
		}
	}

	override fun unsubscribeFromBus() {
		if (msgBus != MsgBus.EMPTY) {
			msgBus.unsubscribe(this)
			msgBus = MsgBus.EMPTY
		}
	}

	override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
		super.onAttachedToHierarchy(preferenceManager)

		val supported = AppInfo.current.version >= 229
		if (!supported) {
			// Below version 229 the row removes itself, the same cutoff FeaturePakPref uses for
			// buying. With no parent group it stays.
			parentGroup?.removePreference(this)
		}
	}

	override fun onBusMsg(messenger: MsgBus, what: Int, arg1: Int, arg2: Int, obj: Any?) {
		if (what == R.id.msg_settings_fp_update) {
			// A progress widget shows while a restore runs. 0 removes it, and notifyChanged
			// rebinds the row.
			if (PurchaseState.restoreInProgress) widgetLayoutResource = R.layout.preference_progress_widget_top
			else widgetLayoutResource = 0
			notifyChanged()
		}
	}

	companion object {
		const val noFlags = 0
	}
}
