package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBusHelper;

/**
 * Settings entry that leaves settings, opens the main player UI and then starts editing of the
 * player buttons.
 */
public final class SubAAButtonsRedirPref extends RawTextPreference {

    public static final int MODE = 0;

    public SubAAButtonsRedirPref(final Context context, final AttributeSet attrs) {
        super(context, attrs, true);

        com.lanvobex.widget.player.m.А(this, true);

        setOnPreferenceClickListener(new t3(0));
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

        // Close settings
        MsgBusHelper.fromContextOrThrow(getContext(), R.id.bus_app_cmd).В(SubAAButtonsRedirPref.this, R.id.cmd_app_close_settings, 0, 0, null);

        // Open player UI
        final Intent intent = new Intent().setAction("com.lanvobex.audioplayer.ACTION_OPEN_MAIN");

        // Navigation goes through the GUI bus with an action-only intent, after settings were
        // asked to close.
        MsgBusHelper.fromContextOrThrow(getContext(), R.id.bus_gui).B(SubAAButtonsRedirPref.this, R.id.cmd_navigation_intent, 0, 0, intent);

        // Sent last so button editing begins only after the player UI has been requested.
        MsgBusHelper.fromContextOrThrow(getContext(), R.id.sub_aa_buttons).post(R.id.cmd_gui_begin_button_edit, 0, 0, null);
    }
}
