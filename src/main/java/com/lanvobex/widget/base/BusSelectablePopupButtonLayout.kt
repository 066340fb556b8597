/*
 * Shows one item chosen from a popup list and keeps that choice in step with an integer state on a
 * state bus. The constructor reads styled attributes once to set up item values and texts,
 * optional disabled and alpha behaviors, a mode where a click posts to a bus, and an optional menu
 * button. On attach it resolves the state bus for stateBusId, subscribes to its message bus, reads
 * the current integer state and selects the matching item. Detaching removes the subscriptions and
 * recycles the item attributes. Later bus messages with stateMsgId call selectIndex again;
 * createItemView stamps each item with its value so that selectItem can copy it back into
 * selectedIndex.
 */
package com.lanvobex.widget.base

import _u5c5.ActionButtonHost
import _u5c5.ActionItemView
import _u5c5.AlphaBehavior
import _u5c5.BaseButtonLayout
import _u5c5.BehaviorCallbacks
import _u5c5.BusActionHolder
import _u5c5.BusActionItem
import _u5c5.BusMessageTarget
import _u5c5.FastLayoutParams
import _u5c5.HasVisibility
import _u5c5.PopupHost
import _u5c5.PopupItemButton
import _u5c5.RippleStateHandler
import _u5c5.StateBusAware
import common.StyleableAttrs

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.View

import com.lanvobex.audioplayer.R
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusHelper
import com.lanvobex.widget.MsgBusSubscriber
import com.lanvobex.widget.StateBus
import com.lanvobex.widget.StateBusHelper

class BusSelectablePopupButtonLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : BaseButtonLayout(context, attrs, defStyle, defStyleRes), HasVisibility, MsgBusSubscriber, PopupHost,
    StateBusAware, ActionButtonHost {

    /**
     * Styled attributes for the default item style. They are obtained on attach only when
     * hasTextArray is set, and are recycled and cleared on detach, so they are non-null only while
     * attached.
     */
    @JvmField var itemAttrs: TypedArray? = null
    /**
     * Set once the menu layer, its scene targets and the menu button have been added, so
     * preparePopup builds them at most once per instance.
     */
    @JvmField var menuCreated = false

    /**
     * onBusMsg reacts only to stateMsgId. stateIntId is the key of the integer state that is read
     * on attach and, when useStateValue is set, on each matching message.
     */
    @JvmField var stateMsgId = -1
    @JvmField var stateIntId = -1

    /**
     * A value of -1 means no state bus, and updateStateBus then sets both buses to NOOP.
     */
    @JvmField var stateBusId = -1
    /**
     * Both hold NOOP while not connected. msgBus is compared against MsgBus.NOOP before every
     * subscribe or unsubscribe.
     */
    @JvmField var currentStateBus: StateBus = StateBus.NOOP
    @JvmField var msgBus: MsgBus = MsgBus.NOOP

    /**
     * Holds a value rather than a child position: an itemValues entry, or the position itself when
     * there are no itemValues. It is -1 before the first selection.
     */
    @JvmField var selectedIndex = -1
    /**
     * Read only when layoutMode is greater than 0, and passed to each created button's action
     * behavior.
     */
    @JvmField var extraStyleId = -1

    /**
     * When true, onBusMsg ignores the message payload and rereads the integer state from the bus.
     */
    @JvmField var useStateValue = false

    /**
     * Each optional value is paired with a has-flag because its attribute may be absent.
     * createButton forwards both the flags and the values to doAction.
     */
    @JvmField var intValue = 0
    @JvmField var hasIntValue = false
    @JvmField var secondaryInt = 0
    @JvmField var hasSecondaryInt = false
    @JvmField var stringValue: String? = null
    @JvmField var hasStringValue = false

    /**
     * Read only when itemArray is non-null. createItemView copies itemStyleRes into actionId and
     * itemResId into clickMsgId.
     */
    @JvmField var itemResId = 0
    @JvmField var itemStyleRes = 0
    /**
     * The value for each item position. It is kept only when the resource array is at least as
     * long as itemArray, so itemValues[pos] stays in range for every item position.
     */
    @JvmField var itemValues: IntArray? = null
    @JvmField var itemExtraRes = 0
    /**
     * When zero, layoutStyleRes stays 0 and extraStyleId stays -1. createItemView copies it into
     * each item's delayMs.
     */
    @JvmField var layoutMode = 0

    @JvmField var layoutStyleRes = 0

    /**
     * Chooses ActionItemView over PopupItemButton in createItemView, and makes attach obtain
     * itemAttrs.
     */
    @JvmField val hasTextArray: Boolean

    @JvmField var textItems: Array<CharSequence>? = null

    /**
     * disabledBehavior is created only when the resource attribute at index 5 is set.
     * alphaBehavior additionally requires the float at index 0 to differ from 1.
     */
    @JvmField val disabledBehavior: BusDisabledForStateBehavior?
    @JvmField val alphaBehavior: AlphaBehavior?

    @JvmField val busClickEnabled: Boolean

    /**
     * Used only when busClickEnabled is true. A missing attribute gives -1, which skips the post
     * but still keeps the normal click from running.
     */
    @JvmField var clickBusId: Int = 0
    @JvmField var clickMsgId: Int = 0

    /**
     * A non-empty title turns on the menu button built in preparePopup. The other menu fields are
     * read only in that case and otherwise stay 0 or null.
     */
    @JvmField var menuTitle: String? = null
    @JvmField var menuTitleResId = 0
    @JvmField var menuItemResId = 0
    @JvmField var menuSubResId = 0
    @JvmField var menuExtraResId = 0
    @JvmField var menuIconResId = 0
    @JvmField var menuDescription: String? = null

    /**
     * The two button styles fall back to the default item styles when their attributes are
     * missing. menuLayerStyle stays 0 when unset.
     */
    @JvmField val menuButtonStyle: Int
    @JvmField val menuButtonLayoutStyle: Int
    @JvmField val menuLayerStyle: Int

    /**
     * The TypedArray is recycled at the end of this block, so every attribute must be read inside
     * it. setStateBusId runs before disabledBehavior is assigned and before attach, so it only
     * stores the id here.
     */
    init {
        var a = context.obtainStyledAttributes(attrs, StyleableAttrs.BusSelectablePopupButtonLayout, defStyle, defStyleRes)

        var id = a.getResourceId(7, -1)
        this.setStateBusId(id)
        stateMsgId = a.getResourceId(1, -1)
        useStateValue = a.getBoolean(11, false)
        stateIntId = a.getResourceId(6, -1)

        if (a.hasValue(2)) {
            intValue = a.getInteger(2, 0)
            hasIntValue = true
        }
        if (a.hasValue(3)) {
            secondaryInt = a.getInteger(3, 0)
            hasSecondaryInt = true
        }
        if (a.hasValue(4)) {
            stringValue = a.getString(4)
            hasStringValue = true
        }

        // Item attributes are read only when the inherited itemArray is non-null.
        val itemStrings = itemArray
        if (itemStrings != null) {
            itemResId = a.getResourceId(8, 0)
            itemStyleRes = a.getResourceId(9, 0)

            var xId = a.getResourceId(10, 0)
            if (xId != 0) {
                val iArray = getResources().getIntArray(xId)
                // Shorter arrays are dropped. For example, 4 items with a 3-entry value array
                // leave itemValues null, and positions then serve as values.
                if (iArray != null && iArray.size >= itemStrings.size) {
                    itemValues = iArray
                }
            }
            itemExtraRes = a.getResourceId(16, 0)
        }

        layoutMode = a.getInteger(30, 0)
        if (layoutMode > 0) {
            layoutStyleRes = a.getResourceId(18, 0)
            extraStyleId = a.getResourceId(19, -1)
        }
        hasTextArray = a.getBoolean(17, false)
        if (hasTextArray) {
            val textArray = a.getTextArray(15)
            // With no itemArray, any text array is accepted, even an empty one.
            if (textArray != null && textArray.size >= (if (itemStrings == null) 0 else itemStrings.size)) {
                textItems = textArray
            }
        }

        id = a.getResourceId(5, -1)
        if (id != -1) {
            disabledBehavior = BusDisabledForStateBehavior(context, attrs, defStyle, defStyleRes, this, false)
            val alpha = a.getFloat(0, 1f)
            if (alpha == 1f) { // no need to implement alpha
                alphaBehavior = null
            } else {
                alphaBehavior = AlphaBehavior(this, alpha)
            }
        } else {
            disabledBehavior = null
            alphaBehavior = null
        }

        busClickEnabled = a.getBoolean(14, false)
        if (busClickEnabled) {
            clickBusId = a.getResourceId(12, -1)
            clickMsgId = a.getResourceId(13, -1)
        }

        menuTitle = a.getString(20)
        if (!menuTitle.isNullOrEmpty()) {
            menuTitleResId = a.getResourceId(24, 0)
            menuItemResId = a.getResourceId(23, 0)
            menuSubResId = a.getResourceId(26, 0)
            menuExtraResId = a.getResourceId(21, 0)
            menuIconResId = a.getResourceId(22, 0)
            menuDescription = a.getString(28)
        }

        menuButtonStyle = a.getResourceId(29, defaultItemStyle)
        menuButtonLayoutStyle = a.getResourceId(25, defaultItemLayoutStyle)

        menuLayerStyle = a.getResourceId(27, 0)

        a.recycle()
    }

    override fun getItemStyleId(): Int = itemStyleRes

    override fun setItemStyleId(id: Int) {
        itemStyleRes = id
    }

    /**
     * These two reach the View's own alpha directly, bypassing the alphaBehavior redirection in
     * the overrides below.
     */
    fun setBaseAlpha(alpha: Float) {
        super.setAlpha(alpha)
    }

    fun getBaseAlpha(): Float {
        return super.getAlpha()
    }

    /**
     * When an alpha behavior exists, this reports the behavior's alpha rather than the View's own.
     */
    override fun getAlpha(): Float {
        val ab = alphaBehavior
        if (ab != null) {
            return ab.alpha
        } else {
            return super.getAlpha()
        }
    }

    override fun setAlpha(alpha: Float) {
        val ab = alphaBehavior
        if (ab != null) {
            ab.applyAlpha(alpha)
        } else {
            super.setAlpha(alpha)
        }
    }

    /**
     * Disabling clears the pressed state first, then animates toward 1 or the behavior's
     * disabledAlpha. The enabled flag itself always reaches the superclass.
     */
    override fun setEnabled(enabled: Boolean) {
        val ab = alphaBehavior
        if (ab != null) {
            val view = ab.view
            if (!enabled) {
                view.setPressed(false)
            }
            ab.animateAlpha(if (enabled) 1f else ab.disabledAlpha)
            super.setEnabled(enabled)
        } else {
            super.setEnabled(enabled)
        }
    }

    /**
     * When invokeDelayed is set, this behaves like setEnabled(Boolean). Otherwise stateAlpha is
     * set directly and reapplied at once through applyAlpha with the current alpha, without
     * animation.
     */
    override fun setEnabled(enabled: Boolean, invokeDelayed: Boolean) {
        val ab = alphaBehavior
        if (ab != null) {
            val wasEnabled = ab.disabledAlpha
            val v = ab.view
            if (invokeDelayed) {
                if (!enabled) {
                    v.setPressed(false)
                }
                ab.animateAlpha(if (enabled) 1f else wasEnabled)
            } else {
                ab.stateAlpha = if (enabled) 1f else wasEnabled
                ab.applyAlpha(ab.alpha)
            }
            super.setEnabled(enabled)
        } else {
            super.setEnabled(enabled)
        }
    }

    /**
     * Does nothing when the id is unchanged. Otherwise it releases the old subscriptions before
     * the new id reaches disabledBehavior. It reconnects only when attached; onAttachedToWindow
     * connects later in the other case.
     */
    override fun setStateBusId(busId: Int) {
        if (busId != stateBusId) {
            currentStateBus = StateBus.NOOP
            if (msgBus != MsgBus.NOOP) {
                msgBus.unsubscribe(this)
            }

            disabledBehavior?.unsubscribe()

            stateBusId = busId

            disabledBehavior?.setStateBusId(busId)

            if (isAttachedToWindow()) updateStateBus()
        }
    }

    override fun getStateBusId(): Int = stateBusId

    /**
     * With a valid id, this resolves the bus from the context, subscribes this view to its message
     * bus unless that is NOOP, and subscribes disabledBehavior. With -1, both buses become NOOP
     * and nothing is subscribed.
     */
    fun updateStateBus() {
        if (stateBusId != -1) {
            currentStateBus = StateBusHelper.fromContextMainThOrNoop(getContext(), stateBusId)
            msgBus = currentStateBus.getStateMsgBus()
            if (msgBus != MsgBus.NOOP) {
                msgBus.subscribe(this);
            }

            disabledBehavior?.subscribe()
        } else {
            currentStateBus = StateBus.NOOP
            msgBus = MsgBus.NOOP
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A reattach keeps the existing subscriptions, item attributes and selection, matching the
        // skipped teardown in onDetachedFromWindow.
        if (reattaching) {
            return
        }

        if ((hasTextArray)) {
            itemAttrs = getContext().obtainStyledAttributes(null, StyleableAttrs.ActionItemView, 0, defaultItemStyle)
        }
        updateStateBus()
        // Reads the current state so the shown item matches it right after attach.
        val value = currentStateBus.getIntState(stateIntId)
        selectIndex(value)
    }

    /**
     * Mirrors attach: unless reattaching, it drops the bus subscriptions and recycles itemAttrs.
     * The field is then cleared so the array is not recycled twice.
     */
    override fun onDetachedFromWindow() {
        if (!reattaching) {
            currentStateBus = StateBus.NOOP
            if (msgBus != MsgBus.NOOP) {
                msgBus.unsubscribe(this)
            }

            disabledBehavior?.unsubscribe()

            val ta = itemAttrs
            if (ta != null) {
                ta.recycle()
            }
            itemAttrs = null
        }

        super.onDetachedFromWindow()
    }

    override fun onPopupClosed() {
    }

    /**
     * The first call with a non-empty menuTitle adds a hidden layer view with one scene target in
     * openedScene and another in closedScene, plus a menu button that carries the menu fields.
     * Every call then lays out the popup target stored under the host's scene_button_menu tag.
     */
    override fun preparePopup(host: View, actionButton: Any?) {
        super.preparePopup(host, actionButton)

        if (!menuCreated) {
            if (!menuTitle.isNullOrEmpty()) {
                menuCreated = true
                val ctx = getContext()
                // The layer starts gone and fully transparent. The two targets below give it its
                // visibility for each scene.
                val view: View = NonOverlappingView(ctx, null, 0, menuLayerStyle)
                view.setVisibility(View.GONE)
                view.setAlpha(0f)
                this.addView(view, FastLayoutParams(ctx, null, 0, menuLayerStyle))
                val lp = FastLayoutParams(ctx, null, 0, menuLayerStyle)
                run {
                    val pm = BusMessageTarget(this, view, -1, null, 0, menuLayerStyle, false)
                    pm.setTargetVisibility(0)
                    pm.flags = pm.flags or 0x8000000
                    RippleStateHandler.add(pm, openedScene, 0, false, lp, null, 0, menuLayerStyle)
                }
                val ai = BusMessageTarget(view)
                ai.setTargetVisibility(8)
                ai.flags = ai.flags or 0x8000000
                RippleStateHandler.add(ai, closedScene, 0, false, null, null, 0, 0)

                val menuItem: View = createMenuButton(ctx, -1, menuTitle, menuTitleResId, menuButtonStyle, menuButtonLayoutStyle, -1)
                (menuItem as BusActionItem).markAsMenuButton()
                // The menu fields go into the same behavior fields that createItemView fills for
                // list items.
                val data: BusActionBehavior = (menuItem as BusActionHolder).actionBehavior()
                data.actionId = menuItemResId
                data.clickMsgId = menuSubResId
                data.defaultValue1 = menuExtraResId
                data.defaultValue2 = menuIconResId
                data.defaultString = menuDescription
                data.delayMs = 0
                data.defaultId = 0
                menuItem.isClickable = (true)
                menuItem.isFocusable = (true)
            }
        }
        // Positioning needs both a target and its params, so the method returns early when either
        // is missing.
        val ai = (host.getTag(R.id.scene_button_menu) as BusMessageTarget?)
        if (ai == null || ai.params == null) {
            return
        }
        val lp = ai.params as FastLayoutParams
        // Only anchorMode 0 is positioned here; other modes keep their params.
        if (lp.anchorMode == 0) {
            val parent = host.getParent() as FastLayout
            val hostLp = host.getLayoutParams() as FastLayoutParams
            // This is the gap from the host's bottom edge to the parent's bottom. For example, a
            // parent height of 800 with host top 100 and height 60 gives 640.
            lp.bottomMargin = (parent.height - hostLp.topMargin - host.height) //put on bottom
            lp.topMargin = (0)

            val hostWidth = host.getWidth()
            // The popup is at least as wide as the host, and grows to minWidth when that is
            // larger.
            if (lp.minWidth > hostWidth) {
                lp.width = lp.minWidth
            } else {
                lp.width = hostWidth
            }

            val right = lp.width + hostLp.leftMargin
            val grandParentWidth = parent.getWidth()
            // For example, parent width 400, host left 300 and popup width 150 give right 450.
            // That exceeds 400, so leftMargin becomes 250 and the popup ends at the parent's right
            // edge.
            if (right > grandParentWidth) { //ensure on the right
                lp.leftMargin = (grandParentWidth - lp.width);
            } else {
                lp.leftMargin = (hostLp.leftMargin)
            }
        }
    }

    /**
     * When busClickEnabled is set and popupShown is false with popupState 0, the click posts
     * clickMsgId with the selected child's value. It returns false and never calls super. In every
     * other state the normal click runs.
     */
    override fun performClick(): Boolean {
        if (busClickEnabled && !popupShown && popupState == 0) {
            if (clickBusId != -1 && clickMsgId != -1) {
                val bus = MsgBusHelper.fromContext(getContext(), clickBusId)
                if (bus != null) {
                    var activeChild: View? = null
                    for (i in 0 until this.getChildCount()) {
                        val child = this.getChildAt(i)
                        // The first visible selected child is used. When there is none, 0 is
                        // posted.
                        if (child != null && isSelectedItem(child) && child.getVisibility() == View.VISIBLE) {
                            activeChild = child
                            break
                        }
                    }
                    var actionId = if (activeChild is BusActionItem) activeChild.actionBehavior().defaultValue1 else 0
                    bus.post(this, clickMsgId, actionId, 0, null)
                    return false // don't do the other stuff
                }
            }
            return false
        }

        return super.performClick()
    }

    /**
     * index is a value, not a position. With itemValues, the first position holding that value is
     * selected. For example, with [10, 20, 30], 20 selects position 1 with animation and 10
     * selects position 0 without. Without itemValues, index must be a valid item position.
     */
    fun selectIndex(index: Int) {
        val itemStrings = itemArray
        val itemValues = this.itemValues
        if (itemValues == null) {
            if (itemStrings == null) {
                return
            }
            if (index < 0 || index >= itemStrings.size) {
                return
            }
        }
        // Repeating the current value is ignored.
        if (index != selectedIndex) {
            getChildCount()
            var selIndex = index
            if (itemValues != null) {
                selIndex = -1
                for (i in itemValues.indices) {
                    val ivi = itemValues[i]
                    if (ivi == index) {
                        selIndex = i
                        break
                    }
                }
            }
            if (selIndex != -1) {
                val skipAnimation = (selIndex == 0)
                val view = findItemView(null, selIndex)
                if (view != null) {
                    selectItem(view, false, false, false, !(skipAnimation))
                }
            }

            // Stored even when no view matched, so an unknown value is kept and a repeat of it is
            // ignored.
            selectedIndex = index
        }
    }

    /**
     * Copies the item's defaultValue1 into selectedIndex before the base class selects it, so
     * choices made through selectItem and values passed to selectIndex share one value space.
     */
    override fun selectItem(view: View, fromUser: Boolean, notify: Boolean, immediate: Boolean, animate: Boolean): Boolean {
        if (view is BusActionItem) {
            val value = view.actionBehavior().defaultValue1
            if (value != selectedIndex) {
                selectedIndex = value
            }
        }
        return super.selectItem(view, fromUser, notify, immediate, animate)
    }

    /**
     * Passes the optional values and layout settings read in the constructor to the button's
     * action behavior. Views that are not a BusActionHolder are returned unchanged.
     */
    override fun createButton(): View {
        val item = super.createButton()
        if (item is BusActionHolder) {
            val am = (item as BusActionHolder).actionBehavior()
            am.doAction(
                false,
                hasIntValue,
                intValue,
                hasSecondaryInt,
                secondaryInt,
                hasStringValue,
                stringValue,
                itemExtraRes,
                layoutMode,
                extraStyleId
            )
        }
        return item
    }

    /**
     * Int.MIN_VALUE is rejected because getItemState uses it to mean that a view has no state.
     * Views that are not stateful ignore the call.
     */
    override fun setItemState(view: View, state: Int) {
        require(state != Int.MIN_VALUE, { "bad index=" + state })
        if (view is BusActionItem && (view as BusActionItem).isStateful()) {
            (view as BusActionItem).setStateValue(state)
        }
    }

    override fun createItemView(ctx: Context, pos: Int, styleId: Int): View {
        var view: View
        if (hasTextArray) {
            // itemAttrs were obtained for defaultItemStyle, so only items of that style receive
            // them; other styles get null.
            view = ActionItemView(styleId, ctx, if ((styleId == defaultItemStyle)) itemAttrs else null)
        } else {
            val b = PopupItemButton(ctx, null, 0, styleId, false)
            b.isPopupItem = (true)
            b.popupItemIndex = (-1)
            view = b
        }

        // A negative pos leaves the behavior untouched. For a real position, the item's value goes
        // into defaultValue1, which selectItem and performClick later read.
        if (pos >= 0) {
            // For example, itemValues [10, 20, 30] with pos 2 give 30; without itemValues, pos 2
            // gives 2. The length check in the constructor keeps pos in range.
            val tValueId: Int = if ((itemValues != null)) itemValues!![pos] else pos
            val am = (view as BusActionHolder).actionBehavior()
            am.actionId = itemStyleRes
            am.clickMsgId = itemResId
            am.defaultValue1 = (tValueId)
            am.defaultValue2 = (0)
            am.defaultString = null
            am.delayMs = (layoutMode)
            am.defaultId = (layoutStyleRes)

            if (view is ActionItemView && textItems != null) {
                // Texts were accepted only when at least as long as itemArray, but pos is still
                // checked against their size.
                if (pos < textItems!!.size) {
                    val text = textItems!![pos]
                    val atv = (view as ActionItemView).textView
                    atv?.setTextContent(text)
                }
            }
        }

        return view as View
    }

    override fun isItemView(v: View): Boolean = v is BusActionItem

    /**
     * Int.MIN_VALUE marks views without state, which matches the check in setItemState.
     */
    override fun getItemState(v: View): Int {
        if ((v is BusActionItem) && (v as BusActionItem).isStateful()) {
            return (v as BusActionItem).getStateValue()
        }
        return Int.MIN_VALUE
    }

    /**
     * Only stateMsgId is handled. v1 carries the value unless useStateValue makes the view reread
     * stateIntId from the bus.
     */
    override fun onBusMsg(subscribeTarget: MsgBus, msgId: Int, v1: Int, v2: Int, v3: Any?) {
        if (msgId == stateMsgId) {
            if (useStateValue) {
                val isOn = currentStateBus.getIntState(stateIntId)
                selectIndex(isOn)
            } else {
                selectIndex(v1)
            }
        }
    }

    /**
     * Only disabledBehavior can be returned, and only when cls is its class or a supertype of it.
     * The isAssignableFrom check is what makes the unchecked cast hold.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : BehaviorCallbacks> getBehavior(cls: Class<T>): T? {
        val behavior = disabledBehavior
        if (behavior != null && cls.isAssignableFrom(behavior::class.java)) {
            return behavior as T
        } else {
            return null
        }
    }

}
