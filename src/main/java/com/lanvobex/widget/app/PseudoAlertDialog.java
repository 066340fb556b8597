/*
 * Builds an alert dialog that is shown as a separate activity rather than as a window of the
 * caller. The Builder writes texts, resource ids and flags as extras on an Intent aimed at
 * AlertDialogActivity and keeps listeners in its own fields. Objects that are not sent in the
 * Intent (a Drawable icon, a View, a Spanned message) go into static weak maps keyed by the
 * builder's serial number. show() registers the builder in the support object's builders map under
 * that serial and starts the activity. Most later changes to a live dialog are messages posted on
 * the support's bus with R.id.cmd_alert_dialog, a numeric command code and the serial, which is
 * how the receiver finds the matching dialog.
 */
package com.lanvobex.widget.app;

import support.AlertDialogSupport;
import support.ActivityHost;
import internal.ToastParams;
import internal.ProgressButtonParams;
import internal.MultiChoiceParams;
import internal.PermissionResultListener;
import internal.ActivityResultListener;
import internal.WeakSerialMap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ListView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.PseudoAlertDialogAPI;

import java.lang.ref.WeakReference;

/**
 * The methods that post commands cast support to AlertDialogSupportImpl, so the host's
 * getAlertDialogSupport must return that implementation or those calls fail with
 * ClassCastException.
 */
public class PseudoAlertDialog implements PseudoAlertDialogAPI {
    /**
     * Static and shared by all dialogs; each entry is keyed by a builder serial and holds a
     * WeakReference, so the Drawable can be collected once nothing else references it.
     */
    public static final WeakSerialMap iconMap = new WeakSerialMap();
    /**
     * Same scheme as iconMap, for a View; getView() reads it back by serial.
     */
    public static final WeakSerialMap viewMap = new WeakSerialMap();
    /**
     * Holds a WeakReference to a Spanned message, written only by
     * Builder.setMessage(CharSequence); the text itself is also sent in the Intent.
     */
    public static final WeakSerialMap spannedMap = new WeakSerialMap();
    public static final WeakSerialMap extraMap = new WeakSerialMap();

    /**
     * Each Builder takes the current value as its serial and then increments it, so the first
     * builder gets 1 and each later one in the process gets a new number.
     */
    public static int serialCounter = 1;

    public final Activity activity;
    public final Builder builder;
    public final AlertDialogSupport support;

    /**
     * Returns null for any context that is not both an Activity and an ActivityHost, such as an
     * application context.
     */
    public static Activity getHostIfCompatible(Context context) {
        return isCompatibleHost(context)? (Activity) context: null;
    }

    public static boolean isCompatibleHost(Context context) {
        return context instanceof Activity && context instanceof ActivityHost;
    }

    /**
     * The activity argument serves for string and resource lookups in the methods below; the
     * support object comes from the builder's host instead.
     */
    public PseudoAlertDialog(Activity activity, Builder builder) {
        this.activity = activity;
        this.builder = builder;
        support = builder.host.getAlertDialogSupport();
    }

    /**
     * The intent carries the values that can be sent, while listeners stay in fields here; after
     * show() this same object sits in the support's builders map, so listener fields changed on it
     * later are the ones reachable through that map.
     */
    public static class Builder implements BuilderAPI {
        public final Intent intent;
        public int mSerial;

        public final ActivityHost host;
        public final Activity activity;

        public OnClickListener negativeListener;

        public OnClickListener positiveListener;
        public OnClickListener neutralListener;
        public OnCancelListener cancelListener;

        public OnDismissListener dismissListener;
        public OnClickListener itemsListener;
        public ActivityResultListener activityResultListener;
        public OnShowListener showListener;
        public PermissionResultListener permissionListener;

        public OnClickListener progressListener;
        public OnClickListener toastListener;
        public OnMultiChoiceClickListener checkboxListener;
        public OnMultiChoiceClickListener multiChoiceListener;

        /**
         * Set by create(); isShowing() reports true once this is non-null.
         */
        public PseudoAlertDialog dialog;

