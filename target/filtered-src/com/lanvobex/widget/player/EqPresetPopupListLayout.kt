package com.lanvobex.widget.player

import common.ActivityUtils
import common.AnchorHost
import common.BaseListLayout
import common.BaseListProvider
import common.DataAPI
import common.DataTask
import common.DbAPI
import common.EqPresetListState
import common.EqPresetPopupListProvider
import common.ErrorLog
import common.FeatureFlags
import common.FilterPrefs
import common.IdsPayload
import common.IoExecutors
import common.ItemBinder
import common.ItemBinderImpl
import common.ItemHolder
import common.ItemProvider
import common.ListCallbacks
import common.ListItem
import common.ListItemDivider
import common.ListState
import common.OpenFileRequest
import common.PresetRef
import common.PresetUpdateTask
import common.RestLibrary
import common.StyleableAttrs
import common.Task
import common.UriMsgHandler
import com.lanvobex.audioplayer.rest.library.UriAndIds
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper
import com.lanvobex.widget.app.ActivityPermissionHelper
import com.lanvobex.widget.base.DialogBehavior
import com.lanvobex.widget.base.FastCheckBox
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import com.lanvobex.audioplayer.R
import kotlin.math.min

/**
 * Lists EQ presets in a popup, or in a dialog when the dialog mode attribute is set. Only dialog
 * mode reads intent extras: search text, assign mode, checked state, filters and the
 * select-and-assign target.
 */
