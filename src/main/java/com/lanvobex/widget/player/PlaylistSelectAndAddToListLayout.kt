/*
 * Shows the library's playlists in a dialog list and adds the tracks described by a UriAndIds from
 * the launching intent to the playlists the user picks. On attach the view reads that object,
 * wires the dialog's Add, Close and new-playlist buttons, and registers two scenes for the button
 * pane. The select type (0, 1 or 2, stored in FeatureFlags under a single-track or a
 * multiple-track key) decides how tracks are added: in types 0 and 2 a row tap adds at once, and
 * in type 1 rows are checked and then added with the Add button. Additions are sent as
 * cmd_data_mass_add_to_pl on the data command bus, and results come back through onMsgReceived and
 * onBusMsg, which show toasts or reload the list. When a playlist is created while rows are
 * checked, pendingIds and pendingId carry the selection across the reload.
 */
package com.lanvobex.widget.player

import common.ActivityUtils
import _u5c5.BusMessageTarget
import _u5c5.ItemContainer
import _u5c5.ItemFactory
import _u5c5.ItemHolder
import _u5c5.ItemLayoutFactory
import _u5c5.LongIndex
import _u5c5.AddResult
import _u5c5.AddedData
import _u5c5.BusMessage
import _u5c5.BusRegistry
import _u5c5.ActiveIdsHolder
import _u5c5.CursorAdapter
import _u5c5.FeatureFlags
import _u5c5.MessageUtils
import _u5c5.PathUtils
import _u5c5.PlaylistAdapter
import _u5c5.PlaylistSettings
import _u5c5.PlaylistStatus
import _u5c5.RestLibrary
import _u5c5.RippleStateHandler
import _u5c5.ShortcutListBase
import _u5c5.StorageAccessRequest
import _u5c5.StorageHelper
import common.StringUtils
import _u5c5.ViewAnimatorHolder
import _u5c5.ViewAnimatorHolders

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import android.view.View

import com.lanvobex.audioplayer.BaseDialogActivity
import com.lanvobex.audioplayer.R
import com.lanvobex.audioplayer.rest.library.UriAndIds
import com.lanvobex.utils.AUtils
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusHostHelper
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.base.DialogBehavior
import com.lanvobex.widget.base.FastButton
import com.lanvobex.widget.base.FastLayout
import com.lanvobex.widget.base.FastTextView

/**
 * Implements StateBus so the dialog's option controls can read the current sort, insert position
 * and select types through getIntState, and View.OnClickListener for its own buttons as well as
 * the activity's.
 */
class PlaylistSelectAndAddToListLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0, defStyleRes: Int = 0) : ShortcutListBase(context, attrs, defStyleAttr, defStyleRes, FeatureFlags.selectSort.value), View.OnClickListener, StateBus {
  /**
   * Set only when onAttachedToWindow finds a valid object in the intent; while it is null, clicks,
   * row taps and added-data messages do nothing.
   */
  private var uriAndIds: UriAndIds? = null

  /**
   * True unless exactly one id is being added; it chooses whether selectType reads and writes
   * FeatureFlags.selectTypeMultiple or selectTypeSingle.
   */
  private var multiple = false

  private var addButton: FastButton? = null
  private var closeButton: FastButton? = null
  private var sceneHost: ViewAnimatorHolder? = null
  /**
   * Playlist URI built by showOpenPlaylistToast and opened when the toast's button is tapped.
   */
  private var playlistsUri: Uri? = null

  /**
   * Selection saved before a list reload that a new playlist triggered; updateSelectionFromCursor
   * reapplies it and then clears both fields, so 0 in pendingId means nothing is pending.
   */
  private var pendingIds: LongArray? = null
  private var pendingId: Long = 0

  /**
   * Fixed at attach time: true when the dialog opened with select type 1 or 2. It decides which of
   * the two registered scenes shows the pane, so the scene targets below swap on it.
   */
  private var useAltScene = false