        public Builder(ActivityHost host) {
            this.host = host;

            activity = host.getActivityForAlertDialogSupport();

            intent = new Intent();
            // An explicit component in the caller's own package, so the intent always opens this
            // app's AlertDialogActivity.
            intent.setComponent(new ComponentName(activity.getPackageName(), AlertDialogActivity.class.getName()));

            BasePowerWidgetActivity.addParentActivityIntentInfo(activity, intent);
            // The serial is fixed here and reused as the key for the weak maps, the builders map
            // and every bus command.
            mSerial = serialCounter++;
            intent.putExtra("EXTRA_SERIAL", mSerial); // note, not yet sent, will later send through regular Activity#startActivity()
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public Builder setIconAttribute(int attrId) {
            TypedValue out = new TypedValue();
            // The true argument follows references, so an attribute that points to another
            // attribute ends at a resource id; if the theme lacks the attribute, resourceId stays
            // 0 and 0 is sent.
            activity.getTheme().resolveAttribute(attrId, out, true);
            int resId = out.resourceId;
            intent.putExtra("EXTRA_ICON", resId);
            return this;
        }

        @Override
        public Builder setIcon(int iconId) {
            intent.putExtra("EXTRA_ICON", iconId);
            return this;
        }

        @Override
        public Builder setIcon(Drawable icon) {
            // The Drawable is not put in the Intent; only a flag is sent, and the Drawable stays
            // reachable through iconMap under this serial.
            iconMap.put(mSerial, new WeakReference<Drawable>(icon));
            intent.putExtra("EXTRA_HAS_WEAK_MAP_ICON", true);
            return this;
        }

        @Override
        public Builder setTitle(int titleId) {
            // getText keeps any styling in the resource string, unlike getString.
            CharSequence title = activity.getText(titleId);
            intent.putExtra("EXTRA_TITLE", title);
            return this;
        }

        @Override
        public Builder setTitle(CharSequence title) {
            intent.putExtra("EXTRA_TITLE", title);
            return this;
        }

        @Override
        public Builder setMessage(int messageId) {
            // Text from getText is not added to spannedMap even when styled; only
            // setMessage(CharSequence) does that.
            final CharSequence message = activity.getText(messageId);
            intent.putExtra("EXTRA_MESSAGE", message);
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message) {
            intent.putExtra("EXTRA_MESSAGE", message);
            // Intent extras keep only parcelable spans, so a reference to the original Spanned is
            // stored as well to keep its full styling.
            if (message instanceof Spanned) {
                spannedMap.put(mSerial, new WeakReference<CharSequence>(message));
            }
            return this;
        }

        @Override
        public Builder setBackgroundShim(boolean bg) {
            intent.putExtra("EXTRA_BG", bg);
            return this;
        }

        /**
         * Each button setter stores the text in the Intent and the listener on the builder;
         * calling it again replaces both.
         */
        @Override
        public Builder setPositiveButton(int textId, OnClickListener listener) {
            final CharSequence positiveButton = activity.getText(textId);
            intent.putExtra("EXTRA_POSITIVE_BUTTON", positiveButton);
            this.positiveListener = listener;
            return this;
        }

        @Override
        public Builder setNeutralButton(int textId, OnClickListener listener) {
            final CharSequence neutralButton = activity.getText(textId);
            intent.putExtra("EXTRA_NEUTRAL_BUTTON", neutralButton);
            this.neutralListener = listener;
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, OnClickListener listener) {
            final CharSequence negativeButton = activity.getText(textId);
            intent.putExtra("EXTRA_NEGATIVE_BUTTON", negativeButton);
            this.negativeListener = listener;
            return this;
        }

        @Override
        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            intent.putExtra("EXTRA_POSITIVE_BUTTON", text);
            this.positiveListener = listener;
            return this;
        }

        @Override
        public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            intent.putExtra("EXTRA_NEUTRAL_BUTTON", text);
            this.neutralListener = listener;
            return this;
        }

