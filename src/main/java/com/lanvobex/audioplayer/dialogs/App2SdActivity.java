/*
 * Shows a two-button dialog that invites the user to install a separate widget pack package, and
 * decides when to show it. showFirstRunDialog acts only while Application.showApp2SdDialog is set:
 * it clears the flag, records app2sd_shown in preferences, and launches the dialog only when the
 * package lookup fails. In the dialog, OK opens the package's store page and Cancel just closes.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;

public class App2SdActivity extends BaseDialogActivity implements View.OnClickListener {
        @Override
        public void onCreate(Bundle icicle) {
                super.onCreate(icicle);
                try {
                        // Builds the shared dialog frame first, then inflates the body into its
                        // content group; the findViewById calls below need both layouts in place.
                        applyFeatureLayout(2130903056);
                        ViewGroup contentView = (ViewGroup)findViewById(R.id.content);
                        getLayoutInflater().inflate(2130903068, contentView);
                        ((TextView)findViewById(R.id.title)).setText(2131231421);
                        ((TextView)findViewById(R.id.line1)).setText(2131231422);
                        ((TextView)findViewById(com.sec.android.iap.lib.R.id.message)).setText(2131231423);
                        Button button = (Button)findViewById(R.id.ok);
                        button.setVisibility(View.VISIBLE);
                        button.setText(2131231424);
                        button.setOnClickListener(this);

                        button = (Button)findViewById(R.id.cancel);
                        button.setText(2131231425);
                        button.setOnClickListener(this);
                        button.setVisibility(View.VISIBLE);
                }
                catch(RuntimeException e) {
                        // Passing true closes the dialog instead of leaving a half-built screen.
                        showError(e, true);
                }
        }

        @Override
        public void onClick(View view) {
                switch(view.getId()) {
                case R.id.ok: {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market: scheme asks an installed store app to open the package's
                        // detail page.
                        intent.setData(Uri.parse("market://details?id=com.lanvobex.audioplayer.widgetpack1"));
                        try {
                                startActivity(intent);
                        }
                        catch(Exception e) {
                                Log.e("App2SdActivity", "", e);
                                Toast.makeText(this, "Failed to open Google Play app", Toast.LENGTH_LONG).show();
                        }
                        // Closes the dialog whether or not the store opened.
                        finish();
                        break;
                }

                case R.id.cancel:
                        finish();
                        break;
                }
        }

    public static final void showFirstRunDialog(Context context, SharedPreferences prefs) {
        if(Application.showApp2SdDialog) {
            Application.showApp2SdDialog = false;
            // The flag is cleared and the preference written before the install check, so a later
            // call in the same process shows nothing even when the package is present.
            prefs.edit().putBoolean("app2sd_shown", true).commit();

            // don't show the dialog if the widgetpack is installed
            try {
                // Success means the package is installed and no dialog appears; only
                // NameNotFoundException reaches the launch.
                context.getPackageManager().getPackageInfo("com.lanvobex.audioplayer.widgetpack1", 0);
            }
            catch(PackageManager.NameNotFoundException e) {
                Intent intent = new Intent(context, App2SdActivity.class);
                // NEW_TASK is required because context need not be an activity; SINGLE_TOP with
                // CLEAR_TOP reuses an existing instance instead of stacking a second dialog.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }

        }
    }
}