  private var playlistId: Long = 0

  /**
   * Taken from the extras key "title" and passed along when the new-playlist button is tapped.
   */
  private var title: String? = null

  private val restLibrary: RestLibrary
  private val msgBus: MsgBus

  init {
    val contextApp = if (context is Application) context else context.applicationContext
    // Throws when the application does not provide the RestLibrary service, so the view cannot be
    // built without it.
    restLibrary = contextApp.getSystemService("RestLibrary") as RestLibrary? ?: throw AssertionError()
    animateChanges = true
    recycleOnDetach = false

    // The same bus carries this view's state posts and receives its subscription on attach;
    // getStateMsgBus hands it out.
    msgBus = MsgBusHostHelper.fromContextOrThrow(context).getMsgBus(id)
    BusRegistry.get(context).receivers.register(this)
  }

  override fun createAdapter(context: Context, overlayHider: ItemContainer, layoutFactory: ItemFactory?) = PlaylistAdapter(this, context, overlayHider, layoutFactory, listFlags)

  override fun createItemLayout(position: Int): ItemFactory? = ItemLayoutFactory(this, position, context, 1)

  override fun onSelectionChanged() {
    updateAddButtonState()
  }

  override fun onItemsLoaded(withScrollToItems: Boolean) {
    // Reapplying type 0 after a load runs selectAll again, so rows that just arrived are selected
    // as well.
    if (selectType == 0) {
      applySelectType(false, false)
    }
    // Type 0 keeps every row selected, so the cursor-based selection is applied after a load only
    // for types 1 and 2.
    if (selectType != 0) {
      updateSelectionFromCursor()
    }
  }


  override fun onMsgReceived(flags: Int, arg: Any?) {
    if (arg is AddResult) {
      // Bit value 2 in flags marks that duplicates stopped the add; select type 2 gets no toast
      // here.
      val dupes = flags and 2 != 0

      val selectType = selectType

      if (selectType == 0 || selectType == 1) {
        showAddResultToast(dupes)
      }
    }
    super.onMsgReceived(flags, arg)
  }

  override fun getBooleanState(id: Int) = false

  override fun getFloatState(id: Int) = 0.0f

  override fun getIntState(id: Int): Int {
    // Reports the stored values so the option controls show the current choice; every other id
    // reads as 0.
    if (id == R.id.state_playlist_select_sort) return FeatureFlags.selectSort.value
    if (id == R.id.state_playlist_insert_pos) return FeatureFlags.insertPos.value
    if (id == R.id.state_playlist_select_type_single) return FeatureFlags.selectTypeSingle.value
    if (id == R.id.state_playlist_select_type_multiple) return FeatureFlags.selectTypeMultiple.value
    return 0
  }

  override fun getLongState(id: Int) = 0L

  override fun getStringState(id: Int): String? {
    return null
  }

  override fun getObjectState(id: Int): Any? {
    return null
  }

  override fun getStateMsgBus() = msgBus

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    msgBus.subscribe(this)

    val activity = AUtils.getActivity(context)

    val top = activity.findViewById<FastLayout>(R.id.top_buttons)
    val addToPlButton = top.findViewById<FastButton>(R.id.add_to_pl_button)
    addToPlButton.setOnClickListener(this)

    val intent = activity.getIntent()

    val bundle = intent.extras!!
    // The object may arrive directly under "obj" or wrapped in a nested Bundle under the same key.
    var uriAndIds = bundle.get("obj")
    if (uriAndIds is Bundle) uriAndIds = uriAndIds.getParcelable<Parcelable>("obj")