open class EqPresetPopupListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int = 0,
                              defStyleRes: Int = 0
): BaseListLayout(context, attrs, defStyleAttr, defStyleRes), AnchorHost {
    /**
     * Stays -1 unless the intent's device id passes ErrorLog.isValidDevice.
     */
    private var selectAndAssignDeviceId: Int = -1
    private var selectAndAssignProfileName: String? = null
    private val itemPadding: Int
    private val iconResId: Int
    private val labelResId: Int
    private val itemSpacing: Int
    private val dialogMode: Boolean
    private var assignMode: Boolean = false
    private var assignChecked: Boolean = false
    private var selectAndAssign: Boolean = false
    private var searchQuery: String? = null
    var filters: String? = null
    private var dontSuggest: Boolean = false

    init {
        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.eqPresetPopupList, defStyleAttr, defStyleRes)
        // Attribute indices: 0 item padding (defaults to 20 px), 1 item spacing, 2 icon, 3 label,
        // 4 dialog mode.
        itemPadding = a.getDimensionPixelSize(0, 20);
        iconResId = a.getResourceId(2, 0);
        labelResId = a.getResourceId(3, 0);
        itemSpacing = a.getDimensionPixelSize(1, 0);
        dialogMode = a.getBoolean(4, false);
        a.recycle();

        if(dialogMode) {
            val act = AUtils.findActivityOrNull(context);
            val i = act?.intent;
            if(i != null) {
                searchQuery = i.getStringExtra("search")
                assignMode = i.getBooleanExtra("assign_mode", false)
                assignChecked = i.getBooleanExtra("checked", false);
                filters = i.getStringExtra("filters");

                // In assign mode the search term stays local and the shared filter query is left
                // alone; releaseBindings uses the term later.
                if(!assignMode) {
                    FilterPrefs.eqPresetData.setQuery(searchQuery);
                }

                // The select-and-assign flag is ignored unless the device id is valid, and the
                // normal layout setup is used instead.
                if(i.getBooleanExtra("selectAndAssignMode", false)) {
                    val deviceId = i.getIntExtra("selectAndAssignDeviceId", -1);
                    if(ErrorLog.isValidDevice(deviceId)) {
                        selectAndAssign = true;
                        selectAndAssignDeviceId = deviceId;
                        selectAndAssignProfileName = i.getStringExtra("selectAndAssignProfileName");
                        customLayout = true;
                    }
                }
            }
        }


        // Select-and-assign uses a custom layout and leaves the layout, bind action and click
        // command unset.
        if(selectAndAssign) {
            customLayout = true;

        } else {
            layoutResId = R.layout.merge_selection_menu_eq_preset_items;
            bindAction = "eq_preset_song_bind_data";
            clickCmdId = R.id.cmd_dsp_set_eq_preset;
            itemType = 1;
            customLayout = false;
        }
    }

    final override fun onActivated() {
        saveState();
        releaseBindings();
    }


    private var selectedPreset: PresetRef? = null;

    final override fun onBindView(view: View, arg: Any?) {
        val c = context;
        // StateBus.EMPTY marks "not subscribed". releaseBindings resets it, so the next bind
        // subscribes again.
        if(stateBus === StateBus.EMPTY) {
            stateBus = StateBusHelper.fromContextMainThOrThrow(c, R.id.bus_player);
            stateBus.stateMsgBus.subscribe(this);
        }

        setupList();
    }

    final override fun createListState(): ListState {
        val density = resources.displayMetrics.density;
        // The provider must exist before the list state is built; otherwise this throws.
        val p = provider!!;
        return EqPresetListState(this, listStyle, density, p, itemPadding);
    }

    final override fun createItemProvider(context: Context, presenter: ListCallbacks, binder: ItemBinder): ItemProvider {
        return EqPresetPopupListProvider(this, context, presenter, binder);
    }

    /**
     * In assign mode, the don't-suggest box only records its flag. The assign box re-posts the
     * selected preset with flag 1 (checked) or -1 (unchecked). Any other checkbox returns false;
     * all other clicks are consumed.
     */
    final override fun onItemViewClick(holder: ItemHolder, view: View): Boolean {
        if(assignMode && view is FastCheckBox) {
            val id = view.id;
            if(id != R.id.eq_presets_assign) {
                if(id == R.id.eq_preset_dont_suggest) {
                    dontSuggest = view.checkedState;
                    return true;
                }
                return false;
            }
            val checked = view.checkedState;
            assignChecked = checked;
            val preset = selectedPreset;
            // With no preset picked yet (id 0), the checked state is only stored; the next item
            // click applies it.
            if(preset != null && preset.id != 0L) {
                MsgBusHelper.fromContextOrThrow(context, R.id.bus_dsp_cmd)
                    .post(this, R.id.cmd_dsp_set_eq_preset, 0, if(checked) 1 else -1, preset);
                return true;
            }
        }
        return true;
    }

    final override fun onClosed() {
        super.onClosed();
        releaseBindings();
    }

    final override fun createItemBinder(ds: Int): ItemBinder {
        val c = context;
        return ItemBinderImpl(this, ds, c, 0);
    }

    final override fun getContentUri(): Uri {
        val c = context;
        // Fails with AssertionError if the application context has no RestLibrary service.
        val restLibrary = (if(c !is Application) c.applicationContext else c)
            .getSystemService("RestLibrary") as RestLibrary? ?: throw AssertionError();
        return restLibrary.eqPresets.getUri();
    }

    final override fun isDividerItem(item: ListItem): Boolean {
        return item is ListItemDivider;
    }

    final override fun onSelectionChanged() {
        val l = list
        if(!isListReady() || l == null) {
            return;
        }

        val sel = l.selection;
        val count = sel.count;
        if(count > 0) {
            val selectedFlags = if(count > 0) sel.selectedFlags else null;
            if(selectedFlags != null && selectedFlags.size > 0) {
                val a = provider as EqPresetPopupListProvider;
                // Bound items among the first three positions are not kept selected
                val lastItemIndex = min(selectedFlags.size - 1, 2);
                for(i in 0..lastItemIndex) {
                    if(selectedFlags[i] != 0 && a.isBound(i)) {
                        selectedFlags[i] = 0;
                    }
                }
            }
            // An empty selection returns without reaching the superclass.
            super.onSelectionChanged();
        }
    }

    /**
     * Does nothing in assign mode. With an empty query, reset dismisses the popup; otherwise only
     * the search text is cleared and the popup stays open.
     */
    fun clearSearch(reset: Boolean) {
        if(assignMode) {
            return;
        }
        val q = FilterPrefs.eqPresetData.query;
        if(q == null || q.isEmpty()) {
            if(reset) {
                dismissPopup()
            }
        } else {
            setSearchText("");
        }
    }

    /**
     * Runs from both onActivated and onClosed. The EMPTY check keeps the unsubscribe to a single
     * pass.
     */
    fun releaseBindings() {
        if(assignMode) {
            val c = context;
            val  dontSuggest = dontSuggest;

            val searchTerm = searchQuery;
            // Only terms of 4 or more characters are passed to PresetUpdateTask.
            if(searchTerm != null && !searchTerm.isEmpty() &&
                searchTerm.length >= 4) {

                // The database is obtained on the calling thread; the update itself runs on the IO
                // executor.
                val db = (c.applicationContext.getSystemService("__DbAPI") as DbAPI).getWritableDatabase();
                IoExecutors.io.execute(PresetUpdateTask(db, searchTerm, dontSuggest));
            }
        }

        if(stateBus !== StateBus.EMPTY) {
            stateBus.stateMsgBus.unsubscribe(this);
            stateBus = StateBus.EMPTY;
        }

        FilterPrefs.save(false);
    }

    internal var stateBus: StateBus = StateBus.EMPTY;

    fun setSearchText(text: String) {
        // Text is compared after trimming, so " eq " and "eq" count as the same query and cause no
        // refresh.
        val text = text.trim();

        val cur = FilterPrefs.eqPresetData;
        val q = cur.query;
        if(q != text) {
            cur.setQuery(text);
            val q = cur.query;

            // Refreshes only if the stored query reads back non-null after setQuery.
            if(q != null) {
                val provider = provider;
                if(provider is BaseListProvider) {
                    provider.refresh();
                }
            }
        }
    }

    /**
     * The assign-dialog, share, export and import commands return early and never reach
     * super.onBusMsg. All other messages are passed on to it.
     */
    final override fun onBusMsg(bus: MsgBus, msgId: Int, flags: Int, time: Int, arg: Any?) {
        val l = list;
        when(msgId) {
            R.id.cmd_list_preset_assign_dialog -> {
                val presetsUri = getContentUri();
                val a = this.provider as EqPresetPopupListProvider?;

                val c = context;
                if(!isListReady() || l == null) {
                    return;
                }
                val sel = l.selection;
                if(sel.count == 1 && a != null) {
                    val selectedIds = sel.getIds();
                    val selectedPositions = sel.getPositions();
                    val cursor = a.cursor;

                    if(selectedIds == null || selectedIds.size < 1 || selectedIds[0] == 0L ||
                        selectedPositions == null || selectedPositions.size < 1 || cursor == null) {
                        return;
                    }

                    // Needs at least the 16 columns of the companion projection. Indices 4–8 are
                    // bind_to_speaker through bind_to_other, and 10 is the bound track id column.
                    val e = if(cursor.moveToPosition(selectedPositions[0]) && cursor.columnCount >= 16) cursor else null;
                    if(e == null) {
                        return
                    }

                    val label = a.getLabel(e)
                    val values = ContentValues();
                    values.put("bind_to_speaker", e.getInt(4));
                    values.put("bind_to_wired", e.getInt(5));
                    values.put("bind_to_bt", e.getInt(6));
                    values.put("bind_to_usb", e.getInt(7));
                    values.put("bind_to_other", e.getInt(8));

                    values.put("__bound_track_id", e.getLong(10));
                    values.put("__bind_to_track", 1);

                    val bundle = Bundle();
                    bundle.putString("dialog_edit_label", label);
                    bundle.putString("dialog_title", c.getString(R.string.assign_preset));

                    ActivityPermissionHelper.startActivityByName(c, "dialogs.EqPresetAssignActivity", 0, 0,
                        UriAndIds(presetsUri, selectedIds, values, bundle), null, null);

                    // The selection is cleared only after the assign dialog has been started.
                    sel.clearSelection(true);
                }
                return;
            }
            R.id.cmd_list_share -> {
                val presetsUri = getContentUri();
                val a = this.provider as EqPresetPopupListProvider?;
                if(!isListReady() || l == null) {
                    return;
                }
                val sel = l.selection;
                if(sel.count > 0 && a != null) {
                    var selectedIds: LongArray? = sel.getIds();
                    sel.clearSelection(true);

                    val uriAndIds = UriAndIds(presetsUri, selectedIds, null, null);


                    MsgBusHelper.fromContextOrThrow(context, R.id.bus_data_cmd).post(R.id.cmd_data_share, 0, 0, uriAndIds);
                }
                return;
            }
            R.id.cmd_list_export -> {
                val presetsUri = getContentUri();
                val a = this.provider as EqPresetPopupListProvider?;
                if(!isListReady() || l == null) {
                    return;
                }
                val sel = l.selection;
                if(sel.count > 0 && a != null) {
                    // Ids are fetched before the selection is cleared. A null or empty result
                    // clears the selection without exporting.
                    val ids = sel.getIds();
                    sel.clearSelection(true);
                    if(ids != null && ids.size > 0) {
                        val c = context;
                        val uriAndIds = UriAndIds(presetsUri, ids, null, Bundle());
                        // The result handler subscribes to the app bus before the task starts.
                        MsgBusHelper.fromContextOrThrow(c, R.id.bus_app)
                            .subscribe(UriMsgHandler(uriAndIds, 2, c));
                        val d = c.applicationContext.getSystemService("__DataAPI");
                        if(d != null) {
                            val dataAPI = d as DataAPI;
                            val task: Task = DataTask(dataAPI, 4, c);
                            task.result = dataAPI.dataStore.open(); // Pre-open
                            task.execute(IdsPayload(ids));
                        }
                    }
                }
                return;
            }
            R.id.cmd_list_import -> {
                val presetsUri = getContentUri();
                // Unlike the other list commands, import does not require a ready list. The
                // selection is cleared only if a list exists.
                if(l != null) {
                    val sel = l.selection;
                    sel?.clearSelection(true);
                }

                val c = context;
                // Subscribed before the open-file dialog is requested.
                MsgBusHelper.fromContextOrThrow(c, R.id.bus_app)
                    .subscribe(UriMsgHandler(presetsUri, 3, c));
                MsgBusHelper.fromContextOrThrow(c, R.id.bus_app_cmd).post(R.id.cmd_app_open_file_dialog, 0, 0, OpenFileRequest("*/*"));
                return;
            }
            R.id.msg_dsp_eq_changed -> {
                // Applies only in mode 1 outside select-and-assign. The provider's selected id
                // follows the player's current preset, and list state is reapplied only when that
                // id actually changes.
                if(mode == 1 && !selectAndAssign) {
                    val a = this.provider;
                    val l = l;
                    val i = playerState.getLongState(R.id.dsp_eq_preset_id);

                    if(l != null && a != null) {
                        val p = a as BaseListProvider;
                        var changed = false;
                        if(p.selectedId != i) {
                            p.selectedId = i;
                            changed = true;
                        }
                        if(changed) {
                            val state = l.itemStore.getCurrentState();
                            ActivityUtils.applyState(state, ActivityUtils.findIndex(state, i));
                        }
                    }
                }
            }
            R.id.msg_player_track_changed -> {
                val a = provider as EqPresetPopupListProvider?;
                if(a != null) {
                    // A track change is handled as a change of the eq presets data.
                    onRestDataChanged(0, a.restLibrary.eqPresets);
                }
            }
            R.id.cmd_list_reload -> {
                reloadList();
            }
            R.id.cmd_list_search_text -> {
                // Ignore in assignMode
                if(arg is String && !assignMode) {
                    setSearchText(arg);
                }
            }
            R.id.cmd_list_reset_filters -> {
                clearSearch(false);
            }
            R.id.cmd_list_search_clear -> {
                clearSearch(true);
            }
            R.id.cmd_list_search_device -> {
                val sbs = StateBusHelper.fromContextMainThOrNoop(context, R.id.bus_player);
                val deviceName = sbs.getStringState(R.id.state_player_output_end_device);

                // A missing device name clears the search.
                setSearchText(deviceName ?: "");
                msgBus?.post(this, R.id.cmd_list_search_text, 0, 0, deviceName)
            }
        }


        super.onBusMsg(bus, msgId, flags, time, arg);
    }

    /**
     * Acts only when the list is not in selection mode. Rows whose column 0 id is not positive are
     * ignored.
     */
    final override fun onItemClick(holder: ItemHolder) {
        val l = list
        val a = provider as EqPresetPopupListProvider?;
        if(l != null && a != null && l.selectionMode == 0) {
            // Parametric presets cannot be clicked when the provider is assign-only. This also
            // skips super.onItemClick.
            if(a.assignOnly && a.isParametric(holder.position)) {
                return;
            }

            val position = holder.position;
            val items = a.cursor;
            var id = 0L;
            val preset = if(items != null && items.moveToPosition(position) &&
                items.getLong(0).also { id = it } > 0L) {

                val f = a.layout;
                if(f.selectAndAssign) {
                    PresetRef(f.selectAndAssignDeviceId, f.selectAndAssignProfileName, id);
                } else {
                    PresetRef(6, id);
                }

            } else null;

            if(preset != null) {
                a.selectedId = preset.id;
                selectedPreset = preset;

                // Select-and-assign always posts 1. Assign mode posts 1 or 0 from the assign
                // checkbox. Otherwise 0 is posted.
                val flags: Int;
                if(selectAndAssign) {
                    flags = 1;

                } else {
                    flags = if(assignMode) (if(assignChecked) 1 else 0) else 0;

                    // Show the parametric EQ hint a limited number of times
                    val isParametric = a.isParametric(holder.position);
                    val hint = FeatureFlags.parametricHint;
                    val count = hint.count;

                    // The hint is shown at most three times (count 0, 1, 2), only for a parametric
                    // preset while parametric EQ is off. The new count is saved at once.
                    if(count < 3 && isParametric && !playerState.getBooleanState(R.id.dsp_eq_parametric)) {
                        MsgBusHelper.fromContextOrNoop(context, R.id.bus_gui)
                            .post(this, R.id.cmd_gui_show_toast,
                                R.attr.toast_info, 5000, hintResIds);
                        hint.setCount(count + 1);
                        FeatureFlags.save(false);
                    }
                }

                MsgBusHelper.fromContextOrThrow(context, R.id.bus_dsp_cmd)
                    .post(this, R.id.cmd_dsp_set_eq_preset, 0, flags, preset);
            }
        }

        super.onItemClick(holder);
    }

    /**
     * In dialog mode the hosting dialog is dismissed; if no DialogBehavior is found, nothing
     * happens.
     */
    final override fun dismissPopup() {
        if(dialogMode) {
            val db = DialogBehavior.findBehavior(context)
            db?.dismissDialog(false, true);
        } else {
            super.dismissPopup()
        }
    }

    companion object {
        /**
         * Read by index elsewhere, so the column order matters: 0 is the id, 4–8 are the device
         * bindings, and 10 is the bound track id.
         */
        val projection = arrayOf(
            "eq_presets._id", "preset", "eq_presets._data", "eq_presets.name",
            "bind_to_speaker", "bind_to_wired", "bind_to_bt", "bind_to_usb", "bind_to_other", "bind_to_cc",
            // Column 10, read back as the bound track id
            "0",

            "COALESCE(eq_presets.data_blob,eq_presets.default_blob)",

            "parametric", "eq_presets.meta",

            "meta_bound_devices", "meta_bound_device_name",
        )

        private val hintResIds = intArrayOf(R.string.eq_parametric_hint_title, R.string.eq_parametric_hint);
    }
}
