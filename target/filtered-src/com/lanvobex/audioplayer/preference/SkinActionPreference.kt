package com.lanvobex.audioplayer.preference

import common.MediaSessionHandle

import android.content.Context
import android.os.Build
import android.preference.Preference
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.plugin.SkinInfo
import com.lanvobex.utils.AUtils

/**
 * Action-only preference: it is never persisted.
 */
open class SkinActionPreference(context: Context) : Preference(context) {
	var skinInfo: SkinInfo? = null
	var showOwnDivider: Boolean = false
	var indent: Boolean = false

	init {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			setSingleLineTitle(false) // 2 line titles (wrapped)
		}
		isPersistent = false
	}

	final override fun onCreateView(parent: ViewGroup): View {
		val view = MediaSessionHandle.wrapInGroup(super.onCreateView(parent), parent)
		// storing initial (by XML) paddingStart ... for restoring paddingStart when switching back from indent to no indent
		view.setTag(R.id.insetLeft, view.paddingStart)
		// The tag must be set here, before onBindView changes padding, because onBindView casts it
		// to Int.
		return view
	}

	final override fun onBindView(view: View) {
		super.onBindView(view)

		// paddings etc ...
		val insetLeft: Int
		if (indent) {
			insetLeft = AUtils.resolveDimensionPixelSizeFromAttr(context, R.attr.preferenceIndentPadding)
		} else {
			// This is always the XML padding saved at creation, so switching indent off restores
			// it.
			insetLeft = view.getTag(R.id.insetLeft) as Int // original paddingStart
		}
		view.setPaddingRelative(insetLeft, view.paddingTop, view.paddingEnd, view.paddingBottom)

		// own divider
		MediaSessionHandle.setOwnDivider(view, showOwnDivider)

		// icon centering
		val icon_frame: LinearLayout? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) view.findViewById<LinearLayout>(android.R.id.icon_frame) else null
		// Before API 24, android.R.id.icon_frame is not looked up, so the icon is searched for in
		// the whole row.
		val icon: ImageView? = (icon_frame ?: view).findViewById<ImageView>(android.R.id.icon)
		val widgetFrame = if (icon_frame == null && icon != null) {
			val icon_parent = icon.parent
			// The icon's own LinearLayout is used only when it has no title, so the title row is
			// never recentered.
			if (icon_parent is LinearLayout && icon_parent.findViewById<View>(android.R.id.title) == null) { // no icon_frame && no title
				icon_parent
			} else {
				null
			}
		} else icon_frame

		if (widgetFrame != null) {
			widgetFrame.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
		}
	}
}
