/*
 * Shows short toasts when the player's repeat, shuffle or visualization mode changes. While
 * attached to a window it subscribes to the player command bus, and it unsubscribes on detach.
 * onBusMsg turns matching commands into showModeToast calls and hands every other message to
 * MsgBusFrameLayout. showModeToast loads each mode's label array into one of three cached
 * ToastLabelSet slots, picks the icon for the mode index from a typed array, resolving theme
 * attributes, and then calls showToast.
 */
package com.lanvobex.widget.app;

import internal.MsgBusFrameLayout;
import internal.AnimSettings;
import internal.FeatureFlags;
import internal.ToastLabelSet;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;

public class ToastFrameLayout extends MsgBusFrameLayout {
    /**
     * Placeholder until attach, so onDetachedFromWindow can call unsubscribe without a null check.
     */
    public MsgBus msgBus = MsgBus.EMPTY;

    public ToastFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

        toastLayout = true;
    }

    // Lazily created label sets: 0 - repeat, 1 - shuffle, 2 - vis
    public final ToastLabelSet[] slots = new ToastLabelSet[3];

    /**
     * A slot's labels and icon array are fixed on first use, so later calls with another labelsId
     * or iconsId for the same slot reuse the cached ones.
     */
    public final void showModeToast(int idx, int slotIdx, int labelsId, int iconsId, boolean dismiss, CharSequence iconDesc, int autoDismissDelay) {
        ToastLabelSet ls = slots[slotIdx];
        if (ls == null) {
            ls = new ToastLabelSet((byte) 0, 5);
            slots[slotIdx] = ls;

            ls.labels = getResources().getStringArray(labelsId);
            if (iconsId != 0) {
                ls.iconsRes = iconsId;
            }
        }
        final int iconId;
        if (ls.iconsRes != 0) {
            final TypedArray tarray = getResources().obtainTypedArray(ls.iconsRes);
            // An index past the end of the icon array gives icon 0; the typed array is recycled on
            // both paths.
            if (idx < tarray.length()) {
                final TypedValue value = tarray.peekValue(idx);
                if (value.type == TypedValue.TYPE_ATTRIBUTE) {
                    // Theme attribute, resolve through the current theme
                    Context context = getContext();
                    // resolveAttribute writes its result into the same TypedValue it was read
                    // from.
                    context.getTheme().resolveAttribute(value.data, value, true);
                    iconId = value.resourceId;
                } else {
                    // Resolve as normal resource id
                    iconId = tarray.getResourceId(idx, 0);
                }

                tarray.recycle();
            } else { // no icon
                iconId = 0;
                tarray.recycle();
            }
        } else {
            iconId = 0;
        }
        // Checked after the icon lookup: an index outside the label array shows no toast.
        if (idx < 0 || idx >= ((String[])ls.labels).length) {
            return;
        }
        if (dismiss) {
            // When dismiss is set, any description passed in is replaced by the long-press hint.
            iconDesc = getContext().getString(R.string.long_press_for_more_options);
        }
        showToast(iconId, -1, ((String[])ls.labels)[idx], iconDesc, autoDismissDelay, null, false);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();

        msgBus = MsgBusHelper.fromContextOrThrow(getContext(), R.id.bus_player_cmd);
        msgBus.subscribe(this);
    }

    @Override
    public final void onBusMsg(MsgBus bus, int what, int arg1, int arg2, Object obj) {
        if (what == R.id.cmd_player_set_repeat_mode) {
            // arg1 is the mode index; a toast appears only when arg2 is 1.
            if (arg2 == 1) {
                showModeToast(arg1, 0, R.array.repeat_modes_summary, R.array.repeat_icons_32dp, true, null, 0);
            }
        } else if (what == R.id.cmd_player_set_shuffle_mode || what == R.id.cmd_player_gui_show_toast_for_shuffle_mode) { // Just show toast for what == cmd_player_gui_show_toast_for_shuffle_mode
            boolean streamChange = what == R.id.cmd_player_set_shuffle_mode;
            // The set command shows a toast only when arg2 is 1, the show-toast command always;
            // only the latter may pass a CharSequence in obj as description, and only the former
            // adds the long-press hint.
            if (arg2 == 1 || !streamChange) {
                showModeToast(arg1, 1, R.array.shuffle_modes_long, R.array.shuffle_icons_32dp, streamChange, !streamChange && obj instanceof CharSequence? (CharSequence) obj: null, 0);
            }
        } else if (what == R.id.cmd_gui_set_vis_mode) {
            if (arg2 == 1) {
                int autoDismiss = 0;
                // A non-zero arg1 advances visMode by one and, while the new value is below 9,
                // sets auto-dismiss to 3000 ms times arg1: with arg1 2 and visMode 3, next is 4
                // and the delay 6000 ms; arg1 0 keeps the delay at 0.
                if (arg1 != 0) {
                    AnimSettings settings = FeatureFlags.animSettings;
                    int next = settings.visMode + 1;
                    settings.setVisMode(next);
                    if (next < 9) {
                        autoDismiss = 3000 * arg1;
                    }
                }
                showModeToast(arg1, 2, R.array.vis_modes_long, R.array.vis_icons_32dp, true, null, autoDismiss);
            }
        } else {
            super.onBusMsg(bus, what, arg1, arg2, obj);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Undoes the subscribe made in onAttachedToWindow.
        msgBus.unsubscribe(this);

        super.onDetachedFromWindow();
    }
}