    // With the __debug flag set, a UriAndIds on the files root with two fixed ids replaces
    // whatever the intent carried.
    if (bundle.getBoolean("__debug")) {
      val restLibrary = activity.applicationContext.getSystemService("RestLibrary") as RestLibrary? ?: throw AssertionError()
      val uri = restLibrary.getFiles().getRootUri()
      uriAndIds = UriAndIds(uri, longArrayOf(1020L, 1021L), null, Bundle())
    }
    // Without a valid object the new-playlist button is hidden and a failure toast is shown;
    // uriAndIds stays null, so later handlers return early.
    if (uriAndIds == null || uriAndIds !is UriAndIds) {
      addToPlButton.visibility = View.GONE
      DialogBehavior.requireBehavior(activity).showToastResource(R.string.failed)
      return
    }

    this.uriAndIds = uriAndIds
    title = uriAndIds.extras.getString("title")

    // This decides which flag, multiple or single, stores selectType for the rest of this view's
    // life. Only exactly one id is a single item.
    multiple = uriAndIds.ids.size != 1

    val selectionPane: FastLayout = activity.findViewById(R.id.buttons_layout)

    // Hides the pane and the targets of the scenes already tagged on it before this view registers
    // its own two scenes.
    selectionPane.visibility = View.GONE
    var pm = selectionPane.getTag(R.id._tag_scene_zero) as BusMessageTarget
    pm.setVisibilityValue(View.GONE)
    pm = selectionPane.getTag(R.id.scene_dialog_in) as BusMessageTarget
    pm.setVisibilityValue(View.GONE)

    val tm = ViewAnimatorHolders.findAnimatorHolder(selectionPane)
    // The pane must already host an animator holder; it is cast to RippleStateHandler for every
    // scene switch.
    if (tm == null) throw AssertionError(selectionPane)
    sceneHost = tm

    val selectType = selectType
    var useAltAnim = true
    when (selectType) {
      // Type 0 gives useAltAnim false and types 1 and 2 give true; any other stored value throws.
      0 -> useAltAnim = false
      1, 2 -> {}
      else -> throw AssertionError(selectType)
    }
    this.useAltScene = useAltAnim

    // scene_dialog_in gives the pane VISIBLE when useAltAnim is true and scene_dialog_in_alt does
    // so when it is false, so exactly one of the two scenes shows it.
    var pmx = BusMessageTarget(selectionPane, useAltAnim)
    pmx.setVisibilityValue(if (useAltAnim) View.VISIBLE else View.GONE)
    val sceneHandler = tm as RippleStateHandler
    sceneHandler.addScene(pmx, R.id.scene_dialog_in, 0, null, null, 0, 0)

    pmx = BusMessageTarget(selectionPane, !useAltAnim)
    pmx.setVisibilityValue(if (!useAltAnim) View.VISIBLE else View.GONE)
    sceneHandler.addScene(pmx, R.id.scene_dialog_in_alt, 0, null, null, 0, 0)

    // button1 is the Add/Done button and button2 is Close; button3 is hidden because this dialog
    // does not use it.
    var button = selectionPane.findViewById<FastButton>(R.id.button1)
    this.addButton = button
    button.setTextResource(R.string.add)
    button.setOnClickListener(this)

    button = selectionPane.findViewById(R.id.button2)
    this.closeButton = button
    button.setTextResource(R.string.close)
    button.setOnClickListener(this)

    button = selectionPane.findViewById(R.id.button3)
    button.visibility = View.GONE

    // Only the select-type control that matches the track count is shown, because selectType reads
    // only that control's flag.
    var visibility = if (multiple) View.VISIBLE else View.GONE
    val selectTypeMultipleLayout = activity.findViewById<FastLayout>(R.id.state_playlist_select_type_multiple)
    selectTypeMultipleLayout.visibility = visibility

    visibility = if (multiple) View.GONE else View.VISIBLE
    val selectTypeSingleLayout = activity.findViewById<FastLayout>(R.id.state_playlist_select_type_single)
    selectTypeSingleLayout.visibility = visibility

    rebuildLayout()

