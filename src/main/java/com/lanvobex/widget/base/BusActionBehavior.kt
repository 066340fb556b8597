/*
 * Turns clicks and long clicks on a view into commands posted on a message bus. Clicks use
 * actionId and clickMsgId, and long clicks use longActionId and msgId. doAction checks these ids
 * and may show a confirmation dialog first. dispatchCommand then resolves the arguments from
 * defaults, long-click alternates, checked state and explicit overrides, and posts the command at
 * once, after a delay, or both. The init block fills the public fields from the attributes and can
 * install the click listeners on the view.
 */
package com.lanvobex.widget.base

import support.ActionTarget
import common.ActivityUtils
import support.AnchorHost
import support.AppState
import support.AttrReader
import support.BehaviorCallbacks
import support.DialogCancelListener
import support.DialogClickListener2
import support.DialogDismissListener
import common.ErrorLog
import support.PressHandler
import common.StyleableAttrs

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.Checkable

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.AUtils
import com.lanvobex.utils.TUtils
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.PseudoAlertDialogAPI
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper
import com.lanvobex.widget.player.EqPresetPopupListLayout

class BusActionBehavior(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int,
    @JvmField val view: View,
    setListener: Boolean, // set listeners for view
    readAttrs: Boolean
) : BehaviorCallbacks, View.OnClickListener, View.OnLongClickListener, ActionTarget {
    /**
     * Bus id for clicks, where -1 means unset; a value of 0 makes doAction look for an enclosing
     * anchor host.
     */
    @JvmField var actionId = -1

    /**
     * Long-click bus id, set from the attributes (defaulting to actionId) only when msgId is
     * present, and -1 otherwise.
     */
    @JvmField var longActionId = -1
    /**
     * A value of -1 disables the alternate command; while it is -1, a long-click confirm flag can
     * take effect.
     */
    @JvmField var altCmdId = 0
    /**
     * For long clicks, -1 in an alternate value falls back to the matching default value.
     */
    @JvmField var altValue1 = -1
    @JvmField var altValue2 = -1

    @JvmField var clickMsgId = 0
    @JvmField var msgId = 0
    /**
     * On a Checkable view, a resolved value of -1 is replaced by 1 or 0 from its checked state.
     */
    @JvmField var defaultValue1 = 0
    @JvmField var defaultValue2 = 0
    @JvmField var defaultString: String? = null
    @JvmField var altString: String? = null

    @JvmField var dialogTitle: String? = null
    @JvmField var dialogMessage: String? = null
    @JvmField var dialogButton: String? = null
    @JvmField var longDialogTitle: String? = null
    @JvmField var longDialogMessage: String? = null
    @JvmField var longDialogButton: String? = null

    /**
     * Zero or less posts at once; a positive value posts after that many milliseconds.
     */
    @JvmField var delayMs = 0

    // used as the delayed command when no override is given
    @JvmField var delayedCmdId = 0

    /**
     * Set from attribute 9; BusActionButton reads it to decide whether it builds a state
     * behaviour.
     */
    @JvmField val hasStateBinding: Boolean

    /**
     * Created only when the long-press duration attribute is positive; when present, onLongClick
     * hands off to it instead of running doAction.
     */
    @JvmField var pressHandler: PressHandler? = null

    /**
     * While non-null, doAction shows no new dialog and dispatches directly.
     */
    @JvmField var dialog: PseudoAlertDialogAPI? = null

    @JvmField var contentDescription: String? = null

    /**
     * Filled lazily by doAction on first use.
     */
    @JvmField var stateBus: StateBus? = null

    /**
     * Passed on as dispatchCommand's disable flag, so true disables the view when the command is
     * dispatched.
     */
    @JvmField var clickConfirm = false // default = false
    @JvmField var longConfirm = false // default = false

    /**
     * Always installs the listeners, and reads attributes only when attrs is non-null.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int, view: View) :
        this(context, attrs, defStyleAttr, defStyleRes, view, true, attrs != null)

    override fun getActionId(): Int {
        return actionId
    }

    override fun setActionId(actionId: Int) {
        this.actionId = actionId
    }

    override fun onClick(v: View) {
        doAction(false, false, 0, false, 0, false, null, 0, 0, 0)
    }

    override fun onLongClick(v: View): Boolean {
        val pressHandler = this.pressHandler
        if (pressHandler != null) {
            pressHandler.onLongClick(v)
            return true
        }
        return doAction(true, false, 0, false, 0, false, null, 0, 0, 0)
    }

    /**
     * Returns false while the navigation animation runs or when the ids cannot be used, logging
     * the latter case, and returns true once a dialog was attempted or a command dispatched.
     */
    @OptIn(ExperimentalStdlibApi::class)
    fun doAction(
        long: Boolean, arg1set: Boolean, arg1: Int, arg2set: Boolean, arg2: Int, asSet: Boolean, strValue: Any?,
        fallbackCmdId: Int /* 0 = use the message id */,
        delayOverride: Int /* <= 0 = use delayMs */,
        delayedCmdIdOverride: Int /* 0 = use delayedCmdId */
    ): Boolean {
        val longClick = long

        val ctx = view.context

        // A null lookup is stored as null, so the next call tries again.
        val stateBus = this.stateBus ?: StateBusHelper.fromContextMainTh(ctx, R.id.bus_gui).also {
            this.stateBus = it
        }
        if (stateBus?.getBooleanState(R.id.state_gui_nav_animating) == true) {
            return false // ignore clicks during navigation animation
        }

        var busId = if (longClick) longActionId else actionId
        // With a bus id of 0, the id of the enclosing host's anchor view becomes the target; the
        // cast requires that host to be an EqPresetPopupListLayout, and a missing anchor view
        // gives -1.
        if (busId == 0) { // Maybe we are in the popup
            val anchorHost = AUtils.findAncestorViewOfClass(view, AnchorHost::class.java) as AnchorHost?
            if (anchorHost != null) {
                busId = (anchorHost as EqPresetPopupListLayout).anchorView?.id ?: -1 // target bus from the anchor view
            }
        }

        val id = if (longClick) msgId else clickMsgId

        // Needs a positive message id and a bus id other than 0 and -1; for example, a click with
        // clickMsgId -1 falls through to the error log.
        if (id > 0 && busId != -1 && busId != 0) {
            // For long clicks, longConfirm takes effect only when altCmdId is -1.
            val confirm = if (longClick) longConfirm && altCmdId == -1 else clickConfirm

            // Each click kind has its own dialog title, and a long click takes its texts from the
            // long* fields. While dialog is non-null, later actions skip this block and dispatch
            // directly.
            if ((if (longClick) longDialogTitle else dialogTitle) != null && dialog == null) {
                val activity = AUtils.getActivity(ctx)
                if (activity is PseudoAlertDialogAPI.AlertDialogBuilderAPIHost) {
                    var message: CharSequence? =
                        if (longClick) longDialogMessage else dialogMessage

                    // Text that needs formatting is rendered as HTML before it is shown.
                    if (TUtils.needsFormatting(message)) {
                        message = ActivityUtils.formatHtml(ctx, message.toString(), 0, null, null)
                    }

                    val title = if (longClick) longDialogTitle else dialogTitle

                    var positive: String? = if (longClick) longDialogButton else dialogButton
                    // A missing or empty button text falls back to the system OK string.
                    if (positive.isNullOrEmpty()) positive = ctx.getString(android.R.string.ok)

                    // The positive listener carries every dispatch argument so the same command
                    // can run after confirmation; the builder must not be null, or the !! throws.
                    dialog = activity.getAlertDialogBuilder()!!
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(
                            positive,
                            DialogClickListener2(
                                this,
                                busId,
                                id,
                                arg1set,
                                arg1,
                                arg2set,
                                arg2,
                                asSet,
                                strValue,
                                confirm,
                                fallbackCmdId,
                                delayOverride,
                                delayedCmdIdOverride,
                                longClick
                            )
                        )
                        .setNegativeButton(
                            android.R.string.cancel,
                            DialogCancelListener(1)
                        )
                        .setOnDismissListener(DialogDismissListener(3, this))
                        .show()
                } // else ignore, no way to handle

                // Returns true even when the activity cannot host the dialog and nothing was
                // dispatched.
                return true
            }

            dispatchCommand(
                busId,
                id,
                arg1set,
                arg1,
                arg2set,
                arg2,
                asSet,
                strValue,
                confirm,
                fallbackCmdId,
                delayOverride,
                delayedCmdIdOverride,
                longClick
            )

            return true
        }

        // 0 and -1 are not resource ids, so they are logged as hex; failed name lookups are caught
        // and logged as hex as well.
        val busIdAsStr: String = try {
            if (busId == 0 || busId == -1) "0x" + busId.toHexString() else view.resources.getResourceEntryName(
                busId
            )
        } catch (e: Throwable) {
            "<failed> 0x" + busId.toHexString()
        }

        val msgIdAsStr: String = try {
            if (id == 0 || id == -1) "0x" + id.toHexString() else view.resources.getResourceEntryName(id)
        } catch (e: Throwable) {
            "<failed> 0x" + id.toHexString()
        }

        Log.e(
            "BusActionBehavior",
            "doAction FAIL longClick=$longClick busId=$busIdAsStr msgId=$msgIdAsStr view=$view"
        )

        return false
    }

    /**
     * Resolves arguments in this order: defaults, then long-click alternates that are not -1, then
     * checked state for -1 on a Checkable, then explicit overrides. For example, a long click with
     * altValue1 -1 and defaultValue1 -1 on a checked view sends p1 = 1, unless arg1set supplies
     * arg1.
     */
    fun dispatchCommand(
        busId: Int, targetId: Int, arg1set: Boolean, arg1: Int, arg2set: Boolean, arg2: Int,
        asSet: Boolean, strValue: Any?, disable: Boolean,
        fallbackCmdId: Int /* 0 = use targetId */, delayOverride: Int /* <= 0 = use delayMs */, delayedCmdIdOverride: Int /* 0 = use delayedCmdId */,
        longClick: Boolean
    ) {
        val ctx = view.context

        val contentDescription = this.contentDescription
        // The announcement comes before the bus lookup, so it is made even when the bus is
        // missing.
        if (!contentDescription.isNullOrEmpty()) {
            AppState.announce(view, contentDescription)
        }

        val bus = MsgBusHelper.fromContext(ctx, busId)
        if (bus != null) {
            var p1 = if (longClick && altValue1 != -1) altValue1 else defaultValue1
            var p2 = if (longClick && altValue2 != -1) altValue2 else defaultValue2
            var pStr: Any? = if (longClick && altString != null) altString else defaultString

            if (view is Checkable) {
                if (p1 == -1) p1 = if ((view as Checkable).isChecked) 1 else 0
                if (p2 == -1) p2 = if ((view as Checkable).isChecked) 1 else 0
            }
            if (arg1set) p1 = arg1
            if (arg2set) p2 = arg2
            if (asSet) pStr = strValue

            if (disable) view.isEnabled = false

            var cmdId = if (fallbackCmdId != 0) fallbackCmdId else targetId
            val delayedCmd = if (delayedCmdIdOverride != 0) delayedCmdIdOverride else delayedCmdId
            // With no delay, cmdId is posted once now. With a delay of 300 and a delayed command
            // 42, cmdId is posted now and 42 after 300 ms. With a delay of 300 and no delayed
            // command (0 or -1), only cmdId is posted, after 300 ms.
            val delay = if (delayOverride > 0) delayOverride else delayMs

            // dispatch now if there is no delay, or if a separate delayed command follows
            if (cmdId != -1 && cmdId != 0 &&
               (delay <= 0 || delayedCmd != -1 && delayedCmd != 0)) {
                bus.post(this, cmdId, p1, p2, pStr)
            }

            if (delay > 0) {
                if (delayedCmd != -1 && delayedCmd != 0) cmdId = delayedCmd

                // Reached when a delay is set but neither the delayed command nor the main command
                // is usable.
                if (cmdId == -1 || cmdId == 0) {
                    Log.e("BusActionBehavior", "FAIL cmd me=$this")
                    return
                }

                // Fixes the id in a val, so the delayed lambda posts this value.
                val postCmdId = cmdId
                view.postDelayed({
                    bus.post(this, postCmdId, p1, p2, pStr)
                }, delay.toLong())
            }
        } else {
            ErrorLog.logError("doAction no such bus=", AttrReader.resourceName(ctx, busId), "BusActionBehavior")
        }
    }

    init {
        // When attributes are not read, the fields keep their declared defaults (actionId -1,
        // clickMsgId 0, msgId 0) and hasStateBinding is false.
        if (readAttrs) {
            val a = context.obtainStyledAttributes(attrs, StyleableAttrs.BusActionBehavior, defStyleAttr, defStyleRes)

            actionId = AttrReader.readId(a, 0, -1)
            clickMsgId = AttrReader.readId(a, 1, -1)
            defaultValue1 = readAttrInt(a, 3, attrs, 0)
            defaultValue2 = readAttrInt(a, 4, attrs, 0)
            defaultString = a.getString(5)

            msgId = AttrReader.readId(a, 2, -1)
            // Long-click settings are read only when a long-click message id exists; otherwise
            // longActionId and altCmdId are set to -1.
            if (msgId != -1) {
                longActionId = AttrReader.readId(a, 15, actionId)
                altCmdId = AttrReader.readId(a, 11, -1)
                altValue1 = readAttrInt(a, 20, attrs, -1)
                altValue2 = readAttrInt(a, 21, attrs, -1)
                altString = a.getString(22)
            } else {
                altCmdId = -1
                longActionId = -1
            }

            dialogTitle = a.getString(6)
            // The title is what triggers the dialog, so its message and button are read only when
            // a title exists.
            if (dialogTitle != null) {
                dialogMessage = a.getString(7)
                dialogButton = a.getString(16)
            }

            longDialogTitle = a.getString(13)
            if (longDialogTitle != null) {
                longDialogMessage = a.getString(14)
                longDialogButton = a.getString(19)
            }

            delayMs = a.getInteger(8, 0)

            hasStateBinding = a.getResourceId(9, -1) != -1

            val longPressMs = a.getInteger(10, 0)
            if (longPressMs > 0) pressHandler = PressHandler(view, longPressMs, this)

            contentDescription = a.getString(12)

            clickConfirm = a.getBoolean(17, false)
            longConfirm = a.getBoolean(18, false)

            a.recycle()
        } else {
            hasStateBinding = false
        }

        if (setListener) {
            // setOnClickListener makes the view clickable, so a view that was not clickable is set
            // back to unclickable and made unfocusable.
            val clickable = view.isClickable
            view.setOnClickListener(this)
            if (msgId != -1) {
                view.setOnLongClickListener(this)
            }
            if (!clickable) {
                view.isClickable = false
                view.isFocusable = false
            }
        }
    } // init

    /**
     * Returns any attribute as an Int: colours and integers as they are; dimensions, floats and
     * fractions as raw float bits (for example 1.0f gives 0x3F800000); anything else as a resource
     * id; an absent attribute gives p.
     */
    fun readAttrInt(a: TypedArray, id: Int, attrs: AttributeSet?, p: Int): Int {
        val type = a.getType(id)
        if (type == TypedValue.TYPE_NULL) return p
        if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return a.getInteger(id, 0)
        } else if (type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT) {
            return a.getInteger(id, 0)
        } else if (type == TypedValue.TYPE_DIMENSION) {
            return a.getDimension(id, 0f).toRawBits()
        } else if (type == TypedValue.TYPE_FLOAT) {
            return a.getFloat(id, 0f).toRawBits()
        } else if (type == TypedValue.TYPE_FRACTION) {
            return a.getFraction(id, 1, 1, 0f).toRawBits()
        } else {
            val res = a.getResourceId(id, p)
            // A resource id of 0 here means the value could not be used as an int or an id, so the
            // XML position is logged.
            if (res == 0) {
                val xml = attrs?.positionDescription
                Log.e(
                    "BusActionBehavior",
                    "bad arg1 type=" + type + " parent=" + view + " " + xml
                )
            }
            return res
        }
    }

    companion object {
        /**
         * Runs doAction with only arg2 optionally overridden, leaving every fallback and delay
         * override at its default.
         */
        @JvmStatic
        fun performAction(
            button: BusActionBehavior,
            long: Boolean,
            setArg2: Boolean,
            arg2: Int
        ): Boolean {
            return button.doAction(
                long,
                false,
                0,
                setArg2,
                arg2,
                false,
                null,
                0,
                0,
                0
            )
        }
    }
}
