package com.lanvobex.widget.player

import common.AdapterConfig
import common.BasePopupListLayout
import common.ItemHolder
import common.ItemsAdapter
import common.ListDataSource
import common.ListEntry
import common.RestLibrary
import common.ReverbPresetAdapter
import common.ReverbPresetEntry
import common.ReverbPresetListItem

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.AttributeSet

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBusHelper

class ReverbPresetPopupListLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : BasePopupListLayout(context, attrs, defStyleAttr, defStyleRes) {

    init {
        itemLayoutId = R.layout.merge_selection_menu_preset_items
        this.dividersEnabled = false
        this.columnCount = 2
    }

    override fun createAdapter(
        context: Context,
        dataSource: ListDataSource,
        config: AdapterConfig
    ): ItemsAdapter {
        return ReverbPresetAdapter(this, context, dataSource, config)
    }

    override val reverbPresetsUri: Uri
        get() {
            val ctx = context
            // An Application context is used as is; any other context is swapped for its
            // application context before the service lookup.
            val appCtx = if (ctx !is Application) ctx.applicationContext else ctx
            val restLibrary = appCtx.getSystemService("RestLibrary") as RestLibrary?
                ?: throw AssertionError()
            return restLibrary.reverbPresets.uri
        }

    override fun acceptsItem(entry: ListEntry): Boolean {
        return entry is ReverbPresetListItem
    }

    override fun onItemClick(item: ItemHolder) {
        val l = this.list
        // Presets are applied only when the list is not in a selection mode; super.onItemClick
        // runs in every case.
        if (l != null && l.selectionMode == 0) {
            val adapter = this.adapter as ReverbPresetAdapter?
            if (adapter != null) {
                val pos = item.position
                val cursor = adapter.cursor
                // Columns follow PROJECTION: 0 = _id, 1 = _data, 2 = name
                val preset = if (cursor != null && cursor.moveToPosition(pos)) {
                    val id = cursor.getLong(0)
                    // A null name becomes an empty string, but a null _data yields no preset, so
                    // nothing is selected or sent.
                    val name = cursor.getString(2) ?: ""
                    val data = cursor.getString(1)?.let { ReverbPresetEntry(id, name, it) }
                    data
                } else null

                if (preset != null) {
                    // The selected id is set before the DSP command is sent.
                    adapter.selectedId = preset.id
                    MsgBusHelper.fromContextOrThrow(context, R.id.bus_dsp_cmd)
                        .sendMessage(this, R.id.cmd_dsp_set_reverb_preset, 0, 0, preset)
                }
            }
        }
        super.onItemClick(item)
    }

    companion object {
        /**
         * The column order must match the indexes 0, 1 and 2 read in onItemClick.
         */
        @JvmField
        val PROJECTION = arrayOf(
            "reverb_presets._id",
            "reverb_presets._data",
            "reverb_presets.name"
        )
    }
}
