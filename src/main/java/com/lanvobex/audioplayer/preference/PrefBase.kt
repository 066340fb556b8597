package com.lanvobex.audioplayer.preference

import common.DpProvider
import common.PrefClickTarget
import common.PrefLifecycle
import common.PrefUtils

import android.content.Context
import android.preference.Preference
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import android.util.AttributeSet

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus

/**
 * Ties bus subscription to attachment and removal. usesBus decides whether the default subscribe
 * does anything.
 */
abstract class PrefBase(
  context: Context,
  attrs: AttributeSet?,
  val usesBus: Boolean = false,
) : Preference(context, attrs),
  PrefLifecycle,
  MsgBus.MsgBusSubscriber,
  DpProvider {

  @JvmField protected var attached = false
  @JvmField protected var parentGroup: PreferenceGroup? = null
  private var msgBus: MsgBus = MsgBus.NOOP
  /** Where a click on the row leads; see setTarget. */
  @JvmField val clickTarget = PrefClickTarget(this)

  /** The settings screen a click on the row opens; null or empty for none. */
  fun setTarget(target: String?) {
    clickTarget.target = target
  }

  override fun getDp(dp: Int): Int = PrefUtils.getDp(this, dp)

  override fun onActivityResume() = Unit

  override fun onActivityStart() = Unit

  override fun onActivityStop() = Unit

  /**
   * Either attach callback may fire first. The attached flag makes subscribeToBus run only once
   * per attachment.
   */
  final override fun onAttachedToActivity() {
    super.onAttachedToActivity()
    if (!attached) {
      attached = true
      onAttached()
    }
  }

  override fun onAttachedToHierarchy(preferenceManager: PreferenceManager) {
    super.onAttachedToHierarchy(preferenceManager)
    if (!attached) {
      attached = true
      onAttached()
    }
  }

  override fun onBusMsg(bus: MsgBus, id: Int, tag: Int, int2: Int, data: Any?) = Unit

  override fun onActivityDestroy() {
    if (attached) {
      onDetached()
      attached = false
    }
  }

  override fun onParentChanged(preference: Preference?, disablingDependents: Boolean) {
    super.onParentChanged(preference, disablingDependents)
    parentGroup = preference as? PreferenceGroup
  }

  /**
   * Unsubscribes before super, so no messages are handled while removal completes.
   */
  final override fun onPrepareForRemoval() {
    if (attached) {
      onDetached()
      attached = false
    }
    super.onPrepareForRemoval()
    parentGroup = null
  }

  /** The row is on its screen: it subscribes to the settings bus, then decides whether it shows. */
  open fun onAttached() {
    subscribeToBus()
    refreshVisibility()
  }

  /** A row that its state doesn't offer takes itself off its screen here; by default it stays. */
  open fun refreshVisibility() = Unit

  fun getParentGroup(): PreferenceGroup? = parentGroup ?: parent

  /** The row left its screen or the screen closed. */
  open fun onDetached() = unsubscribeFromBus()

  open fun subscribeToBus() {
    // fromContextOrThrow fails when the context has no settings bus, so usesBus prefs need one.
    if (usesBus && msgBus == MsgBus.NOOP) {
      msgBus = MsgBus.MsgBusHelper.fromContextOrThrow(context, R.id.bus_settings)
      msgBus.subscribe(this)
    }
  }

  open fun unsubscribeFromBus() {
    if (usesBus && msgBus != MsgBus.NOOP) {
      msgBus.unsubscribe(this)
      msgBus = MsgBus.NOOP
    }
  }
}
