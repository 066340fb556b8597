/*
 * A popup button layout whose selection is kept in step with an integer state on a state bus. Each
 * popup item carries an id in its action behavior's arg1, taken from a styled id array or from its
 * index, and selectedId tracks that id. On attach the layout binds to the bus, selects the child
 * matching the stored state, then follows select messages; detach unsubscribes. Options come from
 * the same style: a BusDisabledForStateBehavior with an AlphaBehavior fading the layout when
 * disabled, a click bus replacing the normal click with a message, and a popup title added when
 * the popup is built.
 */
package com.lanvobex.widget.base;

import common.ActionTextButton;
import common.AlphaBehavior;
import common.BaseSelectableLayout;
import common.BusActionItem;
import common.BusActionView;
import common.BusBehavior;
import common.BusStateHost;
import common.BusState;
import common.GravityLayoutParams;
import common.LayoutBuilder;
import common.PopupItemHost;
import common.SelectablePopupHost;
import common.StateBusOwner;
import common.StyleAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

public class BusSelectablePopupButtonLayout extends BaseSelectableLayout implements MsgBus.MsgBusSubscriber, BusStateHost, StateBusOwner, SelectablePopupHost, PopupItemHost {
  /**
   * Key of the integer state holding the selected id; read on attach and, with readStateOnMsg, on
   * each select message.
   */
  public final int selectStateKey;
  public int stateBusId = -1;
  public StateBus stateBus = StateBus.NOOP;
  public MsgBus stateMsgBus = MsgBus.NOOP;
  public final int selectMsgId;
  /**
   * When true, a select message reselects from the stored state; otherwise its arg1 is taken as
   * the id.
   */
  public final boolean readStateOnMsg;
  /** selectable id */
  public int selectedId = -1;
  public int itemClickMsgId; //0 by default
  public int itemBusId;
  public int[] itemIds; // may be null
  public final String popupTitle;


  /**
   * Value extras passed to the selected item's action in activateSelected; each flag records
   * whether its attribute was styled.
   */
  public int valueInt;
  public boolean hasValueInt;
  public int valueIntAlt;
  public boolean hasValueIntAlt;
  public String valueString;
  public boolean hasValueString;


  public final boolean hasClickBus;

  public int clickBusId;

  public int clickSendMsgId;

  public int titleStyleId;
  public int titleIconId;
  public int titleBackgroundId;
  public int titleMarginId;
  public int titleSpacingId;
  public String titleTag;
  public int titleLayoutId;
  public int titleTextId;
  public int titleHintId;

  public boolean useActionTextButtons;
  public CharSequence[] itemTexts; //may be null, then ignored

  public final AlphaBehavior alphaBehavior; //may be null
  public final BusDisabledForStateBehavior disabledBehavior; // may be null

  public BusSelectablePopupButtonLayout(Context context, AttributeSet attrs) {
    super(context, attrs, 0);

    TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.BusSelectablePopupButtonLayout, 0, 0);

    stateBusId = a.getResourceId(7, -1);
    selectMsgId = a.getResourceId(1, -1);
    readStateOnMsg = a.getBoolean(11, false);
    selectStateKey = a.getResourceId(6, -1);

    if(a.hasValue(2)) {
      valueInt = a.getInteger(2, 0);
      hasValueInt = true;
    }
    if(a.hasValue(3)) {
      valueIntAlt = a.getInteger(3, 0);
      hasValueIntAlt = true;
    }
    if(a.hasValue(4)) {
      valueString = a.getString(4);
      hasValueString = true;
    }

