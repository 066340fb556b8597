package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Lets the title wrap onto several lines on every API level.
 */
public class MultilineTitlePreference extends Preference {
    public MultilineTitlePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // setSingleLineTitle() exists from API 26. Older versions patch the bound title TextView
        // in onBindView().
        if (Build.VERSION.SDK_INT >= 26) {
            setSingleLineTitle(false);
        }
    }

    @Override
    public final void onBindView(View view) {
        if (Build.VERSION.SDK_INT < 26) {
            TextView title = (TextView)view.findViewById(android.R.id.title);
            if (title != null) {
                title.setSingleLine(false);
            }
        }
        super.onBindView(view);
    }
}
