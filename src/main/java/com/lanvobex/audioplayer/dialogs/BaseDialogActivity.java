/*
 * Base for the app's dialog-style activities: it applies a dialog theme, can install a custom
 * title layout, and offers helpers for padding, footer, buttons and error display. The custom
 * title needs a fixed order of calls. setDialogLayout must run before onCreate to set layoutResId,
 * onCreate then requests FEATURE_CUSTOM_TITLE on API 14 and later, and applyTheme requests no
 * title otherwise. A later applyFeatureLayout puts the title in place, through the window feature
 * or, below API 14, by inflating it into the default_title group.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.common.BaseActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.Themable;
import com.lanvobex.audioplayer.widget.ActivityThemer;

import common.ThemeManager;
import support.ThemeState;

public class BaseDialogActivity extends BaseActivity implements View.OnClickListener, Themable {
    /**
     * Custom title layout set by setDialogLayout; 0 means no custom title.
     */
    private int layoutResId;
    /**
     * True only when onCreate requested FEATURE_CUSTOM_TITLE, which applyFeatureLayout needs
     * before it calls setFeatureInt.
     */
    protected boolean featureRequested;

    /**
     * NOTE: must call {@link #setDialogLayout()} in child's constructor to use the custom dialog title.
     */
    @Override
    public void onCreate(Bundle icicle) {
        Application app = (Application)getApplication();
        // Must precede super.onCreate, because requestWindowFeature only works before any content
        // is added.
        applyTheme(app);
        if(layoutResId != 0) {
            TypedArray ta = obtainStyledAttributes(new int[] { android.R.attr.windowNoTitle });
            // A theme with windowNoTitle cannot show a custom title, so no feature is requested
            // and featureRequested stays false.
            if(ta.getBoolean(0, false)) {
                Log.e("BaseDialogActivity", "Theme asks for windowNoTitle, can't use custom dialog title!");
            }
            else if(Build.VERSION.SDK_INT >= 14) {
                // need FEATURE_CUSTOM_TITLE, otherwise setFeatureInt(Window.FEATURE_CUSTOM_TITLE, layoutResId) doesn't work
                requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
                featureRequested = true;
            }
            ta.recycle();
        }

        // Loads the custom theme only when a name is set; otherwise the current theme stays.
        if(!"".equals(app.getCustomTheme())) {
            app.loadCustomTheme();
        }

        ActivityThemer.apply(this);
        super.onCreate(icicle);

        // Hardware volume keys then adjust the music stream while this dialog is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void applySkinTheme(ThemeState tm, Resources.Theme theme) {
        theme.setTo(((ThemeManager)tm).theme);
        applyDialogStyle(tm, null, theme);
    }

    /**
     * Returns false if the content view could not be set, skipping all title work; returns true
     * otherwise, even when no custom title applies.
     */
    public final boolean applyFeatureLayout(int layoutResId) {
        if(!setContentViewSafely(layoutResId)) {
            return false;
        }
        if(this.layoutResId != 0) {
            // Below API 14 no title feature was requested, so the layout's own title view is
            // hidden and the custom title is inflated into default_title instead.
            if(Build.VERSION.SDK_INT < 14) {
                View title = findViewById(R.id.title);
                if(title != null) title.setVisibility(View.GONE);
                ViewGroup defaultTitle = (ViewGroup)findViewById(R.id.default_title);
                if(defaultTitle != null) {
                    getLayoutInflater().inflate(this.layoutResId, defaultTitle);
                }
            }
            else if(Build.VERSION.SDK_INT >= 14 && featureRequested) {
                // Valid only because onCreate requested FEATURE_CUSTOM_TITLE; without it the
                // custom title is not applied.
                getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, this.layoutResId);
            }
        }
        return true;
    }

    @Override
    public void setTitle(int titleId) {
        // Also copies the text into the layout's own title view when one exists.
        super.setTitle(titleId);
        TextView title = (TextView)findViewById(R.id.title);
        if(title != null) title.setText(titleId);
    }


    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView titleView = (TextView)findViewById(R.id.title);
        if(titleView != null) titleView.setText(title);
    }

    @Override
    public void onClick(View view) {
        // Subclasses that register themselves as a click listener must override this, since
        // reaching it throws.
        throw new RuntimeException();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch reported outside the window closes the dialog.
        if(ev.getAction() == MotionEvent.ACTION_OUTSIDE) {
            finish();
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /** call in child's constructor to use the custom dialog title layout */
    protected final void setDialogLayout() {
        // Must run before onCreate, since onCreate and applyTheme read layoutResId.
        layoutResId = 2130903242;
    }

    protected void applyTheme(Application app) {
        int resId;TypedArray a = app.getTheme().obtainStyledAttributes(R.styleable.AppTheme);
        // A missing entry yields 0, which is passed to setTheme unchanged.
        resId = a.getResourceId(147, 0);
        setTheme(resId);
        a.recycle();

        // Without a custom title, or below API 14 where the title is inflated into the layout, the
        // window's own title bar is removed.
        if(layoutResId == 0 || Build.VERSION.SDK_INT < 14) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only below API 11: forces a collection and runs pending finalizers once the activity is
        // destroyed.
        if(Build.VERSION.SDK_INT < 11) {
            System.gc();
            System.runFinalization();
        }
    }

    protected final void hideFooter() {
        // pretend there's no footer - remove padding
        View main = findViewById(R.id.content);
        // If the content view is absent, nothing changes.
        if(main != null) {
            main.setPadding(0, 0, 0, 0);
            View footer = findViewById(R.id.footer);
            footer.setVisibility(View.GONE);
        }
    }

    /** reset content padding and side margins */
    protected final void resetContentMargins() {
        View main = findViewById(R.id.content);
        if(main != null) {
            main.setPadding(0, 0, 0, 0);
            // Requires the content view's layout params to be MarginLayoutParams, or the cast
            // throws ClassCastException.
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)main.getLayoutParams();
            lp.rightMargin = lp.leftMargin = 0;
            main.setLayoutParams(lp);
        }
    }
    /** Logs and shows the failure; with finish set, the dialog closes. */
    protected final void showError(Throwable e, boolean finish) {
        Log.e("BaseDialogActivity", "", e);
        // Uses the application context, so the toast does not depend on this activity, which may
        // finish right after.
        Toast.makeText(getApplication(), String.valueOf(e), Toast.LENGTH_LONG).show();
        if(finish) finish();
    }
    protected final void hideButton(int id) {
        Button button = (Button)findViewById(id);
        // Ids not found in the layout are ignored.
        if(button != null) button.setVisibility(View.GONE);
    }
}