    // apply is false, so no scene animation runs during attach; only the selection and the button
    // state are set.
    applySelectType(false, false)
  }


  /**
   * Brings the selection, the buttons and the scene in line with the stored select type, then
   * posts the value on msgBus. animate controls the list animation and picks a scene progress of
   * 0.45 or 0; apply allows the scene switch, which happens only while the handler's state is 0.
   */
  fun applySelectType(animate: Boolean, apply: Boolean) {
    val selectType = selectType

    val sceneHost = sceneHost

    if (selectType != 0) {
      // Any type other than 0 and 1 is treated as 2 only for a single track. With several tracks
      // it falls through to add mode, which stores 1, so type 2 never stays set for multiple
      // tracks.
      if (selectType != 1 && !multiple) {
        FeatureFlags.selectTypeSingle.value = 2

        // In type 2 a row tap adds directly, so the Add button becomes Done and Close is hidden.
        addButton?.setTextResource(R.string.done)
        closeButton?.visibility = View.GONE


        powerList?.selection?.setSelectionState(false, animate)

        updateAddButtonState()

        // Targets the scene that was registered with the pane VISIBLE. For example, a dialog
        // opened in type 0 has useAltScene false, and scene_dialog_in_alt is then the visible
        // scene chosen here.
        if (apply && sceneHost != null) { val handler = sceneHost as RippleStateHandler; if (handler.state == 0) handler.animateTo(if (!useAltScene) R.id.scene_dialog_in_alt else R.id.scene_dialog_in, if (animate) .45f else 0f, false, null) }


        // Type 2 selection mirrors column 3 of the cursor, so it is rebuilt from the cursor right
        // away.
        updateSelectionFromCursor()

        powerList?.itemStore?.applyState(true, true)
        msgBus.post(R.id.state_playlist_select_type_single, FeatureFlags.selectTypeSingle.value, 0, null)
      } else {
        switchToAddMode(animate, apply)
      }
    } else {
      // Type 0 is stored under whichever key this dialog uses; every row is then selected and Add
      // stays enabled.
      if (multiple) {
        FeatureFlags.selectTypeMultiple.value = 0
      } else {
        FeatureFlags.selectTypeSingle.value = 0
      }

      powerList?.selection?.selectAll(animate)
      updateAddButtonState()

      // Type 0 targets the other scene, the one registered with the pane GONE.
      if (apply && sceneHost != null) {
        val handler = sceneHost as RippleStateHandler
        if (handler.state == 0) handler.animateTo(if (useAltScene) R.id.scene_dialog_in_alt else R.id.scene_dialog_in, if (animate) .45f else 0f, false, null)
      }

      msgBus.post(if (multiple) R.id.state_playlist_select_type_multiple else R.id.state_playlist_select_type_single, if (multiple) FeatureFlags.selectTypeMultiple.value else FeatureFlags.selectTypeSingle.value, 0, null)
    }
  }

  /**
   * Read from FeatureFlags on every access, so it changes as soon as a command stores a new value.
   */
  val selectType: Int get() {
    return if (multiple) FeatureFlags.selectTypeMultiple.value else FeatureFlags.selectTypeSingle.value
  }

  /**
   * True only when the library reports a PlaylistStatus for the tracks that says they are in the
   * playlist; false when no object is set or the status is of another kind.
   */
  fun isAlreadyInPlaylist(): Boolean {
    val uriAndIds = uriAndIds
    if (uriAndIds != null) {
      val status = uriAndIds.getStatus(restLibrary)

      val plStatus = status as? PlaylistStatus
      if (plStatus?.isInPlaylist(uriAndIds) ?: false) return true
    }
    return false
  }

  /**
   * Sets the dialog toast's button to read open with no icon and remembers the URI of playlist id.
   * It shows nothing by itself; a later tap on the button navigates there through onClick.
   */
  fun showOpenPlaylistToast(context: Context, id: Long) {
    val dialogBehavior = DialogBehavior.requireBehavior(context)
    val openText = context.getString(R.string.open)
    val toastButton = dialogBehavior.contentView.findViewById<FastButton>(R.id.dialog_toast_button)
    toastButton.setDrawableResource(0)
    toastButton.setTextInternal(openText)
    toastButton.visibility = View.VISIBLE
    toastButton.setOnClickListener(this)

    val contextApp = if (context is Application) context else context.applicationContext
    val restLibrary = contextApp.getSystemService("RestLibrary") as RestLibrary? ?: throw AssertionError()
    playlistsUri = restLibrary.getPlaylists().query(id, -1L, -1).build()
  }

  /**
   * Marks list items as selected using the playlist cursor and the pending ids.
   */
  fun updateSelectionFromCursor() {
    val powerList = powerList
    val selection = powerList?.selection
    val selectionFlags = selection?.selectedFlags
    // Runs only once the adapter has a cursor and the selection has its flag array; otherwise the
    // pending values are kept for a later call.
    val plCursor = (adapter as? CursorAdapter)?.cursor
    val isMass = selectType == 2
    if (selectionFlags != null && plCursor != null) {
      val selectionIds = pendingIds
      val pendingId = pendingId

      // Collects the carried-over ids in a LongIndex for a lookup per row; null means nothing was
      // carried over.
      val selectionList: LongIndex? = if (selectionIds != null) {
        val selectionIndex = LongIndex(selectionIds.size)
        for (selId in selectionIds) selectionIndex.add(1, selId)
        selectionIndex
      } else {
        null
      }

      var pos = -1
      plCursor.moveToPosition(-1)
      var newPos = -1

      while (plCursor.moveToNext()) {
        pos++

        // Temp id passed when a new playlist is just added
        val id = plCursor.getLong(0)
        // Remembers where the new playlist landed so the list can scroll to it afterwards.
        if (pendingId == id) newPos = pos // new playlist

        // A row is checked when it is the new playlist in type 1 or one of the carried-over ids,
        // and id 0 is tested with hasZero instead of find. Otherwise type 2 takes column 3, where
        // nonzero means checked, and type 1 keeps the row's current flag. Example: with pendingIds
        // {5, 8}, pendingId 12 and type 1, the rows 5, 8 and 12 end up checked and the list
        // scrolls to row 12.
        if (pendingId == id && selectType == 1
          || selectionList != null && (if (id == 0L) selectionList.hasZero else selectionList.find(id) >= 0)) {
          selectionFlags[pos] = 1
        } else if (isMass && pos >= 0 && pos < selectionFlags.size) {
          val isAdded = if (plCursor.isNull(3)) 0 else plCursor.getInt(3)
          if (isAdded != 0) {
            selectionFlags[pos] = 1
          } else {
            selectionFlags[pos] = 0
          }
        }
      }

      val selection1 = powerList?.selection
      // The count is rebuilt from the flags because they were written directly above, outside the
      // selection's own counting.
      if (selection1 != null) {
        val selectedFlags = selection1.selectedFlags
        if (selectedFlags != null) {
          var count = 0
          for (selectedFlag in selectedFlags) {
            if (selectedFlag != 0) count++
          }
          selection1.selectedCount = count
          selection1.list.onSelectionChanged(selection1.anchor, count, selection1.anchor == count)
        }
      }

      // Pending values are used once; a later load does not reapply them.
      pendingIds = null
      this.pendingId = 0

      if (newPos != -1) {
        powerList?.scrollToItem(newPos)
      }
    }
  }

  /**
   * Stores type 1 and sets up manual picking: nothing is checked, Add is enabled only once a row
   * is checked, Close is shown, and the pane scene switches when apply allows it.
   */
  fun switchToAddMode(animate: Boolean, apply: Boolean) {
    if (multiple) {
      FeatureFlags.selectTypeMultiple.value = 1
    } else {
      FeatureFlags.selectTypeSingle.value = 1
    }

    powerList?.selection?.setSelectionState(false, animate)

    updateAddButtonState()

    addButton?.setTextResource(R.string.add)
    closeButton?.visibility = View.VISIBLE

    val sceneHost = sceneHost
    if (apply && sceneHost != null) { val handler = sceneHost as RippleStateHandler; if (handler.state == 0) handler.animateTo(if (useAltScene) R.id.scene_dialog_in else R.id.scene_dialog_in_alt, if (animate) .45f else 0f, false, null) }

    // Clears the select-all state that type 0 leaves behind.
    powerList?.selection?.setSelectAllState(false, animate)

    powerList?.itemStore?.applyState(true, true)


    msgBus.post(if (multiple) R.id.state_playlist_select_type_multiple else R.id.state_playlist_select_type_single, if (multiple) FeatureFlags.selectTypeMultiple.value else FeatureFlags.selectTypeSingle.value, 0, null)
  }

  /**
   * Shows the result of an add with duration 2000. With dupes, the toast icon becomes the fail
   * drawable and the text links to the playlist no-duplicates setting.
   */
  fun showAddResultToast(dupes: Boolean) {
    if (dupes) { // switch img from "done?" to "fail"
      val rootView = rootView
      val img = rootView.findViewById<FastTextView>(R.id.dialog_toast_img)
      // The image view may be absent from this root, and then only the text changes.
      if (img != null) {
        val resId = AUtils.resolveAttrResourceId(context, R.attr.fail_48dp)
        img.setDrawableResource(resId)
      }
    }
    val dialogBehavior = DialogBehavior.requireBehavior(context)
    val duration = 2000
    dialogBehavior.showToast(0, if (!dupes) context.getString(R.string.added) else ActivityUtils.formatHtml(context, StringUtils.concat("<a href='settings/library_playlists#pl_no_dups'>", context.getString(R.string.duplicate_tracks_nothing_added), "</a>"), 0, null, null), null, true, duration)
  }

  @Suppress("SimplifyBooleanWithConstants")
  fun updateAddButtonState() {
    // In type 1, Add needs at least one checked row; in types 0 and 2 it stays enabled because it
    // works as a plain Add or as Done.
    if (selectType == 1) {
      val powerList = powerList
      val probablySelectedCount = if (powerList != null && powerList.selection != null) powerList.selection!!.selectedCount else 0
      addButton?.let { b -> b.isEnabled = probablySelectedCount > 0 }
    } else {
      addButton?.let { b -> b.isEnabled = true }
    }
  }

  /**
   * Handles playlist-created notices and the option commands; any other message goes to the base
   * class.
   */
  override fun onBusMsg(bus: MsgBus?, msg: Int, arg1: Int, arg2: Int, obj: Any?) {
    if (msg == R.id.msg_app_data_added) {
      if (obj is BusMessage) if (obj.payload is AddedData) {
        val uriAndIds = uriAndIds
        if (uriAndIds != null) {
          // Id of the playlist just created. In type 0 the tracks go straight into it; otherwise
          // the checked ids are saved and the list is reloaded, so updateSelectionFromCursor can
          // restore them and check the new row.
          val id = MessageUtils.toLong(1, obj.data)
          if (selectType == 0) {
            showOpenPlaylistToast(context, id)

            DialogBehavior.requireBehavior(context).setTitleRes(R.string.working)

            // The target playlist travels in the object's extras under "_id", with the insert
            // position as arg1.
            uriAndIds.extras.putLong("_id", id)
            MsgBusHelper.fromContextOrThrow(context, R.id.bus_data_cmd).send(this, R.id.cmd_data_mass_add_to_pl, FeatureFlags.insertPos.value, 0, uriAndIds)
          } else {
            val powerList = powerList
            pendingIds = powerList?.selection?.selectedIds
            pendingId = id
            refreshList()
          }
        }
      }
    } else if (msg == R.id.cmd_set_playlist_select_sort) {
      // The value is stored and used as the sort order before the reload.
      FeatureFlags.selectSort.value = arg1
      sortOrder = arg1
      refreshList()
    } else if (msg == R.id.cmd_set_playlist_insert_pos) {
      FeatureFlags.insertPos.value = arg1
    } else if (msg == R.id.cmd_set_playlist_select_type_single) {
      // Only a changed value reapplies the type, with animation and scene switch, and reloads the
      // list; the same value is ignored.
      if (FeatureFlags.selectTypeSingle.value != arg1) {
        FeatureFlags.selectTypeSingle.value = arg1
        applySelectType(true, true)
        refreshList()
      }
    } else if (msg == R.id.cmd_set_playlist_select_type_multiple) {
      if (FeatureFlags.selectTypeMultiple.value != arg1) {
        FeatureFlags.selectTypeMultiple.value = arg1
        applySelectType(true, true)
        refreshList()
      }
    } else {
      super.onBusMsg(bus, msg, arg1, arg2, obj)
    }
  }

  /**
   * Add pl button or dialog buttons
   */
  override fun onClick(v: View) {
    val id = v.id

    if (id == R.id.button2) { // close
      val dialogActivity = AUtils.requireContextOfClass(context, BaseDialogActivity::class.java)
      dialogActivity.collapseDialog()
    } else if (id == R.id.add_to_pl_button) {
      MsgBusHelper.fromContextOrThrow(context, R.id.bus_data_cmd).send(this, R.id.cmd_data_add_playlist, 0, 0, title)
    } else if (id == R.id.button1) { // Add
      val dialogActivity = AUtils.requireContextOfClass(context, BaseDialogActivity::class.java)
      // Type 1 adds to all checked playlists in one command, but only when the list is in
      // selection mode 1 and ids and positions have the same length.
      if (selectType == 1) { // Add tracks
        val context = context
        val powerList = powerList
        val plCursor = (adapter as CursorAdapter?)

        val uriAndIds = uriAndIds

        if (uriAndIds == null || powerList == null) return

        val selection = powerList.selection
        if (powerList.selectionMode != 1 || plCursor == null) return

        val ids = selection.selectedIds
        val positions = selection.selectedPositions

        if (ids == null || ids.isEmpty() || positions == null || positions.size != ids.size) return

        // Check that each selected playlist is writable
        for (pos in positions) {
          // Column 2 holds the playlist's path, and rows without one skip the check. The first
          // unwritable row shows a toast naming the file and stops before anything is sent.
          val path = plCursor.cursor?.let { c ->
            if (c.moveToPosition(pos)) c.getString(2) else null
          }

          if (path != null && path.isNotEmpty()) {
            if (!StorageHelper.isWritable(context, path)) {
              MsgBusHelper.fromContextOrThrow(context, R.id.bus_gui).post(R.id.cmd_gui_show_toast, 0, 0, arrayOf<CharSequence>(context.getString(R.string.playlist_not_writeable), PathUtils.getFileName(path)))
              return
            }
          }
        }

        // The open-playlist button is offered only when exactly one playlist is the target.
        if (ids.size == 1) showOpenPlaylistToast(context, ids[0])


        // Targets go in the extras under "_ids"; arg2 is 1 when PlaylistSettings.appendMode is on,
        // else 0.
        uriAndIds.extras.putLongArray("_ids", ids)

        DialogBehavior.requireBehavior(context).setTitleRes(R.string.working)
        MsgBusHelper.fromContextOrThrow(context, R.id.bus_data_cmd).send(this, R.id.cmd_data_mass_add_to_pl, FeatureFlags.insertPos.value, if (PlaylistSettings.appendMode.value) 1 else 0, uriAndIds)
      } else if (selectType == 2) {
        val powerList = powerList
        val plCursor = adapter as CursorAdapter?

        if (powerList != null && powerList.selectionMode == 1 && plCursor != null) {
          val selection = powerList.selection
          val ids = selection.selectedIds
          val positions = selection.selectedPositions

          if (ids != null && ids.isNotEmpty() && positions != null && positions.size == ids.size && positions.size == 1) {
            showOpenPlaylistToast(context, ids[0])
            showAddResultToast(false)
            return
          }
        }

        dialogActivity.collapseDialog()
      } else {
        dialogActivity.collapseDialog()
      }
    } else if (id == R.id.dialog_toast_button) { // Open playlist tracks
      val uri = playlistsUri
      if (uri != null) {
        // The button navigates only after showOpenPlaylistToast has set a URI.
        navigationBus.send(this, R.id.cmd_nav_to_lib, 0, 0, uri)
      }
    }
  }

  override fun onDetachedFromWindow() {
    BusRegistry.get(context).unregister(this)

    closeButton?.setOnClickListener(null)

    closeButton = null

    msgBus.unsubscribe(this)

    FeatureFlags.update(false)

    if (uriAndIds != null) {
      val uriAndIds = uriAndIds
      // Cleared under the shared lock and compared by identity, so an object that another dialog
      // put in place is left alone.
      synchronized(ActiveIdsHolder.lock) {
        if (uriAndIds === ActiveIdsHolder.current) ActiveIdsHolder.current = null
      }
    }

    super.onDetachedFromWindow()
  }

  /**
   * In types 0 and 2 a tap adds directly, once the row's id is nonzero and its path passes
   * checkWritePermission; type 1 does nothing here beyond the base call.
   */
  override fun onItemClick(h: ItemHolder) {
    val powerList = powerList ?: return
    val plCursor = adapter as CursorAdapter? ?: return
    val uriAndIds = uriAndIds ?: return
    val extras = uriAndIds.extras


    val selectType = selectType
    when (selectType) {
      2 -> {
        val pos = h.position

        val plId = plCursor.getItemId(pos)
        if (plId != 0L && checkWritePermission(plCursor, pos)) {
          extras.putLong("_id", plId)

          // arg2 2 marks a type 2 tap, in place of the 0/1 append flag used elsewhere; neither a
          // working title nor the open toast is set for it.
          MsgBusHelper.fromContextOrThrow(context, R.id.bus_data_cmd).send(this, R.id.cmd_data_mass_add_to_pl, FeatureFlags.insertPos.value, 2, uriAndIds)
        }
      }
      0 -> {
        val pos = h.position

        val plId = plCursor.getItemId(pos)
        if (plId != 0L && checkWritePermission(plCursor, pos)) {
          showOpenPlaylistToast(context, plId)

          extras.putLong("_id", plId)

          DialogBehavior.requireBehavior(context).setTitleRes(R.string.working)

          MsgBusHelper.fromContextOrThrow(context, R.id.bus_data_cmd).send(this, R.id.cmd_data_mass_add_to_pl, FeatureFlags.insertPos.value, if (PlaylistSettings.appendMode.value) 1 else 0, uriAndIds)
        }
      }
    }

    // The base handler runs only when the list's selection mode is not 0.
    if (powerList.selectionMode != 0) super.onItemClick(h)
  }

  /**
   * Returns true for rows with no path or a writable one. Otherwise it posts a storage-permission
   * dialog request for that path and returns false, so the caller skips the add.
   */
  fun checkWritePermission(cursor: CursorAdapter, pos: Int): Boolean {
    val adapterCursor = cursor.cursor
    val dirPath: String? = adapterCursor?.let { cursor ->
      if (cursor.moveToPosition(pos)) cursor.getString(2) else null
    }


    val context = context
    if (dirPath != null && dirPath.isNotEmpty()) {
      if (!StorageHelper.isWritable(context, dirPath)) {
        MsgBusHelper.fromContextOrThrow(context, R.id.bus_app_cmd).post(R.id.cmd_app_storage_perm_dialog, 0, 0, StorageAccessRequest(dirPath, dirPath))

        return false
      }
    }
    return true
  }

  companion object {
    const val MODE_NONE = 0
  }
}
