package com.lanvobex.widget.player

import common.BusMessageTarget
import common.BusStateDelegate
import common.HasVisibility
import common.RouteHost

import android.content.Context
import android.util.AttributeSet

import com.lanvobex.widget.base.FastTextView

class BusStatusText @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0, defStyleRes: Int = 0) : FastTextView(context, attrs,
		defStyleAttr, defStyleRes), HasVisibility, RouteHost {

	private val busHelper: BusStateDelegate = BusStateDelegate(context, attrs, defStyleAttr, defStyleRes, this)

	/**
	 * Stays -1 until setStatusCode is called.
	 */
	private var statusCode = -1

	/**
	 * The bound reference is created once, so the same instance is reused.
	 */
	private val updateMsgsRef = busHelper::updateMsgs

	override val stateBusId: Int
		get() = busHelper.stateBusId

	override fun setStatusCode(n: Int) {
		statusCode = n
	}

	override fun getStatusCode(): Int = statusCode

	/**
	 * Bus visibility changes need no action here.
	 */
	override fun onBusVisibility(onFor: Boolean) {

	}

	override fun setBusPosition(position: Int) {
		busHelper.setBusPosition(position)
	}

	override fun onItemLayout(syncItem: BusMessageTarget?, attached: Boolean, start: Int, end: Int) {
		super.onItemLayout(syncItem, attached, start, end)
		busHelper.onItemLayout(syncItem, attached, start, end)
	}

	override fun onItemBound(syncItem: BusMessageTarget?, frame: Int, info: Boolean) {
		super.onItemBound(syncItem, frame, info)
		busHelper.onItemBound(syncItem, frame, info)
	}

	/**
	 * Attach and subscribe run only on a real attach. A temporary detach keeps the existing
	 * subscription.
	 */
	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		if (!busHelper.temporaryDetach) {
			busHelper.attach()
			busHelper.subscribe()
		}
	}

	override fun onDetachedFromWindow() {
		// Unsubscribes before super, and not during a temporary detach.
		if (!busHelper.temporaryDetach) {
			busHelper.unsubscribe()
		}
		super.onDetachedFromWindow()
	}


	override fun onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach()
		busHelper.temporaryDetach = false
	}

	override fun onStartTemporaryDetach() {
		super.onStartTemporaryDetach()
		// The flag is set here and cleared in onFinishTemporaryDetach. It covers the attach and
		// detach calls in between.
		busHelper.temporaryDetach = true
	}


}
