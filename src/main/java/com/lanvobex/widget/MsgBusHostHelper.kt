/*
 * Finds a MsgBusHost via UiUtils.findContextOfType; fromContext passes through a null result,
 * while fromContextOrThrow's cast throws on it.
 */
package com.lanvobex.widget

import support.MsgBusHost

import android.content.Context

import unnamed.UiUtils

object MsgBusHostHelper {
  @JvmStatic
  fun fromContextOrThrow(context: Context): MsgBusHost {
    val ctx = UiUtils.findContextOfType(context, MsgBusHost::class.java)
    return ctx as MsgBusHost
  }

  fun fromContext(context: Context): MsgBusHost? {
    return UiUtils.findContextOfType(context, MsgBusHost::class.java)
  }
}
