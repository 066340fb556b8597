/*
 * Plugin service for the athd output. It ignores every pipeline event except those from a
 * Pipeline2 configured for this same plugin, and passes those to a single AthdSession, which is
 * created lazily and then kept. It also turns the top byte of the platform's init flags into a
 * localized output-variant name. getOptionsHash hashes that name to hex, so both return null when
 * the top byte is zero.
 */
package com.lanvobex.audioplayer.output.athd

import common.AbstractPluginService
import common.AthdSession
import common.PipelineNode

import android.content.Context
import android.os.Build

import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.player.AudioPlatform
import com.lanvobex.audioplayer.plugin.NativePluginInfo
import com.lanvobex.audioplayer.processing.Pipeline2

class AthdPluginService(context: Context, info: NativePluginInfo) : AbstractPluginService(context, info) {
  /** Created on the first pipeline event for this plugin's device */
  var athdSession: AthdSession? = null

  override fun getIconRes(): Int = R.drawable.hires_32dp

  override fun getSmallIconRes(): Int = R.drawable.hires_24dp

  override fun onPipelineEvent(event: Int, node: PipelineNode?) {
    // Events from other node types are dropped before any session exists, so unrelated pipelines
    // never create one.
    if (node !is Pipeline2) return
    // Pipelines configured for a different plugin are matched by uniq_name and skipped here.
    if (node.config.selfInfo.uniq_name != this.info.uniq_name) return
    // The session is built on the first accepted event and stored; later events reuse it, and
    // nothing in this class clears it.
    val session = athdSession ?: AthdSession(context).also { athdSession = it }

    // Each accepted event code is forwarded unchanged, always with true as the second argument.
    session.setState(event, true)
  }


  /** Tells the pipeline's format apart by the output variant in use; null when there is none. */
  fun getOptionsHash(context: Context): String? = getVariantName(context)?.hashCode()?.toString(16)

  /**
   * Return native plugin variant name.
   */
  fun getVariantName(context: Context): String? {
    // Only the top byte of the platform value selects the variant
    val id = AudioPlatform.companion.getInitFlags() and 0xffffffffffffffL.inv()
    // Each masked value selects one string resource. Any nonzero top byte not listed falls to the
    // generic HD name.
    val res = when (id) {
      936748722493063168L -> R.string.athd_variant_mtk_hifi

      72057594037927936L -> R.string.athd_variant_samsung
      1152921504606846976L -> R.string.athd_variant_samsung_plain

      360287970189639680L -> R.string.athd_variant_lenovo_hifi
      432345564227567616L -> R.string.athd_variant_meizu_hifi
      504403158265495552L -> R.string.athd_variant_sony

      // The same platform value names a USB-and-Bluetooth variant on API 26 and later, and a
      // USB-only one below it.
      288230376151711744L -> if (Build.VERSION.SDK_INT >= 26) R.string.athd_variant_usb_bt_only else R.string.athd_variant_usb_only
      144115188075855872L -> R.string.athd_variant_pcm_offload

      576460752303423488L -> R.string.hd_variant_direct_hd
      864691128455135232L -> R.string.hd_variant_direct_hd_ns
      1080863910568919040L -> R.string.hd_variant_direct_hd_11
      1008806316530991104L -> R.string.hd_variant_direct_hd_miui
      1224979098644774912L -> R.string.hd_variant_direct_hd_miui_11
      1297036692682702848L -> R.string.hd_variant_direct_hd_miui_12
      720575940379279360L -> R.string.hd_variant_direct_hd_huawei
      // Two distinct platform values map to the same LG DSD name.
      1369094286720630784L, 1441151880758558720L -> R.string.hd_variant_direct_hd_lg_dsd
      216172782113783808L -> R.string.hd_variant_dynamic
      648518346341351424L -> R.string.hd_variant_mixed
      792633534417207296L -> R.string.hd_variant_ibasso
      3458764513820540928L -> R.string.hd_variant_dap_generic_mtk
      2305843009213693952L -> R.string.hd_variant_dap_generic
      2377900603251621888L -> R.string.hd_variant_dap_fiio_5
      2449958197289549824L -> R.string.hd_variant_dap_fiio_7
      2522015791327477760L -> R.string.hd_variant_dap_fiio_10
      2594073385365405696L -> R.string.hd_variant_dap_ibasso
      2666130979403333632L -> R.string.hd_variant_dap_cayin
      2738188573441261568L -> R.string.hd_variant_dap_ak
      2810246167479189504L -> R.string.hd_variant_dap_hiby
      3530822107858468864L -> R.string.hd_variant_dap_hiby_derivative
      3602879701896396800L -> R.string.hd_variant_dap_hiby_derivative_14
      2882303761517117440L -> R.string.hd_variant_dap_shanling
      2954361355555045376L -> R.string.hd_variant_dap_sony
      // A zero top byte means no variant, so this returns before any string lookup, and
      // getOptionsHash also yields null.
      0L -> return null
      else -> R.string.hd_variant_generic_hd
    }
    // The name is resolved through the caller's context rather than the service's own.
    return context.getString(res)
  }
}
