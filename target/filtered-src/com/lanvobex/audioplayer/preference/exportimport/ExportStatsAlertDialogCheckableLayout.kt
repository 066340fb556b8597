package com.lanvobex.audioplayer.preference.exportimport

import common.ItemTextInfo

import android.content.Context
import android.util.AttributeSet

import com.lanvobex.widget.app.AlertDialogCheckableLayout
import com.lanvobex.widget.player.BusStatusText

class ExportStatsAlertDialogCheckableLayout : AlertDialogCheckableLayout {
  constructor(context: Context) : this(context, null)
  constructor(context: Context, set: AttributeSet?) : this(context, set, 0)
  constructor(context: Context, set: AttributeSet?, defStyleAttr: Int)
      : this(context, set, defStyleAttr, 0)
  constructor(context: Context, set: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
      : super(context, set, defStyleAttr, defStyleRes)

  override fun updateStats(
    playCount: Int,
    dateStr: CharSequence?,
    info: ItemTextInfo?,
    newStatsData: Boolean,
    noDate: Boolean,
  ) {
    // info is handled below rather than by the base class, and newStatsData is always passed as
    // true.
    super.updateStats(playCount, dateStr, null, true, noDate)

    if (info?.data != null) {
      val path = info.data.toString()
      // info.data must be a base-10 integer string, otherwise toInt throws NumberFormatException.
      val libraryId = path.toInt(10)
      val label = hintView as BusStatusText
      label.busHelper.value = libraryId
      label.busHelper.pendingValue = libraryId
      // Refreshes now only if the helper is active or the view is attached. Otherwise only the
      // values are stored.
      if (label.busHelper.active || label.busHelper.view.isAttachedToWindow) {
        label.busHelper.update()
      }
    } else {
      val label = hintView as BusStatusText
      // Without info, the values are reset to 0 and the status text is cleared.
      label.busHelper.value = 0
      label.busHelper.pendingValue = 0
      label.setStatusText("")
    }
  }
}
