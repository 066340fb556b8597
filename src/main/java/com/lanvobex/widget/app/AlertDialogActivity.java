/*
 * Shows an alert-style dialog built entirely from Intent extras and reports what the user does
 * over the app message bus, tagging each message with the serial the caller passed in.
 * applySkinTheme reads the extras to choose a dialog type and a style variant suffix. onCreate
 * then uses that type to build the message, icon, choice list or custom view, the buttons,
 * checkbox and extra buttons, subscribes to the bus and schedules auto-dismiss, so the theme step
 * must have run first. Content too heavy for an Intent, such as spans, drawables and views, is
 * fetched by serial from PseudoAlertDialog's weak maps. Commands arrive on cmd_alert_dialog and
 * are ignored unless they carry this dialog's serial.
 */
package com.lanvobex.widget.app;

import misc.AppDelayer;
import misc.AutoDismissTask;
import misc.ChoiceList;
import misc.DelayedHandler;
import misc.DialogCallbacks;
import _u5c5.FastLayoutParams;
import misc.InitialCheckedListener;
import misc.ItemClickListener;
import misc.ItemClickResult;
import misc.ItemHolder;
import misc.ListStateManager;
import internal.MultiChoiceParams;
import misc.PermissionResult;
import internal.ProgressButtonParams;
import misc.SelectionHelper;
import common.ThemeManager;
import internal.WeakSerialMap;
import support.ThemeState;
import internal.ToastParams;
import misc.DisplayModeUtils;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.FastButton;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.FastTextView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class AlertDialogActivity extends BasePowerWidgetActivity implements View.OnClickListener, DialogCallbacks,
    MsgBus.MsgBusSubscriber, CompoundButton.OnCheckedChangeListener, ItemClickListener {
  
  /**
   * Starts as MsgBus.NONE and is reset to it in onDestroy, so sends made before subscribing or
   * after destruction go to NONE rather than failing on null.
   */
  public MsgBus appBus = MsgBus.NONE;
  
  /**
   * Identifies this dialog in every bus message in both directions and keys the PseudoAlertDialog
   * weak maps; it is 0 when EXTRA_SERIAL is absent.
   */
  public int serial;
  
  /**
   * Container (R.id.content) that receives the message layout, the choice list, the custom view
   * and the checkbox rows.
   */
  public FastLayout contentLayout;
  /**
   * Set to 1 or 2 by bus commands 1 and 2; onDialogCollapsed reports 1 when it is 1, so the
   * default of 2 reports 2 unless a cancelable dialog is closed by back.
   */
  public int collapseMode = 2;
  /**
   * Read from EXTRA_CANCELABLE (default true) and later changed by commands 6, 7, 8 and 18; it
   * gates back-button dismissal and canCollapseDialog.
   */
  public boolean cancelable;
  public Intent intent;
  /**
   * Holds a ListView choice-mode constant; it stays 0 when the dialog has no list.
   */
  public int choiceMode = 0;
  
  /**
   * The single list currently in contentLayout, used for both single and multiple choice;
   * createChoiceList removes the previous one before adding a new one.
   */
  public ChoiceList multiChoiceView;
  
  public int dialogType;
  /**
   * True only when the neutral button was turned into "select all" because no neutral text was
   * given for a multiple-choice list.
   */
  public boolean selectAllMode;
  
  /**
   * Posted on AppDelayer only when EXTRA_AUTODISMISS_DELAY is positive, and removed again in
   * onDestroy.
   */
  public final AutoDismissTask autoDismissTask = new AutoDismissTask(5, this);

  /**
   * Written in onStart and read without locking, hence volatile; the weak reference does not keep
   * the activity reachable after it is gone.
   */
  public static volatile WeakReference lastStarted;
  
  /**
   * Returns null if no instance has started or the instance was collected; the reference is not
   * cleared on destroy, so a destroyed but not yet collected activity can still be returned.
   */
  public static AlertDialogActivity getLastStarted() {
    Reference ref = lastStarted;
    return ref != null? (AlertDialogActivity)ref.get() : null;
  }

  /**
   * Chooses dialogType from the extras and maps it to a style suffix for applyDialogStyle, as well
   * as copying the skin's resources and theme into this activity.
   */
  @Override
  public final void applySkinTheme(ThemeState tm, Resources.Theme theme) {
    ThemeManager st = (ThemeManager)tm;
    themedResources = st.resources;
    theme.setTo(st.theme);
    
    // The intent is read here because this method needs the extras and does not rely on onCreate
    // having set the field.
    intent = getIntent();
    
    // The typed branch runs unless a custom view is supplied and EXTRA_CUSTOM_NO_PADDING is true.
    // For example, EXTRA_VIEW with the flag false still becomes MESSAGE, LIST or TOAST depending
    // on the other extras.
    if((!intent.hasExtra("EXTRA_HAS_WEAK_MAP_VIEW") && !intent.hasExtra("EXTRA_VIEW"))
        || !intent.getBooleanExtra("EXTRA_CUSTOM_NO_PADDING", false)) {
      // Priority order: items make a LIST, a title with no button at all makes a TOAST, then the
      // vertical-buttons preference, then a plain message, each split by whether a title exists.
      if(intent.hasExtra("EXTRA_ITEMS")) {
        dialogType = DT.LIST;
      } else if(intent.hasExtra("EXTRA_TITLE")
          && !intent.hasExtra("EXTRA_POSITIVE_BUTTON")
          && !intent.hasExtra("EXTRA_NEGATIVE_BUTTON")
          && !intent.hasExtra("EXTRA_NEUTRAL_BUTTON")) {
        dialogType = DT.TOAST;
      } else if(intent.getBooleanExtra("EXTRA_PREFER_VERTICAL_BUTTONS", false)) {
        if(intent.getStringExtra("EXTRA_TITLE") == null) {
          dialogType = DT.MESSAGE_NO_TITLE_VERT_BUTTONS;
        } else {
          dialogType = DT.MESSAGE_VERT_BUTTONS;
        }
      } else {
        if(intent.getStringExtra("EXTRA_TITLE") == null) {
          dialogType = DT.MESSAGE_NO_TITLE;
        } else {
          dialogType = DT.MESSAGE;
        }
      }
    } else {
      if(intent.getStringExtra("EXTRA_TITLE") == null) {
        dialogType = DT.CUSTOM_NO_PADDING_NO_TITLE;
      } else {
        dialogType = DT.CUSTOM_NO_PADDING;
      }
    }
    
    // Only the vertical bits of the gravity count. For example, Gravity.CENTER (0x11) masked with
    // 0x70 gives 0x10, which is CENTER_VERTICAL, so the suffix is "_centered"; the BOTTOM default
    // gives null.
    String centered = (intent.getIntExtra("EXTRA_PREFER_GRAVITY", Gravity.BOTTOM) & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL? "_centered" : null;
    String variant;
    if(dialogType == DT.LIST) {
      variant = "_list" + (centered != null? centered : "");
    } else if(dialogType == DT.MESSAGE_VERT_BUTTONS) {
      variant = "_vertical_buttons" + (centered != null? centered : "");
    } else if(dialogType == DT.MESSAGE_NO_TITLE) {
      variant = "_no_title" + (centered != null? centered : "");
    } else if(dialogType == DT.MESSAGE_NO_TITLE_VERT_BUTTONS) {
      // This type has no centered variant, so the gravity extra is ignored for it.
      variant = "_no_title_vertical_buttons";
    } else if(dialogType == DT.CUSTOM_NO_PADDING) {
      // Custom content with a title reuses the list style.
      variant = "_list" + (centered != null? centered : "");
    } else if(dialogType == DT.CUSTOM_NO_PADDING_NO_TITLE) {
      variant = "_list_no_title" + (centered != null? centered : "");
    } else {
      // TOAST and MESSAGE get either "_centered" or null as their variant.
      variant = centered;
    }
    
    applyDialogStyle(tm, variant, theme);
  }
  
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    intent = getIntent();
    
    // The serial is read before super.onCreate, so it is already set for anything the base class
    // triggers.
    serial = intent.getIntExtra("EXTRA_SERIAL", 0);

    boolean anim = intent.getBooleanExtra("EXTRA_ANIM", true);
    // Without animation, fade transitions replace the default ones, and this happens before
    // super.onCreate runs; the same flag is later passed to show().
    if(!anim) {
      overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    super.onCreate(savedInstanceState);
    
    // If the layout can't be set, nothing is built and the bus is never subscribed, so onDestroy
    // unsubscribes from NONE.
    if(!setContentViewSafely(R.layout.dialog)) return;
    
    cancelable = intent.getBooleanExtra("EXTRA_CANCELABLE", true);
    contentLayout = (FastLayout)findViewById(R.id.content);
    
    // EXTRA_BG false makes the shim behind the dialog transparent.
    if(!intent.getBooleanExtra("EXTRA_BG", true)) {
      View v = findViewById(R.id.dialog_shim);
      if(v != null) {
        v.setBackgroundColor(Color.TRANSPARENT);
      }
    }

    String title = intent.getStringExtra("EXTRA_TITLE");
    // setTitle is overridden below to also fill the R.id.title view.
    if(title != null) {
      setTitle(title);
    }
    
    int viewRes = intent.getIntExtra("EXTRA_VIEW", 0);
    boolean hasWeakView = intent.getBooleanExtra("EXTRA_HAS_WEAK_MAP_VIEW", false);
    
    // No custom view was given, so the message, list or toast content is built from extras.
    if(viewRes == 0 && !hasWeakView) {
      CharSequence msg = intent.getCharSequenceExtra("EXTRA_MESSAGE");
      CharSequence stateMsg = intent.getCharSequenceExtra("EXTRA_MESSAGE_HINT");
      
      // The message layout is inflated only if the message or its hint is non-empty; lists use the
      // padded variant.
      if(!TUtils.isEmpty(msg) || !TUtils.isEmpty(stateMsg)) {
        if(dialogType == DT.LIST) {
          getLayoutInflater().inflate(R.layout.dialog_content_alert_dialog_msg_w_padding, contentLayout, true);
        } else {
          getLayoutInflater().inflate(R.layout.dialog_content_alert_dialog_msg, contentLayout, true);
        }
        
        // The icon goes into R.id.icon by default, and into the toast image for TOAST.
        int iconId = R.id.icon;
        
        // For TOAST the message text is not set here; it is passed to showToast further down.
        if(dialogType == DT.MESSAGE || dialogType == DT.MESSAGE_VERT_BUTTONS
            || dialogType == DT.MESSAGE_NO_TITLE || dialogType == DT.MESSAGE_NO_TITLE_VERT_BUTTONS || dialogType == DT.LIST) {
          setMessageText(R.id.message, PseudoAlertDialog.spannedMap, msg);
          setMessageText(R.id.message_hint, PseudoAlertDialog.extraMap, stateMsg);
        } else if(dialogType == DT.TOAST) {
          iconId = R.id.dialog_toast_img;
        }
        
        int iconR = intent.getIntExtra("EXTRA_ICON", 0);
        boolean hasWeakIcon = intent.getBooleanExtra("EXTRA_HAS_WEAK_MAP_ICON", false);
        // A resource icon takes precedence; the weak-map drawable is used only when EXTRA_ICON is
        // 0.
        if(iconR != 0 || hasWeakIcon) {
          View iconView = findViewById(iconId);

          boolean ok = false;
          if(iconR != 0) {
            if(iconView instanceof FastTextView) {
              ((FastTextView)iconView).setDrawableResource(iconR);
            } else if(iconView instanceof ImageView) {
              ((ImageView)iconView).setImageResource(iconR);
            }
            ok = true;
          } else {
            // If the weak reference is missing or cleared, ok stays false and the icon view keeps
            // its inflated visibility.
            Reference ref = PseudoAlertDialog.iconMap.get(serial);
            if(ref != null) {
              Drawable iconDrawable = (Drawable)ref.get();
              if(iconDrawable != null) {
                if(iconView instanceof FastTextView) {
                  ((FastTextView)iconView).setDrawableInternal(iconDrawable, 0);
                } else if(iconView instanceof ImageView) {
                  ((ImageView)iconView).setImageDrawable(iconDrawable);
                }
                ok = true;
              }
            }
          }
          if(ok) {
            iconView.setVisibility(View.VISIBLE);
          }
        }
      }
      
      if(dialogType == DT.LIST) {
        choiceMode = intent.getIntExtra("EXTRA_CHOICE_MODE", 0);
        // A single-choice list bypasses setMultiChoiceItems; a null checkedState marks
        // single-choice mode and checkedIndex carries the selection, which onItemClick and the
        // select-all path rely on.
        if(choiceMode == ListView.CHOICE_MODE_SINGLE) {
          int listHeight = intent.getIntExtra("EXTRA_LIST_HEIGHT", -1);
          ChoiceList listView = createChoiceList(R.layout.alertdialog_singlechoice2, listHeight);

          int checkedItem = intent.getIntExtra("EXTRA_CHECKED_ITEM", -1);
          listView.setData(
              intent.getCharSequenceArrayExtra("EXTRA_ITEMS"),
              intent.getCharSequenceArrayExtra("EXTRA_HINT_ITEMS"),
              null,
              null
          );
          listView.checkedState = null;
          listView.checkedIndex = checkedItem;
          listView.addOnLayoutChangeListener(new InitialCheckedListener(listView, checkedItem));
        } else if(choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
          int listHeight = intent.getIntExtra("EXTRA_LIST_HEIGHT", -1);
          CharSequence[] items = intent.getCharSequenceArrayExtra("EXTRA_ITEMS");
          CharSequence[] hintItems = intent.getCharSequenceArrayExtra("EXTRA_HINT_ITEMS");
          int[] hintIcons = intent.getIntArrayExtra("EXTRA_HINT_ICONS");
          boolean[] checkedItems = intent.getBooleanArrayExtra("EXTRA_CHECKED_ITEMS");
          int[] itemsId = intent.getIntArrayExtra("EXTRA_ITEM_IDS");
          // A multiple-choice mode without items adds no list at all.
          if(items != null) {
            setMultiChoiceItems(listHeight, items, hintItems, hintIcons, itemsId, checkedItems);
          }
        }
      }
      
      if(dialogType == DT.TOAST) {
        // A toast has no buttons and uses a fixed duration of 1000; msg may be null, because the
        // toast type only requires a title.
        DialogBehavior.requireBehavior(this).showToast(0, title, msg, false, 1000);
      }
    } else {
      if(viewRes != 0) {
        // The inflated layout is registered under the serial as contentLayout itself, so the
        // caller can find its views through viewMap.
        getLayoutInflater().inflate(viewRes, contentLayout, true);
        PseudoAlertDialog.viewMap.put(serial, new WeakReference(contentLayout));
      } else { // Use the weaks
        Reference ref = PseudoAlertDialog.viewMap.get(serial);
        if(ref != null) {
          View v = (View)ref.get();
          if(v != null) {
            // A view has only one parent in Android, so it is detached from any former parent
            // before it is added here.
            ViewParent vp = v.getParent();
            if(vp instanceof ViewGroup) {
              ((ViewGroup)vp).removeView(v);
            }
            // Existing FastLayoutParams are kept. Any other params are replaced with the same
            // flags createChoiceList uses.
            if(v.getLayoutParams() instanceof FastLayoutParams) {
              contentLayout.addView(v, v.getLayoutParams());
            } else {
              FastLayoutParams lp = new FastLayoutParams(-1, -1);
              lp.stateFlags |= 0x6000000;
              contentLayout.addView(v, lp);
            }
          }
        }
      }
    }
    
    // Every type except TOAST gets buttons and is shown through show(anim); TOAST is shown by
    // showToast instead.
    if(dialogType == DT.MESSAGE_VERT_BUTTONS || dialogType == DT.MESSAGE_NO_TITLE_VERT_BUTTONS
        || dialogType == DT.MESSAGE
        || dialogType == DT.LIST
        || dialogType == DT.MESSAGE_NO_TITLE || dialogType == DT.CUSTOM_NO_PADDING
        || dialogType == DT.CUSTOM_NO_PADDING_NO_TITLE) {
      FastLayout buttonsLayout = (FastLayout)findViewById(R.id.buttons_layout);
      
      String text1  = intent.getStringExtra("EXTRA_POSITIVE_BUTTON");
      // setupButton hides a button and its separator when its text is null or empty.
      setupButton(buttonsLayout, R.id.button1, R.id.separator, text1);
      
      String text2  = intent.getStringExtra("EXTRA_NEGATIVE_BUTTON");
      setupButton(buttonsLayout, R.id.button2, R.id.separator2, text2);
      
      String text3  = intent.getStringExtra("EXTRA_NEUTRAL_BUTTON");
      // When no neutral text is given for a multiple-choice list, the neutral slot becomes "select
      // all", which onClick handles through selectAllMode.
      if(!setupButton(buttonsLayout, R.id.button3, R.id.separator3, text3)) {
        if(dialogType == DT.LIST && choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
          setupButton(buttonsLayout, R.id.button3, R.id.separator3, getString(R.string.select_all));
          selectAllMode = true;
        }
      }
      DialogBehavior.requireBehavior(this).show(anim);
    }
    
    // The checkbox is appended after the existing content, and its changes are reported as message
    // 9.
    CharSequence checkBox = intent.getCharSequenceExtra("EXTRA_CHECKBOX");
    if(TUtils.isNotEmpty(checkBox)) {
      CharSequence checkBoxHint = intent.getCharSequenceExtra("EXTRA_CHECKBOX_HINT");
      CheckBox checkBoxView = new CheckBox(this, null, 0, R.style.AlertDialogCheckbox);
      checkBoxView.setText(checkBox);
      checkBoxView.setOnCheckedChangeListener(this);
      contentLayout.addView(checkBoxView, new FastLayoutParams(this, null, 0, R.style.AlertDialogCheckbox));
      
      if(!TUtils.isEmpty(checkBoxHint)) {
        TextView checkBoxHintView = new TextView(this, null, 0, R.style.AlertDialogCheckboxHint);
        checkBoxHintView.setText(checkBoxHint);
        contentLayout.addView(checkBoxHintView, new FastLayoutParams(this, null, 0, R.style.AlertDialogCheckboxHint));
      }
      // Each view of the content moves its row below itself (0x2000000), so the box stands below the message and the hint below the box.
      for(int i = contentLayout.getChildCount() - 1; i >= 0; i--) ((FastLayoutParams)contentLayout.getChildAt(i).getLayoutParams()).layoutFlags |= 0x2000000;
    }

    int toastButtonIcon = intent.getIntExtra("EXTRA_TOAST_BUTTON_ICON", 0);
    String toastButtonText = intent.getStringExtra("EXTRA_TOAST_BUTTON_TEXT");
    if(toastButtonIcon != 0 || toastButtonText != null) {
      // The toast button belongs to the dialog frame rather than to contentLayout; with only text
      // given, setDrawableResource receives 0.
      FastButton button = (FastButton)DialogBehavior.requireBehavior(this).dialogFrame.findViewById(R.id.dialog_toast_button);
      button.setDrawableResource(toastButtonIcon);
      button.setTextInternal(toastButtonText);
      button.setVisibility(View.VISIBLE);
      button.setOnClickListener(this);
    }

    int progressButtonIcon = intent.getIntExtra("EXTRA_PROGRESS_BUTTON_ICON", 0);
    String progressButtonText = intent.getStringExtra("EXTRA_PROGRESS_BUTTON_TEXT");
    // The progress button reports -5 when clicked and never dismisses the dialog.
    if(progressButtonIcon != 0 || progressButtonText != null) {
      DialogBehavior.requireBehavior(this).setProgressButton(progressButtonIcon, progressButtonText, this);
    }

    // Subscription happens only after the content exists, so commands can't reach views that are
    // not yet built.
    appBus = MsgBus.MsgBusHelper.fromContextOrThrow(this, R.id.bus_app);
    appBus.subscribe(this);
    
    int autoDismissDelay = intent.getIntExtra("EXTRA_AUTODISMISS_DELAY", 0);
    // A delay of 0 or less disables auto-dismiss.
    if(autoDismissDelay > 0) {
      AppDelayer.instance.postDelayed(autoDismissTask, autoDismissDelay);
    }
  }

  @Override
  public final void onDestroy() {
    DelayedHandler handler = (DelayedHandler)AppDelayer.instance.handler;
    // The pending auto-dismiss is removed so it can't run after destruction.
    handler.removeCallbacks(autoDismissTask);
    
    // The subscription is dropped before the reset to NONE, so later callbacks such as
    // onActivityResult send to NONE.
    appBus.unsubscribe(this);
    appBus = MsgBus.NONE;
    super.onDestroy();
  }
  
  @Override
  public void setTitle(CharSequence title) {
    // Bus command 5 can pass null here, which clears the title view.
    View titleView = findViewById(R.id.title);
    {
      if(titleView instanceof FastTextView) {
        ((FastTextView)titleView).setText(title);
      } else if(titleView instanceof TextView) {
        ((TextView)titleView).setText(title);
      }
    }
    super.setTitle(title);
  }

  /**
   * Settings button text and click listener. If text is empty, sets button gone.
   */
  public final boolean setupButton(FastLayout layout, final int btnId, final int dividerId, final String btnStr) {
    // Returns true only when the button was shown; the neutral-button fallback in onCreate depends
    // on a false result.
    FastButton button = (FastButton)layout.requireChildById(btnId);
    // A dividerId of 0 means the button has no divider.
    View divider = dividerId != 0? layout.findChildById(dividerId) : null;
    if(btnStr != null && btnStr.length() > 0) {
      button.setTextInternal(btnStr);
      button.setOnClickListener(this);
      button.setVisibility(View.VISIBLE);
      return true;
    } else {
      button.setVisibility(View.GONE);
      if(divider != null) {
        divider.setVisibility(View.GONE);
      }
    }
    return false;
  }

  @Override
  public void onClick(View v) {
    // Result codes sent on msg_alert_dialog are -1 positive, -2 negative, -3 neutral, -4 toast
    // button and -5 progress button, each with the serial.
    int vid = v.getId();
    if(vid == R.id.button1) {
      appBus.send(this, R.id.msg_alert_dialog, -1, serial, null);
      // The dismiss flag is read from the intent at click time, so bus command 21, which rewrites
      // EXTRA_DISMISS_ON_POSITIVE, affects later clicks.
      if(getIntent().getBooleanExtra("EXTRA_DISMISS_ON_POSITIVE", true)) {
        DialogBehavior.requireBehavior(this).dismissDialog(false, true);
      }
    } else if(vid == R.id.button2) {
      appBus.send(this, R.id.msg_alert_dialog, -2, serial, null);
      if(getIntent().getBooleanExtra("EXTRA_DISMISS_ON_NEGATIVE", true)) {
        DialogBehavior.requireBehavior(this).dismissDialog(false, true);
      }
    } else if(vid == R.id.button3) {
      if(selectAllMode) {
        if(choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
          ChoiceList listView = multiChoiceView;
          if(listView != null) {
            ListStateManager stateManager = listView.stateManager;
            // Returns without sending anything for a single-choice list (null checkedState) or
            // when the state manager counts no items.
            if(listView.checkedState == null || stateManager.count() <= 0) return;
            boolean[] checkedState = listView.checkedState;
            boolean newValue = false;
            if(checkedState != null) {
              // Select all unless everything is already checked
              for(boolean ch : checkedState) {
                if(!ch) {
                  newValue = true;
                  break;
                } else {
                  newValue = false;
                }
              }
              // Example: [true,false,true] stops at the false entry, so newValue is true and all
              // become checked; [true,true] gives false and all are cleared.
              Arrays.fill(checkedState, 0, checkedState.length, newValue);
              SelectionHelper.setAllChecked(stateManager.getSelection(), newValue, true);
            }
            
            // Reports message 14 carrying the new checked value for all items.
            appBus.send(this, R.id.msg_alert_dialog, 14, serial, newValue? Boolean.TRUE : Boolean.FALSE);
          }
        }
      } else {
        appBus.send(this, R.id.msg_alert_dialog, -3, serial, null);
        if(getIntent().getBooleanExtra("EXTRA_DISMISS_ON_NEUTRAL", true)) {
          DialogBehavior.requireBehavior(this).dismissDialog(false, true);
        }
      }
    } else if(vid == R.id.dialog_toast_button) {
      // The toast button always dismisses, with no extra to turn this off.
      appBus.send(this, R.id.msg_alert_dialog, -4, serial, null);
      DialogBehavior.requireBehavior(this).dismissDialog(false, true);
    } else if(vid == R.id.dialog_progress_button) {
      appBus.send(this, R.id.msg_alert_dialog, -5, serial, null);
    }
  }
  
  @Override
  public boolean canCollapseDialog(boolean fromMainDismiss) {
    // Refuses only when the behavior is in state 2 or the dismissal comes from the main dismiss,
    // and in either case only for a non-cancelable dialog; a cancelable dialog always returns
    // true.
    DialogBehavior behavior = DialogBehavior.requireBehavior(this);
    
    if(behavior.state == 2 && !cancelable) {
      return false;
    }
    return !fromMainDismiss || cancelable;
  }
  
  public void collapseDialog() {
    DialogBehavior.requireBehavior(this).dismissDialog(false, true);
  }
  
  @Override
  public void onItemClick(ItemHolder mh) {
    ChoiceList listView = multiChoiceView;
    if(listView == null) {
      return;
    }
    ItemClickResult icr = new ItemClickResult();
    icr.position = mh.position;
    boolean[] checkedState = listView.checkedState;
    // Multiple choice uses checkedState with a bounds check, single choice compares against
    // checkedIndex. For example, position 2 with checkedIndex 2 gives checked true, and position 5
    // with a 3-entry checkedState gives false.
    icr.checked = checkedState != null? (icr.position >= 0 && icr.position < checkedState.length && checkedState[icr.position]) : icr.position == listView.checkedIndex;
    appBus.send(this, R.id.msg_alert_dialog, 4, serial, icr);
  }
  
  @Override
  public final boolean onItemTouch(ItemHolder mh, View view) {
    return false;
  }
  
  @Override
  public final boolean onItemLongClick(ItemHolder mh, View view) {
    return false;
  }

  @Override
  public final void onItemSelectionChanged(ItemHolder mh) {}
  
  @Override
  public void onDialogGotLayout() {
  }

  @Override
  public void onDialogCollapsed(boolean byBack) {
    // The condition reads as (cancelable && byBack) || collapseMode == 1. For example, a
    // non-cancelable dialog with the default collapseMode 2 closed by back reports 2.
    if(cancelable && byBack || collapseMode == 1) {
      appBus.send(this, R.id.msg_alert_dialog, 1, serial, null);
    } else {
      appBus.send(this, R.id.msg_alert_dialog, 2, serial, null);
    }
  }

  @Override
  public void onBackButtonIntercepted() {
    // A non-cancelable dialog ignores the back button entirely.
    if(cancelable) {
      DialogBehavior.requireBehavior(this).dismissDialog(true, true);
    }
  }

  @Override
  public void onBusMsg(MsgBus bus, int busId, int msgId, int secondsStamp10, Object arg) {
    // The stamp parameter is used as the serial, so commands for other dialogs on the same bus are
    // dropped.
    int serial = secondsStamp10;
    if(busId != R.id.cmd_alert_dialog || serial != this.serial) {
      return;
    }
    switch(msgId) {
    case 1:
    case 2:
      // Stores the command's code so onDialogCollapsed reports it back; an arg of null or TRUE
      // passes all as true, and any other arg passes false.
      collapseMode = msgId;
      boolean all = arg == null || arg == Boolean.TRUE;
      DialogBehavior.requireBehavior(this).dismissDialog(false, all);
      break;
    case 3:
      finish();
      break;
    case 5:
      if(arg instanceof CharSequence) {
        setTitle((CharSequence)arg);
      } else {
        setTitle(null);
      }
      break;
    case 6:
      // Commands 6 and 7 differ only in the cancelable value they set; a non-CharSequence arg
      // gives an empty title.
      cancelable = false;
      DialogBehavior.requireBehavior(this).setDialogTitle(arg instanceof CharSequence? arg.toString() : "");
      break;
    case 7:
      cancelable = true;
      DialogBehavior.requireBehavior(this).setDialogTitle(arg instanceof CharSequence? arg.toString() : "");
      break;
    case 8: {
      if(arg instanceof CharSequence) {
        cancelable = true;
        // The CharSequence form shows a title-only toast for 1000, while ToastParams supplies the
        // icon, message and duration; both forms make the dialog cancelable.
        DialogBehavior.requireBehavior(this).showToast(0, (CharSequence)arg, null, true, 1000);
      } else if(arg instanceof ToastParams) {
        ToastParams args = (ToastParams)arg;
        cancelable = true;
        DialogBehavior.requireBehavior(this).showToast(args.icon, args.title, args.message, true, args.duration);
      }
      break;
    }
    case 10:
      // Only Boolean.TRUE enables the button; null or any other arg disables it.
      findViewById(R.id.button1).setEnabled(arg == Boolean.TRUE);
      break;
    case 16:
      findViewById(R.id.button3).setEnabled(arg == Boolean.TRUE);
      break;
    case 12:
      // Permissions are requested only from API 23 on, with results returned as message 13; on
      // older versions nothing is sent back.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        DisplayModeUtils.requestPermissions(this, (String[])arg);
      }
      break;
    case 17: {
      if(arg instanceof ProgressButtonParams) {
        ProgressButtonParams args = (ProgressButtonParams)arg;
        // textRes is resolved to a string here before it is passed to the progress button.
        DialogBehavior.requireBehavior(this).setProgressButton(args.icon, getString(args.textRes), this);
      }
      break;
    }
    case 18:
      // A null or non-TRUE arg makes the dialog non-cancelable.
      cancelable = arg == Boolean.TRUE;
      break;
    case 19: {
      if(arg instanceof CharSequence) {
        CharSequence message = (CharSequence)arg;
        TextView msg = (TextView)findViewById(R.id.message);
        // The view is missing when the message layout was never inflated, so the command does
        // nothing then; a non-CharSequence arg clears the text.
        if(msg != null) {
          msg.setText(message);
        }
      } else {
        TextView msg = (TextView)findViewById(R.id.message);
        if(msg != null) {
          msg.setText(null);
        }
      }
      break;
    }
    case 26: {
      if(arg instanceof CharSequence) {
        CharSequence message = (CharSequence)arg;
        TextView msg = (TextView)findViewById(R.id.message_hint);
        if(msg != null) {
          msg.setText(message);
        }
      } else {
        TextView msg = (TextView)findViewById(R.id.message_hint);
        if(msg != null) {
          msg.setText(null);
        }
      }
      break;
    }
    case 24:
      if(arg instanceof Boolean) {
        DialogBehavior.requireBehavior(this).show((Boolean)arg);
      }
      break;
    case 25:
      if(arg instanceof Boolean) {
        DialogBehavior.requireBehavior(this).setLoading((Boolean)arg);
      }
      break;
    case 22:
      if(arg instanceof Integer) {
        FastTextView btn = (FastTextView)findViewById(R.id.button1);
        // Replaces the positive button text with a string resource id.
        btn.setTextResource((Integer)arg);
      }
      break;
    case 21:
      if(arg instanceof Boolean) {
        // Rewrites the extra that onClick reads for each positive click.
        getIntent().putExtra("EXTRA_DISMISS_ON_POSITIVE", ((Boolean)arg).booleanValue());
      }
      break;
    case 20: {
      if(arg instanceof MultiChoiceParams) {
        MultiChoiceParams args = (MultiChoiceParams)arg;
        // Moves contentLayout's side padding onto the message and hint views and zeroes it on the
        // layout, so the list can span the full width; after the first time the left padding is 0,
        // so later commands skip this block.
        if(contentLayout.getPaddingLeft() != 0) {
          {
            TextView msg = (TextView)findViewById(R.id.message);
            if(msg != null) {
              msg.setPadding(contentLayout.getPaddingLeft(), msg.getPaddingTop(), contentLayout.getPaddingRight(), contentLayout.getPaddingBottom());
            }
          }
          {
            TextView msg = (TextView)findViewById(R.id.message_hint);
            if(msg != null) {
              msg.setPadding(contentLayout.getPaddingLeft(), msg.getPaddingTop(), contentLayout.getPaddingRight(), contentLayout.getPaddingBottom());
            }
          }
          contentLayout.setPadding(0, contentLayout.getPaddingTop(), 0, 0);
        }
        // Replaces any existing list, and removes it if args.items is null.
        setMultiChoiceItems(args.listHeight, args.items, args.hintItems, args.hintIcons, args.itemIds, args.checkedItems);
      }
      break;
    }
    default:
      break;
    }
  }
  
  public final void setMessageText(final int tvId, final WeakSerialMap messageRefs, CharSequence message) {
    TextView msg = (TextView)findViewById(tvId);
    if(msg != null) {
      // A Spanned from the weak map under this serial takes precedence over the Intent text.
      Reference ref = messageRefs.get(serial);
      if(ref != null) {
        Spanned msgText = (Spanned)ref.get();
        if(msgText != null) {
          message = msgText;
        }
      }
      msg.setText(message);
      if(message instanceof Spanned) {
        // LinkMovementMethod makes links in spans clickable, and is set only for Spanned text.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
      }
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton vp, boolean newValue) {
    appBus.send(this, R.id.msg_alert_dialog, 9, serial, newValue? Boolean.TRUE : Boolean.FALSE);
  }
  
  public final void setMultiChoiceItems(int listHeight, CharSequence[] items, CharSequence[] hintItems, int[] hintIcons, int[] itemIds, boolean[] checkedItems) {
    // Null items remove the current list and clear the field, which turns select-all and
    // item-click reporting into no-ops.
    if(items == null) {
      ChoiceList listView = multiChoiceView;
      if(multiChoiceView != null) {
        contentLayout.removeView(listView);
        
        multiChoiceView = null;
      }
      return;
    }
    
    ChoiceList listView = createChoiceList(R.layout.alertdialog_multichoice2, listHeight);
    
    listView.setData(
        items,
        hintItems,
        hintIcons,
        itemIds
        );
    
    // A null or mismatched-length array is discarded, not merged. For example, 3 items with [true]
    // give three false values; copyOf then pads with false if the list holds more items than that.
    if(checkedItems == null || checkedItems.length != items.length) {
      checkedItems = new boolean[items.length];
    }
    int length = listView.items.size();
    listView.checkedState = checkedItems.length < length? Arrays.copyOf(checkedItems, length) : checkedItems;
    // -1 marks no single selection, so onItemClick uses checkedState.
    listView.checkedIndex = -1;
  }

  public final ChoiceList createChoiceList(int layoutId, int listHeight) {
    // Only one list exists at a time; the old one is removed before a new one is created.
    if(multiChoiceView != null) {
      contentLayout.removeView(multiChoiceView);
      multiChoiceView = null;
    }
    
    ChoiceList listView = new ChoiceList(this, layoutId);
    multiChoiceView = listView;
    
    // listHeight is -1 when EXTRA_LIST_HEIGHT is absent.
    FastLayoutParams lp = new FastLayoutParams(-1, listHeight);
    // These are the same flags given to a weak custom view whose params are not FastLayoutParams.
    lp.stateFlags |= 0x6000000;
    contentLayout.addView(listView, lp);

    // The host is this activity, which implements ItemClickListener.
    listView.host = this;
    return listView;
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards every activity result as message 11, wrapped in ActivityResult.
    appBus.send(this, R.id.msg_alert_dialog, 11, serial, new ActivityResult(this, requestCode, resultCode, data));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Forwards permission results as message 13 without calling super.
    appBus.send(this, R.id.msg_alert_dialog, 13, serial, new PermissionResult(permissions, grantResults));
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Message 15 tells the sender that the window is attached.
    appBus.send(this, R.id.msg_alert_dialog, 15, serial, null);
  }

  @Override
  public final void onStart() {
    super.onStart();
    // Updated on each start, so getLastStarted returns the most recently started instance.
    lastStarted = new WeakReference(this);
  }


  /**
   * Dialog type codes chosen in applySkinTheme; dialogType stays 0 until one is chosen.
   */
  private static class DT {
    static final int TOAST = 1;
    static final int MESSAGE = 2;
    static final int LIST = 3;
    static final int MESSAGE_VERT_BUTTONS = 4;
    static final int MESSAGE_NO_TITLE = 5;
    static final int MESSAGE_NO_TITLE_VERT_BUTTONS = 6;
    static final int CUSTOM_NO_PADDING = 7;
    static final int CUSTOM_NO_PADDING_NO_TITLE = 8;
  }
}
