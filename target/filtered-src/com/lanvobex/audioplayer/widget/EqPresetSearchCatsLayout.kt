package com.lanvobex.audioplayer.widget

import common.AnchorHost
import common.CheckBoxGroupLayout
import common.PathUtils
import common.Settings

import android.content.Context
import android.util.AttributeSet
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.utils.TUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.base.FastCheckBox
import com.lanvobex.widget.player.EqPresetPopupListLayout

class EqPresetSearchCatsLayout @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0, defStyleRes: Int = 0) : CheckBoxGroupLayout(context, attrs, defStyleAttr, defStyleRes), MsgBusSubscriber {
    var graphicBox: FastCheckBox? = null
    var parametricBox: FastCheckBox? = null
    var busId = -1

    /** Read current selection from the filter prefs and sync checkbox states. */
    fun syncCheckBoxes() {
        val selection = Settings.presetFilter.selection
        // A null selection is treated as empty.
        val selected: MutableList<String?> = TUtils.split(',', selection ?: "", -1, true)
        for (i in 0..<getChildCount()) {
            val child = getChildAt(i)
            if (child is FastCheckBox) {
                val box = child
                val tag = box.getTag()
                if (tag is String) {
                    val checked = selected.contains(tag)
                    box.setCheckedInternal(checked, false)
                    // Skips the check animation so the restored state shows at once.
                    box.jumpDrawablesToCurrentState()
                }
            }
        }
        // Loaded prefs may leave both type boxes unchecked; this restores the at-least-one rule.
        ensureDefaultSelection()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        graphicBox = requireChildById(R.id.graphic)
        parametricBox = requireChildById(R.id.parametric)
        syncCheckBoxes()
        // Subscribe to "Reset All Filters" so the chips reset in place instead of leaving a stale selection.
        val anchorHost = AUtils.findAncestorViewOfClass(this, AnchorHost::class.java) as AnchorHost?
        val id: Int
        if (anchorHost != null) {
            // The cast assumes the AnchorHost is an EqPresetPopupListLayout. The bus id is -1
            // without an anchor view and 0 without a host; only 0 skips subscribing.
            val anchorView = (anchorHost as EqPresetPopupListLayout).anchorView
            id = if (anchorView != null) anchorView.id else -1
        } else {
            id = 0
        }
        busId = id
        if (busId != 0) {
            MsgBusHelper.subscribe(getContext(), busId, this)
        }
    }

    override fun onDetachedFromWindow() {
        // Uses the busId stored on attach so the unsubscribe matches the subscribe.
        if (busId != 0) {
            MsgBusHelper.fromContextOrNoop(getContext(), busId).unsubscribe(this)
        }
        super.onDetachedFromWindow()
    }

    override fun onBusMsg(bus: MsgBus, what: Int, arg1: Int, arg2: Int, obj: Any?) {
        if (what == R.id.cmd_list_reset_filters) {
            // Reset to defaults (all categories), then save and reload the list.
            Settings.presetFilter.setSelection("g/user,g/built_in,g/auto_eq,t/graphic,t/parametric")
            syncCheckBoxes()
            saveSelection()
        }
    }

    override fun onAllCleared() {
    }

    /** Check the box and uncheck the other boxes of the same category. */
    override fun onBoxChecked(box: FastCheckBox) {
        box.setCheckedInternal(true, false)
        // Only one box per category prefix stays selected.
        val prefix = PathUtils.categoryPrefix(box.getTag() as String)
        for (i in 0..<getChildCount()) {
            val child = getChildAt(i)
            if (child === box || child !is FastCheckBox) continue
            val tag = child.getTag()
            if (tag is String && tag.startsWith(prefix)) {
                child.setCheckedInternal(false, false)
            }
        }
        saveSelection()
    }

    /** Save the selection after a box is unchecked. */
    override fun onBoxUnchecked(box: FastCheckBox) {
        saveSelection()
    }

    /** If no graphic/param is checked, default to graphic (or parametric if saved selection contains it). */
    fun ensureDefaultSelection() {
        val graphic = graphicBox
        // At least one of the graphic and parametric boxes must stay checked.
        if (graphic == null || !graphic.checked) {
            val parametric = parametricBox
            if (parametric == null || !parametric.checked) {
                // At least one must be selected — default to graphic unless saved selection contains parametric
                val selection = Settings.presetFilter.selection
                val selected: MutableList<String?> = TUtils.split(',', selection ?: "", -1, true)
                if (selected.contains("t/parametric")) {
                    val parametricCurrent = parametricBox
                    if (parametricCurrent != null) parametricCurrent.setCheckedInternal(true, false)
                } else {
                    val graphicCurrent = graphicBox
                    if (graphicCurrent != null) graphicCurrent.setCheckedInternal(true, false)
                }
            }
        }
    }

    /** Write current checkbox states back to the filter prefs and notify the list to reload. */
    fun saveSelection() {
        // Runs before serializing so a saved selection always contains a type.
        ensureDefaultSelection()
        val sb = java.lang.StringBuilder()
        for (i in 0..<getChildCount()) {
            val child = getChildAt(i)
            if (child is FastCheckBox) {
                val box = child
                if (box.checked) {
                    val tag = box.getTag()
                    if (tag is String) {
                        sb.append(tag)
                        // Every tag is followed by a comma, including the last, for example
                        // "g/user,t/graphic,".
                        sb.append(',')
                    }
                }
            }
        }
        val newSelection = sb.toString()
        val prefs = Settings.presetFilter
        // Commits and reloads only on a real change, so repeated saves of the same state trigger
        // neither.
        if (newSelection != prefs.selection) {
            prefs.setSelection(newSelection)
            Settings.commit(false)
            val anchorHost = AUtils.findAncestorViewOfClass(this, AnchorHost::class.java) as AnchorHost?
            val listAnchorId: Int
            if (anchorHost != null) {
                val anchorView = (anchorHost as EqPresetPopupListLayout).anchorView
                listAnchorId = if (anchorView != null) anchorView.id else -1
            } else {
                listAnchorId = 0
            }
            // Without an AnchorHost there is no list to notify.
            if (listAnchorId != 0) {
                MsgBusHelper.fromContextOrThrow(getContext(), listAnchorId).post(R.id.cmd_list_reload, 0, 0, null)
            }
        }
    }
}
