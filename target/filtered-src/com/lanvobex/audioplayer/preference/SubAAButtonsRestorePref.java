package com.lanvobex.audioplayer.preference;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.common.BaseActivity;
import com.lanvobex.widget.app.PseudoAlertDialog;

/**
 * Settings entry that asks for confirmation before restoring the default player buttons.
 */
public final class SubAAButtonsRestorePref extends RawTextPreference {

    public static final int MODE = 0;

    public SubAAButtonsRestorePref(final Context context, final AttributeSet attrs) {
        super(context, attrs, true);

        com.lanvobex.widget.player.m.А(this, true);

        setOnPreferenceClickListener(new t3(1));
    }

    @Override public void onActivityStart() {
    }
    @Override public void onActivityStop() {
    }
    @Override public void onActivityResume() {
    }

    @Override
    public int getDp(final int dp) {

        return coil.size.K.В(this, dp);
    }

    @Override
    public final void onClick() {
        if (А()) return;

        // The dialog needs this activity type as its host; with any other activity, or none, the
        // click does nothing.
        Activity activity = BaseActivity.getLastStartedNonTempActivity();
        if (activity instanceof com.lanvobex.widget.app.u420) {
            final com.lanvobex.widget.app.u420 baseActivity = (com.lanvobex.widget.app.u420)activity;
            // The positive button does not dismiss the dialog by itself, so its handler gets this
            // preference. Cancel has no handler.
            new PseudoAlertDialog.Builder(baseActivity)
                    .setTitle(R.string.restore_defaults_short)
                    .setMessage(R.string.restore_player_buttons_q)
                    .setDismissOnPositive(false)
                    .setPositiveButton(R.string.restore, new com.lanvobex.audioplayer.dialogs.u421(12, this))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }
}