    // items comes from the superclass; item bus, click message, ids and texts are read only when
    // it is set.
    if(items != null) { //has selectables
      itemClickMsgId = a.getResourceId(8, 0);
      itemBusId = a.getResourceId(9, 0);

      int itemIdsId = a.getResourceId(10, 0);
      if(itemIdsId != 0) {
        int[] ids = getResources().getIntArray(itemIdsId);
        if(ids != null && ids.length == items.length) { //ids whose count differs from the item count are rejected
          itemIds = ids;
        }
      }
      // The assignment inside the condition stores the flag. Texts are read only for action text
      // buttons and are dropped unless there is exactly one per item.
      if(useActionTextButtons = a.getBoolean(16, false)) {
        itemTexts = a.getTextArray(15);
        if(itemTexts != null && itemTexts.length != items.length) {
          itemTexts = null;
        }
      }
    }

    int disabledStateId = a.getResourceId(5, -1);
    if(disabledStateId != -1) {
      // The behavior reads its own attributes from the same set. Passing false keeps it from
      // registering an attach listener, because initStateBus and onDetachedFromWindow bind and
      // unbind it.
      disabledBehavior = new BusDisabledForStateBehavior(context, attrs, 0, 0, this, false);

      float disabledAlpha = a.getFloat(0, 1.0f);
      // An alpha of 1.0 means no fade, so no AlphaBehavior is made and alpha calls go straight to
      // the view.
      if(disabledAlpha != 1.0f) {
         alphaBehavior = new AlphaBehavior(this, disabledAlpha);
      } else {
         alphaBehavior = null;
      }
    } else {
      disabledBehavior = null;
      alphaBehavior = null;
    }

    // The click bus and message ids stay 0 unless the flag is set; performClick checks the flag
    // first.
    hasClickBus = a.getBoolean(14, false);
    if(hasClickBus) {
      clickBusId = a.getResourceId(12, -1);
      clickSendMsgId = a.getResourceId(13, -1);
    }

    popupTitle = a.getString(17);
    // Title attributes are read only when a title exists; the title layout and text ids fall back
    // to the item ones.
    if(!TUtils.isEmpty(popupTitle)) {
      titleStyleId = a.getResourceId(21, 0);
      titleIconId = a.getResourceId(20, 0);
      titleBackgroundId = a.getResourceId(23, 0);
      titleMarginId = a.getResourceId(18, 0);
      titleSpacingId = a.getResourceId(19, 0);
      titleTag = a.getString(25);
      titleLayoutId = a.getResourceId(26, itemLayoutId);
      titleTextId = a.getResourceId(22, itemTextId);
      titleHintId = a.getResourceId(24, 0);
    }

