package com.lanvobex.audioplayer.preference;

import common.AppConfig;
import common.FeatureFlags;
import common.StringUtils;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.PreferenceGroup;
import android.util.AttributeSet;

/**
 * {@link RedirectPreference} implementation that, when its boolean styled attribute is set, removes itself from
 * its parent group depending on the feature pack state
 */
public final class FeaturePackRedirectPref extends RedirectPreference {
    /**
     * Read from the first styled attribute. When false, the base class decides visibility.
     */
    public final boolean removeWhenOwned;

    public FeaturePackRedirectPref(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.REDIRECT_PREF_ATTRS, 0, 0);
        removeWhenOwned = ta.getBoolean(0, false);
        ta.recycle();
    }

    @Override
    public void onActivityResume() {
        // no-op
    }

    @Override
    public void onActivityStart() {
        // no-op
    }

    @Override
    public int getDp(int dp) {
        return StringUtils.dpToPx(this, dp);
    }

    @Override
    public final void applyVisibility() {
        // The preference is removed when the unlocker is enabled, or when bit 0 of fpFlags is
        // clear and versionCode is at least 229. Otherwise it stays.
        if (removeWhenOwned) {
            boolean fullInstalled = AppConfig.buildInfo.versionCode >= 229;
            if ((FeatureFlags.fpFlags.value & 1) == 0 && fullInstalled && !FeatureFlags.unlockerFlags.enabled) {

                PreferenceGroup parent = getParentGroup();
                // With no parent group yet, there is nothing to remove it from.
                if (parent != null) {
                    parent.removePreference(this);
                }
            } else {
                if (FeatureFlags.unlockerFlags.enabled) {
                    PreferenceGroup parent = getParentGroup();
                    if (parent != null) {
                        parent.removePreference(this);
                    }
                }
            }
        } else {
            super.applyVisibility();
        }
    }

    @Override
    public void onActivityStop() {
        // no-op
    }
}
