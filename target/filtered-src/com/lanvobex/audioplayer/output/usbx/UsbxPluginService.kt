package com.lanvobex.audioplayer.output.usbx

import common.AbstractPluginService
import common.OutputMeta
import common.PipelineNode
import common.UsbFormatUtils
import common.UsbSession

import android.content.Context
import android.util.Log

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.plugin.NativePluginInfo
import com.lanvobex.audioplayer.processing.Pipeline2
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper

class UsbxPluginService(context: Context, info: NativePluginInfo) : AbstractPluginService(context, info) {
  val playerStateBus: StateBus = StateBusHelper.fromContextOrThrow(context, R.id.bus_player)
  val commandBus: MsgBus = MsgBusHelper.fromContextOrThrow(context, R.id.bus_player_cmd)

  /** Product name of the device the current session was opened for, used to detect device change */
  var lastProductName: String? = null
  /** Non-null while [sessionOpen] */
  var usbSession: UsbSession? = null
  /** True while a session is open */
  var sessionOpen = false

  override fun getIconRes(): Int = R.drawable.usbx_32dp

  override fun getSmallIconRes(): Int = R.drawable.usbx_24dp

  // region EventHandling

  override fun onPipelineEvent(event: Int, node: PipelineNode?) {
    if (node !is Pipeline2) return
    val sameDeviceEnabled = node.params().deviceName == this.pluginKey
    when (event) {
      // Both events re-check which product is attached and whether this plugin's device is
      // selected.
      16, 19 -> {
        var pn = node.output().meta.productName
        // Empty names and "Unknown USB" count as no name, so no session is opened for them.
        if (pn == null || pn.isEmpty() || pn == "Unknown USB") pn = null
        // This runs before the checks below, so an open session never outlives a product change.
        // Together with the next check, sessionOpen below implies lastProductName == pn.
        if (pn != lastProductName) {
          // Product changed, drop the old session
          closeSession()
        }

        // If the product is unchanged but this device is no longer selected, the session is closed
        // here.
        if (!sameDeviceEnabled || pn == null) {
          // Not this plugin's device or no usable product name, just ensure nothing is open
          closeSession()
          return
        }
        if (sessionOpen) {
          // Already open for the same product
          return
        }

        // The session is stored before sessionOpen is set, so an open session always has
        // usbSession set. The product name is recorded for the next comparison.
        val usbSession = UsbSession(_context, node, info)
        this.usbSession = usbSession
        sessionOpen = true
        lastProductName = pn
      }
      20 -> {
        closeSession()
      }
    }
  }

  /**
   * Close current session if any. NOP if session already closed.
   */
  fun closeSession() {
    // Safe to call repeatedly. The fields below are reset only when a session was open.
    if (!sessionOpen) return
    usbSession?.let { usbSession ->
      try {
        // A failing close is logged, and the receivers are still unregistered.
        usbSession.connection?.close()
        usbSession.connection = null
      } catch (t: Throwable) { Log.e("UsbxService", "", t) }

      // Unregister the session's receivers
      usbSession.receiverRegistration.apply {
        if (registered) {
          // The flag is cleared before unregistering, so a throwing unregister is not retried on a
          // later close.
          registered = false
          try { context.unregisterReceiver(receiver) } catch (t: Throwable) { }
        }
      }
      usbSession.capsRegistration.apply {
        val token = token
        if (token != null) {
          try { context.unregisterReceiver(receiver) } catch (t: Throwable) { }
          this.token = null
        }
      }
    }
    // Full clean up
    usbSession = null
    sessionOpen = false
    lastProductName = null
  }

  // endregion EventHandling


  // region CommandHandling

  /** Handling:
   *  end device meta (19) and volume change (20) events from the plugin; anything else goes to super and is reported as unhandled.
   */
  override fun onEvent(what: Int, arg1: Int, arg2: Int, node: PipelineNode?): Boolean {
    when (what) {
      19 -> {
        Log.w("UsbxPluginService", "handleUsbxEndDeviceMeta sampleRate=$arg1 sampleFmt=$arg2")
        // The device is read under the session lock. With no open session, the product name in the
        // meta is null.
        val device = sessionOpen.takeIf { it }?.let { usbSession?.let { synchronized(it.lock) { it.device } } }
        val productName = device?.productName

        val formatFlags = UsbFormatUtils.formatFlags(arg2)
        val om = OutputMeta(3, productName, null, null, null, arg1, arg2, formatFlags, intArrayOf(arg1), intArrayOf(arg2))
        commandBus.post(R.id.cmd_player_output_meta_changed, 3, 0, om)
        return true
      }
      20 -> {
        // arg1 carries raw float bits, and the value is squared, e.g. 0.5 becomes 0.25.
        val v = java.lang.Float.intBitsToFloat(arg1).let { it * it }
        var db = arg2

        // The incoming arg2 only picks one of two fixed values. Its own value is not forwarded.
        db = if (db != 0) {
          1504
        } else {
          3488
        }
        commandBus.post(R.id.cmd_player_set_master_volume, java.lang.Float.floatToRawIntBits(v), db, pluginKey)
        return true
      }
      else -> {
        // Unknown events still reach super, but false is always returned for them.
        super.onEvent(what, arg1, arg2, node)
        return false
      }
    }
  }

  /**
   * Handling:
   *  Usbx plugin reply with caps,
   */
  override fun onMessage(what: Int, body: ByteArray?, node: PipelineNode?): Boolean {
    when (what) {
      18 -> {
        // Bytes after the 32-byte header are a UTF-8 string
        val capsLen = 32
        // A null body, or one of 32 bytes or fewer, posts null. A 40-byte body gives an 8-byte
        // string.
        val default = body?.takeIf { it.size > capsLen }
          ?.let { String(it, capsLen, it.size - capsLen, Charsets.UTF_8) }

        MsgBusHelper.fromContextOrNoop(_context, R.id.bus_player)
          .post(R.id.msg_player_usbx_caps, 0, 0, default)
        return true
      }
    }
    super.onMessage(what, body, node)
    return false
  }
}
