package com.lanvobex.widget

import common.MsgBusHost

import android.content.Context

import com.lanvobex.utils.AUtils

object MsgBusHostHelper {
  @JvmStatic
  fun fromContextOrThrow(context: Context): MsgBusHost {
    val ctx = AUtils.findContextOfClass(context, MsgBusHost::class.java)
    // A null result makes the non-null cast throw, unlike fromContext.
    return ctx as MsgBusHost
  }

  fun fromContext(context: Context): MsgBusHost? {
    return AUtils.findContextOfClass(context, MsgBusHost::class.java) as MsgBusHost?
  }
}
