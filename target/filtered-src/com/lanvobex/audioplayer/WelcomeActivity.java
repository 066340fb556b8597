package com.lanvobex.audioplayer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanvobex.audioplayer.preference.SettingsActivity;

/**
 * Welcome dialog with version info and links to the changelog and folder settings
 */
public class WelcomeActivity extends BaseDialogActivity implements View.OnClickListener
{
    /**
     * The full version hides the trial message and the Folders button. Trial builds show both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        final ViewGroup customContent = (ViewGroup)findViewById(R.id.content);

        getLayoutInflater().inflate(R.layout.dialog_content_welcome, customContent);

        final TextView title = (TextView)findViewById(R.id.title);
        final TextView line1 = (TextView)findViewById(R.id.line1);

        final TextView message = (TextView)findViewById(R.id.message);
        title.setText(R.string.welcome_title);
        final Button button1 = (Button)findViewById(R.id.button1);
        button1.setVisibility(View.VISIBLE);
        button1.setText(R.string.OK);
        button1.setOnClickListener(this);
        final Button button3 = (Button)findViewById(R.id.button3);
        button3.setVisibility(View.VISIBLE);
        button3.setText(R.string.changelog);
        button3.setOnClickListener(this);
        final Button button2 = (Button)findViewById(R.id.button2);
        button2.setText(R.string.folders);
        button2.setOnClickListener(this);

        final Resources res = getResources();
        // Stays "?" with no edition suffix if the package lookup throws.
        String versionName = "?";

        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName + " " + (Application.isFullVersion ? getString(R.string.full_version) : getString(R.string.time_limited_trial));
        }
        catch(Exception e)
        {
            // ignore
        }

        line1.setGravity(Gravity.CENTER_HORIZONTAL);
        if(Application.isFullVersion)
        {
            line1.setText(res.getString(R.string.paid_update_line1, versionName));
            message.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
        }
        else
        {
            line1.setText(res.getString(R.string.welcome_line1, versionName));
            message.setText(R.string.welcome_msg);
            button2.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }


    @Override
    public void onClick(View v)
    {
        // Folders (button2) is reachable only in trial builds. Every action closes the dialog.
        switch(v.getId())
        {
            case R.id.button1: // OK
                finish();
                break;
            case R.id.button2: // Folders
                openSettings();
                break;
            case R.id.button3: // Changelog
                openChangelog();
                break;
        }
    }


    private void openChangelog()
    {
        // The dialog finishes after launching, so it does not stay beneath the changelog.
        startActivity(new Intent(this, ChangelogActivity.class));
        finish();
    }


    private void openSettings()
    {
        SettingsActivity.openFolders(this);
        finish();
    }


    /**
     * Shows the welcome at most once per cleared flag. The flag is reset before posting, so
     * repeated calls schedule only one launch. new Handler() binds to the calling thread's Looper,
     * so call this from a thread that has one.
     */
    public static final void showWelcomeDelayed(final Activity activity)
    {
        if(Application.showWelcome)
        {
            Application.showWelcome = false;

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The activity may have finished during the 1000 ms delay. In that case, or
                    // when it is null, nothing is shown and the flag stays cleared.
                    if(activity != null && !activity.isFinishing())
                    {
                        final Intent cIntent = new Intent(activity, WelcomeActivity.class);
                        activity.startActivityForResult(cIntent, 1);
                    }
                }
            }, 1000);
        }
    }
}