        @Override
        public Builder setDismissOnPositive(boolean d) {
            intent.putExtra("EXTRA_DISMISS_ON_POSITIVE", d);
            return this;
        }

        @Override
        public Builder setDismissOnNeutral(boolean d) {
            intent.putExtra("EXTRA_DISMISS_ON_NEUTRAL", d);
            return this;
        }

        @Override
        public Builder setDismissOnNegative(boolean d) {
            intent.putExtra("EXTRA_DISMISS_ON_NEGATIVE", d);
            return this;
        }

        @Override
        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            intent.putExtra("EXTRA_NEGATIVE_BUTTON", text);
            this.negativeListener = listener;
            return this;
        }

        @Override
        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            cancelListener = onCancelListener;
            return this;
        }

        @Override
        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            this.dismissListener = onDismissListener;
            return this;
        }

        @Override
        public Builder setOnItemSelectedListener(OnItemSelectedListener listener) {
            return this;
        }

        @Override
        public Builder setCancelable(boolean cancelable) {
            intent.putExtra("EXTRA_CANCELABLE", cancelable);
            return this;
        }

        @Override
        public Builder setItems(CharSequence[] items, OnClickListener listener) {
            // EXTRA_ITEMS and itemsListener are shared with the other setItems and with
            // setSingleChoiceItems, so the last of these calls wins.
            intent.putExtra("EXTRA_ITEMS", items);
            this.itemsListener = listener;
            return this;
        }

        @Override
        public Builder setItems(int itemsId, OnClickListener listener) {
            final CharSequence[] items = activity.getResources().getTextArray(itemsId);
            intent.putExtra("EXTRA_ITEMS", items);
            this.itemsListener = listener;
            return this;
        }

        @Override
        public Builder setCheckbox(CharSequence text, OnMultiChoiceClickListener listener) {
            // Passes a null hint, which is still written to the Intent.
            return setCheckbox(text, null, listener);
        }

        @Override
        public Builder setCheckbox(int textId, OnMultiChoiceClickListener listener) {
            return setCheckbox(textId, 0, listener);
        }

        /**
         * @param hintId   if 0, no hint is set
         */
        public Builder setCheckbox(int textId, int hintId, OnMultiChoiceClickListener listener) {
            Context context = activity;
            return setCheckbox(context.getText(textId), hintId != 0 ? context.getText(hintId) : null, listener);
        }

        public Builder setCheckbox(CharSequence text, CharSequence hint, OnMultiChoiceClickListener listener) {
            intent.putExtra("EXTRA_CHECKBOX", text);
            // A null hint is stored as an extra with a null value rather than left out.
            intent.putExtra("EXTRA_CHECKBOX_HINT", hint);
            checkboxListener = listener;
            return this;
        }

        @Override
        public Builder setSingleChoiceItems(int itemsId, int checkedItem, OnClickListener listener) {
            final CharSequence[] items = activity.getResources().getTextArray(itemsId);
            intent.putExtra("EXTRA_ITEMS", items);
            this.itemsListener = listener;
            intent.putExtra("EXTRA_CHECKED_ITEM", checkedItem);
            // Marks the list as single-choice; checkedItem is sent as given, with no range check
            // here.
            intent.putExtra("EXTRA_CHOICE_MODE", ListView.CHOICE_MODE_SINGLE);
            return this;
        }

        @Override
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, OnClickListener listener) {
            intent.putExtra("EXTRA_ITEMS", items);
            this.itemsListener = listener;
            intent.putExtra("EXTRA_CHECKED_ITEM", checkedItem);
            intent.putExtra("EXTRA_CHOICE_MODE", ListView.CHOICE_MODE_SINGLE);
            return this;
        }

        /**
         * Also writes EXTRA_ITEMS and EXTRA_CHOICE_MODE, so it overrides an earlier setItems or
         * setSingleChoiceItems; its listener goes to multiChoiceListener, not itemsListener.
         */
        public Builder setMultiChoiceItems(CharSequence[] items, CharSequence[] hintItems, int[] hintIcons, boolean[] checkedItems, int[] itemIds, OnMultiChoiceClickListener listener) {
            intent.putExtra("EXTRA_ITEMS", items);
            intent.putExtra("EXTRA_HINT_ITEMS", hintItems);
            intent.putExtra("EXTRA_HINT_ICONS", hintIcons);
            intent.putExtra("EXTRA_ITEM_IDS", itemIds);
            this.multiChoiceListener = listener;

            intent.putExtra("EXTRA_CHECKED_ITEMS", checkedItems);
            intent.putExtra("EXTRA_CHOICE_MODE", ListView.CHOICE_MODE_MULTIPLE);
            return this;
        }

        @Override
        public Builder setView(int view) {
            // A layout resource id; it can coexist with a View set through setView(View), and this
            // builder does not choose between them.
            intent.putExtra("EXTRA_VIEW", view);

            return this;
        }

        @Override
        public Builder setView(View view) {
            // With null, the map entry is removed but a flag set by an earlier call stays in the
            // Intent, so getView() then returns null.
            if (view != null) {
                viewMap.put(mSerial, new WeakReference<View>(view));
                intent.putExtra("EXTRA_HAS_WEAK_MAP_VIEW", true);
            } else {
                viewMap.remove(mSerial);
            }
            return this;
        }

        @Override
        public Builder setProgressButton(int iconId, int textId, OnClickListener listener) {
            // The icon id is sent raw, while the text is resolved here with getText.
            intent.putExtra("EXTRA_PROGRESS_BUTTON_ICON", iconId);
            final CharSequence text = activity.getText(textId);
            intent.putExtra("EXTRA_PROGRESS_BUTTON_TEXT", text);
            this.progressListener = listener;

            return this;
        }

        @Override
        public Builder setToastButton(int iconId, int textId, OnClickListener listener) {
            intent.putExtra("EXTRA_TOAST_BUTTON_ICON", iconId);
            final CharSequence text = activity.getText(textId);
            intent.putExtra("EXTRA_TOAST_BUTTON_TEXT", text);
            this.toastListener = listener;

            return this;
        }

        public Builder setOnShowListener(OnShowListener listener) {
            showListener = listener;

            return this;
        }

        public Builder setListHeightSmall(boolean small) {
            if (small) {
                // The dimension is turned into pixels with this activity's resources; passing
                // false removes the extra, including one set by setListHeight.
                setListHeight(getContext().getResources().getDimensionPixelSize(R.dimen.AlertDialog_smallList_height));
            } else {
                intent.removeExtra("EXTRA_LIST_HEIGHT");
            }
            return this;
        }

        public Builder setListHeight(int heightPixels) {
            intent.putExtra("EXTRA_LIST_HEIGHT", heightPixels);
            return this;
        }

        @Override
        public Builder setPreferVerticalButtons(boolean prefer) {
            intent.putExtra("EXTRA_PREFER_VERTICAL_BUTTONS", prefer);
            return this;
        }

        public Builder setPreferGravity(int gravity) {
            intent.putExtra("EXTRA_PREFER_GRAVITY", gravity);
            return this;
        }

        @Override
        public Builder setAutoDismissDelay(int millis) {
            intent.putExtra("EXTRA_AUTODISMISS_DELAY", millis);
            return this;
        }

        public Builder setOnActivityResultListener(ActivityResultListener arl) {
            activityResultListener = arl;
            return this;
        }

        public Builder setOnActivityRequestPermissionResultListener(PermissionResultListener par) {
            permissionListener = par;
            return this;
        }

        public Builder setCustomNoPadding(boolean noPadding) {
            intent.putExtra("EXTRA_CUSTOM_NO_PADDING", noPadding);
            return this;
        }

        @Override
        public PseudoAlertDialog create() {
            // Only builds the wrapper and records it on the builder; nothing is shown or
            // registered until show().
            final PseudoAlertDialog dialog = new PseudoAlertDialog(activity, this);
            this.dialog = dialog;

            return dialog;
        }

        /**
         * Convenient method for create().show(animated)
         */
        @Override
        public PseudoAlertDialog show(boolean animated) {
            final PseudoAlertDialog dialog = create();
            dialog.show(animated);

            return dialog;
        }

        @Override
        public PseudoAlertDialog show() {
            // Animated by default.
            return show(true);
        }
    }

    public View getView() {
        // Unchecked cast: entries for a serial in viewMap are written only by setView(View),
        // always as WeakReference<View>.
        final WeakReference<View> viewRef = (WeakReference<View>) viewMap.get(builder.mSerial);
        if (viewRef != null) {
            // Null when no View was set or when the View has already been collected.
            return viewRef.get();
        }
        return null;
    }

    /**
     * True from create() on, whether or not show() was called, until AlertDialogSupportImpl hears the dialog close.
     */
    @Override
    public boolean isShowing() {
        return builder.dialog != null;
    }

    @Override
    public void show() {
        show(true);
    }

    @Override
    public void cancel() {
        AlertDialogSupportImpl supportImpl = (AlertDialogSupportImpl) support;
        // Code 1 with no payload, posted with supportImpl as sender, while several methods below
        // post with this dialog as sender.
        supportImpl.msgBus.post(supportImpl, R.id.cmd_alert_dialog, 1, builder.mSerial, null);
    }

    @Override
    public void dismiss() {
        // Passes true for postLoopFinish.
        dismiss(true);
    }

    @Override
    public void show(boolean animated) {
        AlertDialogSupportImpl supportImpl = (AlertDialogSupportImpl) support;
        // The activity comes from the support object, not this.activity, and is cast to
        // ActivityHost next, so it must implement that interface; its helper is prepared before
        // the dialog activity is started.
        Activity activity = supportImpl.activity;

        ((ActivityHost) activity).getActivityHelper().prepare();

        Builder builder = this.builder;
        // send through regular Activity.startActivity
        final Intent intent = builder.intent;
        // The choice travels as an extra and, when false, also as a flag that makes the system
        // skip the transition.
        intent.putExtra("EXTRA_ANIM", animated);
        if (!animated) {
            // The flag is only added, never cleared, so it stays on this builder's intent for any
            // later show call.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        // Registered before startActivity so the builder, with its listeners, is already in the
        // map under the serial the started activity receives in EXTRA_SERIAL.
        supportImpl.builders.put(builder.mSerial, builder);
        activity.startActivity(intent);
    }

    @Override
    public PseudoAlertDialogAPI toProgress(int msgId) {
        return toProgress(msgId, false);
    }

    @Override
    public PseudoAlertDialogAPI toProgress(int msgId, boolean indeterminate) {
        // The message is resolved from this.activity before delegating.
        return toProgress(activity.getString(msgId), indeterminate);
    }

    @Override
    public PseudoAlertDialogAPI toProgress(String msg) {
        return toProgress(msg, false);
    }

    /**
     * Posts code 7 when indeterminate and 6 otherwise, with the message string as payload and this
     * dialog as sender.
     */
    @Override
    public PseudoAlertDialogAPI toProgress(String msg, boolean indeterminate) {
        ((AlertDialogSupportImpl) support).msgBus.post(this, R.id.cmd_alert_dialog, indeterminate ? 7 : 6, builder.mSerial, msg);
        return this;
    }

    /**
     * Posts code 24 with forceShow boxed as a Boolean payload.
     */
    public PseudoAlertDialog toNormal(boolean forceShow) {
        ((AlertDialogSupportImpl) support).msgBus.post(this, R.id.cmd_alert_dialog, 24, builder.mSerial, forceShow);
        return this;
    }

    /**
     * Same as {#toNormal(forceShow=true)}
     */
    public PseudoAlertDialog toNormal() {
        return toNormal(true);
    }

    /**
     * Posts code 8 with the bare CharSequence, while the four-argument form posts the same code 8
     * with a ToastParams, so the receiver tells them apart by payload type.
     */
    @Override
    public PseudoAlertDialogAPI toToast(CharSequence msg) {
        ((AlertDialogSupportImpl) support).msgBus.post(this, R.id.cmd_alert_dialog, 8, builder.mSerial, msg);
        return this;
    }

    @Override
    public PseudoAlertDialogAPI toToast(int msgId) {
        return toToast(activity.getString(msgId));
    }

    /**
     * @param subMsgId if 0, it means there is no such text
     */
    @Override
    public PseudoAlertDialogAPI toToast(int msgId, int subMsgId) {
        final Context context = activity;
        // Icon 0 and duration -1 are passed; -1 is not 0, so the one-second default below does not
        // apply and -1 reaches ToastParams unchanged.
        return toToast(0, context.getString(msgId), subMsgId != 0 ? context.getString(subMsgId) : null, -1);
    }

    /**
     * @param subMsgId if 0, it means there is no such text
     */
    @Override
    public PseudoAlertDialogAPI toToast(int msgId, int subMsgId, int duration) {
        final Context context = activity;
        return toToast(0, context.getString(msgId), subMsgId != 0 ? context.getString(subMsgId) : null, duration);
    }

    /**
     * @param subMsgId if 0, it means there is no such text
     */
    @Override
    public PseudoAlertDialogAPI toToast(int iconId, int msgId, int subMsgId, int duration) {
        final Context context = activity;
        return toToast(iconId, context.getString(msgId), subMsgId != 0 ? context.getString(subMsgId) : null, duration);
    }

    /**
     * @param duration if 0, one second is used
     */
    @Override
    public PseudoAlertDialogAPI toToast(int iconId, CharSequence msgId, CharSequence subMsg, int duration) {
        // Only exactly 0 is replaced, becoming 1000 ms; -1 or any other value goes through as
        // given.
        if (duration == 0) duration = 1 * 1000;
        // Bundles icon, title, sub-message and duration into one payload for code 8.
        final ToastParams toast = new ToastParams();
        toast.icon = iconId;
        toast.title = msgId;
        toast.message = subMsg;
        toast.duration = duration;
        ((AlertDialogSupportImpl) support).msgBus.post(this, R.id.cmd_alert_dialog, 8, builder.mSerial, toast);
        return this;
    }

    /**
     * Code 12 with the permission array as payload.
     */
    public void requestPermissions(String[] permissions) {
        ((AlertDialogSupportImpl) support).msgBus.post(this, R.id.cmd_alert_dialog, 12, builder.mSerial, permissions);
    }

    public PseudoAlertDialog setPositiveButton(int textId, OnClickListener listener) {
        AlertDialogSupportImpl supportImpl = (AlertDialogSupportImpl) support;
        // The listener goes straight onto the shared builder; only the text resource id,
        // unresolved, is posted with code 22.
        builder.positiveListener = listener;
        supportImpl.msgBus.post(supportImpl, R.id.cmd_alert_dialog, 22, builder.mSerial, textId);
        return this;
    }

    public PseudoAlertDialog setMessage(CharSequence message) {
        AlertDialogSupportImpl supportImpl = (AlertDialogSupportImpl) support;
        // Code 19; unlike Builder.setMessage, a Spanned message is not added to spannedMap here.
        supportImpl.msgBus.post(supportImpl, R.id.cmd_alert_dialog, 19, builder.mSerial, message);
        return this;
    }

    public PseudoAlertDialog setMessageHint(int messageId) {
        // Resolved with getText so styling is kept, then posted with code 26.
        final CharSequence message = activity.getText(messageId);
        AlertDialogSupportImpl supportImpl = (AlertDialogSupportImpl) support;
        supportImpl.msgBus.post(supportImpl, R.id.cmd_alert_dialog, 26, builder.mSerial, message);
        return this;
    }

    public PseudoAlertDialog setTitle(int titleId) {
        // getString returns plain text, so styling in the resource is lost, unlike
        // Builder.setTitle(int); posted with code 5.
        final String title = activity.getString(titleId);
        AlertDialogSupportImpl supportImpl = (AlertDialogSupportImpl) support;
        supportImpl.msgBus.post(supportImpl, R.id.cmd_alert_dialog, 5, builder.mSerial, title);
        return this;
    }

    public PseudoAlertDialog setMultiChoiceItems(int checkMode, CharSequence[] items, CharSequence[] hintItems, int[] hintIcons, boolean[] checkedItems, int[] itemIds, OnMultiChoiceClickListener listener) {
        // Packs all arrays into one MultiChoiceParams, sent with code 20 after the builder's
        // listener is replaced.
        final MultiChoiceParams mcp = new MultiChoiceParams(items);
        mcp.hintItems = hintItems;
        mcp.hintIcons = hintIcons;
        mcp.checkedItems = checkedItems;
        mcp.itemIds = itemIds;
        mcp.listHeight = checkMode;

        AlertDialogSupportImpl supportImpl = (AlertDialogSupportImpl) support;
        builder.multiChoiceListener = listener;

        supportImpl.msgBus.post(supportImpl, R.id.cmd_alert_dialog, 20, builder.mSerial, mcp);

        return this;
    }

    public PseudoAlertDialog setProgressButton(int iconId, int textId, OnClickListener listener) {
        AlertDialogSupportImpl supportImpl = (AlertDialogSupportImpl) support;
        builder.progressListener = listener;
        // Icon and text ids are sent unresolved in ProgressButtonParams with code 17.
        supportImpl.msgBus.post(supportImpl, R.id.cmd_alert_dialog, 17, builder.mSerial, new ProgressButtonParams(iconId, textId));
        return this;
    }

    /**
     * Code 10 with a boxed Boolean; the neutral button uses code 16 below.
     */
    @Override
    public PseudoAlertDialogAPI setPositiveButtonEnabled(boolean enabled) {
        ((AlertDialogSupportImpl) support).msgBus.post(this, R.id.cmd_alert_dialog, 10, builder.mSerial, enabled);
        return this;
    }

    public PseudoAlertDialogAPI setNeutralButtonEnabled(boolean enabled) {
        ((AlertDialogSupportImpl) support).msgBus.post(this, R.id.cmd_alert_dialog, 16, builder.mSerial, enabled);
        return this;
    }

    /**
     * Code 18; returns this dialog typed as PseudoAlertDialog for chaining.
     */
    @Override
    public PseudoAlertDialog setCancelable(boolean canCancel) {
        ((AlertDialogSupportImpl) support).msgBus.post(this, R.id.cmd_alert_dialog, 18, builder.mSerial, canCancel);
        return this;
    }

    @Override
    public void dismiss(boolean postLoopFinish) {
        AlertDialogSupportImpl supportImpl = (AlertDialogSupportImpl) support;
        // Code 2 with the flag boxed as a Boolean payload.
        supportImpl.msgBus.post(supportImpl, R.id.cmd_alert_dialog, 2, builder.mSerial, postLoopFinish);
    }

    /**
     * Makes the dialog cancelable, then dismisses it.
     */
    @Override
    public PseudoAlertDialogAPI forceDismiss(boolean postLoopFinish) {
        // Both steps are bus posts, with setCancelable posted first.
        setCancelable(true);
        dismiss(postLoopFinish);
        return this;
    }

    @Override
    public PseudoAlertDialogAPI forceDismiss() {
        return forceDismiss(true);
    }

    public PseudoAlertDialog setDismissOnPositive(boolean dismissOnButtons) {
        AlertDialogSupportImpl supportImpl = (AlertDialogSupportImpl) support;
        // Code 21 with the flag as payload; there is no live counterpart here for the neutral and
        // negative buttons.
        supportImpl.msgBus.post(supportImpl, R.id.cmd_alert_dialog, 21, builder.mSerial, dismissOnButtons);
        return this;
    }

    public PseudoAlertDialog setOnDismissListener(OnDismissListener listener) {
        // No bus message: this builder is the object show() put in the builders map, so the new
        // listener is found there.
        builder.dismissListener = listener;

        return this;
    }
}