    a.recycle();
  }

  @Override public final boolean buildPopup(LayoutBuilder b) {
    boolean init = super.buildPopup(b);
    // The title is added only when the superclass reports it built the popup; otherwise false is
    // returned and nothing is added.
    if(init) {
      if(!TUtils.isEmpty(popupTitle)) {
        Context context = getContext();
        int hintId = titleHintId;

        final NonOverlappingView titleHint = new NonOverlappingView(context, null, 0, hintId); //hidden placeholder view
        titleHint.setVisibility(GONE);
        titleHint.setAlpha(0);
        addView(titleHint, new GravityLayoutParams(context, null, 0, hintId));

        //shown in the open scene
        final int id = openSceneId;
        final GravityLayoutParams newLP = new GravityLayoutParams(context, null, 0, hintId);
        final BusState mapped = new BusState(this, titleHint, -1, null, 0, hintId, false);
        mapped.setVisibility(VISIBLE);
        mapped.flags |= 0x8000000;
        b.add(mapped, id, 0, newLP, null, 0, hintId);

        //hidden in the closed scene
        final BusState hiddenMapped = new BusState(titleHint);
        hiddenMapped.setVisibility(GONE);
        hiddenMapped.flags |= 0x8000000;
        b.add(hiddenMapped, closedSceneId, 0, null, null, 0, 0);

        int contentId = titleLayoutId;
        int contentTextId = titleTextId;

        // The title's action behavior gets the styled title ids in its busId, msgId, arg1 and arg2
        // slots and the tag as its string argument.
        View view = createTitleView(context, b, -1, popupTitle, titleStyleId, contentId, contentTextId);
        ((BusActionItem)view).markAsTitle();
        BusActionBehavior behavior = ((BusActionView)view).getActionBehavior();
        behavior.busId = titleIconId;
        behavior.msgId = titleBackgroundId;
        behavior.arg1 = titleMarginId;
        behavior.arg2 = titleSpacingId;
        behavior.stringArg = titleTag;
      }

      return true;
    }
    return false;
  }

  @Override public final View createItemView(Context context, int index, int menuItemStyle) {
    if(useActionTextButtons) {
      ActionTextButton actionButton = new ActionTextButton(context, menuItemStyle);

      if(index >= 0) {
        // Example: with itemIds null, index 2 gets id 2; with itemIds {5, 9, 12} it gets 12. A
        // negative index leaves the action behavior unset.
        int id = itemIds != null ? itemIds[index] : index;
        BusActionBehavior behavior = actionButton.getActionBehavior();
        behavior.busId = itemBusId;
        behavior.msgId = itemClickMsgId;
        behavior.arg1 = id;
        behavior.arg2 = 0;
        behavior.stringArg = null;

        if(itemTexts != null && index < itemTexts.length) {
          CharSequence text = itemTexts[index];
          // The text is applied only when the button has a text view.
          if(actionButton.textView != null) {
            actionButton.textView.setText(text);
          }
        }
      }
      return actionButton;
    } else { //standard
      PopupButton item = new PopupButton(context, null, 0, menuItemStyle, false);
      item.popupShowing = true;
      if(index >= 0) {
        int id = itemIds != null ? itemIds[index] : index;
        BusActionBehavior behavior = item.getActionBehavior();
        behavior.busId = itemBusId;
        behavior.msgId = itemClickMsgId;
        behavior.arg1 = id;
        behavior.arg2 = 0;
        behavior.stringArg = null;
      }
      return item;
    }
  }

  @Override public final boolean isItemView(View view) {
    return view instanceof BusActionItem;
  }

  @Override public final void updateMenuPosition(View view, Object data) {
    super.updateMenuPosition(view, data);
    BusState mapping = (BusState)view.getTag(R.id.scene_button_menu);
    if(mapping != null) {
      GravityLayoutParams mlp = (GravityLayoutParams)mapping.layoutParams;
      if(mlp != null) {
        // Only menus without gravity are placed here: the menu's bottom edge lines up with the
        // button's, and its left edge with the button's, clamped to the parent.
        if(mlp.gravity == Gravity.NO_GRAVITY) {
          FastLayout rootLayout = (FastLayout)view.getParent();
          MarginLayoutParams lp = (GravityLayoutParams)view.getLayoutParams();

          // Example: a parent 800 high, with a button top margin of 500 and a height of 60, gives
          // a bottom margin of 240.
          mlp.bottomMargin = rootLayout.getHeight() - lp.topMargin - view.getHeight();
          mlp.topMargin = 0;
          int width = view.getWidth();
          // The menu is as wide as the button, or wider if its minWidth requires.
          if(mlp.minWidth > width) {
            mlp.width = mlp.minWidth;
          } else {
            mlp.width = width;
          }

          if(mlp.width + lp.leftMargin > rootLayout.getWidth()) { //menu would overflow the parent horizontally
            // Example: a parent 400 wide, a menu 150 wide and a button left margin of 300 give 450
            // > 400, so the left margin becomes 250.
            mlp.leftMargin = rootLayout.getWidth() - mlp.width;
          } else {
            mlp.leftMargin = lp.leftMargin;
          }
        }
      }
    }
  }

  @Override public final void setItemBusId(int itemBusId) {
    this.itemBusId = itemBusId;
  }

  @Override public final int getItemBusId() {
    return itemBusId;
  }

  @Override public final boolean selectChild(View child, boolean clicked, boolean notify, boolean force, boolean animate) {
    // selectedId follows the arg1 of any action item selected here, whether by click or by
    // selectChildById, before the superclass performs the selection.
    if(child instanceof BusActionItem) {
      int id = ((BusActionItem)child).getActionBehavior().arg1;
      if(id != selectedId) {
        selectedId = id;
      }
    }
    return super.selectChild(child, clicked, notify, force, animate);
  }

  @Override public final void refreshSelection() {
  }

  @Override public final View activateSelected() {
    View child = super.activateSelected();
    // Once the superclass has activated the selection, the child's action runs without
    // confirmation and with the styled value extras.
    if(child instanceof BusActionItem) {
      BusActionBehavior b = ((BusActionItem)child).getActionBehavior();
      b.performActionWithConfirm(false, hasValueInt, valueInt, hasValueIntAlt, valueIntAlt, hasValueString, valueString);
    }
    return child;
  }

  @Override public final BusBehavior getBehavior(Class<? extends BusBehavior> clazz) {
    // Only the disabled behavior is offered, and only when the requested class is its class or a
    // supertype such as BusBehavior; otherwise null is returned.
    if(disabledBehavior != null && clazz.isAssignableFrom(disabledBehavior.getClass())) {
      return disabledBehavior;
    }
    return null;
  }

  @Override public final void setStateBusId(int stateBusId) {
    // Every subscription on the old bus is dropped before the id changes. Then this layout and the
    // disabled behavior bind to the new bus at once, attached or not.
    if(stateBusId != this.stateBusId) {
      stateBus = StateBus.NOOP;

      if(stateMsgBus != MsgBus.NOOP) {
        stateMsgBus.unsubscribe(this);
      }
      if(disabledBehavior != null) {
        disabledBehavior.unbindFromBus();
      }

      stateMsgBus = MsgBus.NOOP;
      this.stateBusId = stateBusId;
      if(disabledBehavior != null) {
        disabledBehavior.setStateBusId(stateBusId);
      }

      initStateBus();
    }
  }

  @Override public final int getStateBusId() {
    return stateBusId;
  }

  /**
   * With an AlphaBehavior, alpha goes through it and getAlpha reports its value; getSuperAlpha and
   * setSuperAlpha reach the view's own alpha past these overrides.
   */
  @Override public final void setAlpha(float alpha) {
    if(alphaBehavior != null) {
      alphaBehavior.applyAlpha(alpha);
    } else {
      super.setAlpha(alpha);
    }
  }

  public final float getSuperAlpha() {
    return super.getAlpha();
  }

  public final void setSuperAlpha(float alpha) {
    super.setAlpha(alpha);
  }

  @Override public final float getAlpha() {
    if(alphaBehavior != null) {
      return alphaBehavior.alpha;
    } else {
      return super.getAlpha();
    }
  }

  @Override public final void setEnabled(boolean enabled) {
    if(alphaBehavior != null) {
      // A disabled layout is not left pressed, and alpha fades to 1 or to the disabled alpha.
      if(!enabled) {
        setPressed(false);
      }
      alphaBehavior.animateAlpha(enabled ? 1 : alphaBehavior.disabledAlpha);

      super.setEnabled(enabled);
    } else {
      super.setEnabled(enabled);
    }
  }

  @Override public final void setEnabledAnimated(boolean enabled, boolean animate) {
    if(alphaBehavior != null) {
      float disabledAlpha = alphaBehavior.disabledAlpha;
      final BusSelectablePopupButtonLayout alphaView = alphaBehavior.layout;

      if(animate) {
        if(!enabled) {
          alphaView.setPressed(false);
        }
        alphaBehavior.animateAlpha(enabled ? 1 : disabledAlpha);
      } else {
        // Without animation, the target is set directly and the current alpha is reapplied instead
        // of starting a fade.
        alphaBehavior.targetAlpha = enabled ? 1 : disabledAlpha;
        alphaBehavior.applyAlpha(alphaBehavior.alpha);
      }
      super.setEnabled(enabled);
    } else {
      super.setEnabled(enabled);
    }
  }

  @Override public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // With ignoreAttachState set, attach leaves the bus bindings alone. Otherwise the stored
    // selection is applied right after binding, and selectChildById ignores negative ids.
    if(!ignoreAttachState) {
      initStateBus();
      selectChildById(stateBus.getIntState(selectStateKey));
    }
  }

  public final void initStateBus() {
    // With no bus id, stateMsgBus keeps its previous value, and subscribing happens only for a
    // real bus.
    if(stateBusId != -1) {
      stateBus = StateBus.StateBusHelper.fromContextMainThOrNoop(getContext(), stateBusId);
      stateMsgBus = stateBus.getStateMsgBus();
    }
    if(stateMsgBus != MsgBus.NOOP) {
      stateMsgBus.subscribe(this);
    }
    if(disabledBehavior != null) {
      disabledBehavior.bindToBus();
    }
  }

  @Override public final void onDetachedFromWindow() {
    if(!ignoreAttachState) {
      stateBus = StateBus.NOOP;
      if(stateMsgBus != MsgBus.NOOP) {
        stateMsgBus.unsubscribe(this);
      }
      if(disabledBehavior != null) {
        disabledBehavior.unbindFromBus();
      }
    }
    super.onDetachedFromWindow();
  }

  @Override public final void onBusMsg(MsgBus bus, int msgId, int arg1, int arg2, Object obj) {
    if(msgId != selectMsgId) return;

    // Example: a select message with arg1 3 selects id 3 when readStateOnMsg is false; when it is
    // true, the stored state is read and arg1 is ignored.
    if(readStateOnMsg) {
      int newSelectedId = stateBus.getIntState(selectStateKey);
      selectChildById(newSelectedId);
    } else {
      selectChildById(arg1);
    }
  }

  @Override public final boolean performClick() {
    // In click-bus mode the superclass click never runs and false is returned. The message carries
    // the arg1 of the first visible selected child, or 0 when there is none.
    if(hasClickBus) {
      if(clickBusId != -1 && clickSendMsgId != -1) {
        MsgBus msgBus = MsgBus.MsgBusHelper.fromContext(getContext(), clickBusId);
        if(msgBus != null) {
          //find the first visible selected child
          final int childCount = this.getChildCount();
          View child = null;
          for(int i = 0; i < childCount; i++) {
            View ch = this.getChildAt(i);
            if(ch != null && isChildSelected(ch) && ch.getVisibility() == View.VISIBLE) {
              child = ch;
              break;
            }
          }

          int arg1 = 0;
          if(child instanceof BusActionItem) {
            BusActionBehavior b = ((BusActionItem)child).getActionBehavior();
            arg1 = b.arg1;
          }

          msgBus.send(this, clickSendMsgId, arg1, 0, null);
        }
      }
      return false;
    } else {
      return super.performClick();
    }
  }

  @Override public final boolean isChildSelected(View view) {
    // Only action items can count as selected.
    if(view instanceof BusActionItem) {
      return ((BusActionItem)view).isItemSelected();
    }
    return false;
  }

  public final void selectChildById(int id) {
    // Negative ids and the current id are ignored. With no children yet the id is not recorded, so
    // a later call can still apply it.
    if(id < 0 || id == selectedId) return;

    final int childCount = this.getChildCount();
    if(childCount == 0) return; //no children yet

    // Only a match on the first action item is selected without animation. Example: matching the
    // first action item passes animate false, and matching the third passes true.
    boolean instantActivation = true;
    for(int i = 0; i < childCount; i++) {
      View ch = this.getChildAt(i);
      if(ch instanceof BusActionItem) {
        if(((BusActionItem)ch).getActionBehavior().arg1 == id) {
          selectChild(ch, false, false, false, !instantActivation);
          break;
        }
        instantActivation = false;
      }
    }
    // The id is recorded even when no child matches it.
    selectedId = id;
  }
}
