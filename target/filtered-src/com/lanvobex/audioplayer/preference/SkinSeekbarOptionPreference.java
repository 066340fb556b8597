package com.lanvobex.audioplayer.preference;

import internal.DelayedRunnable2;
import internal.FsPrefs;
import internal.MainThreadExecutor;
import internal.MediaSessionHandle;
import internal.SkinOptionPreferenceHost;
import internal.SkinPrefsIntValue;
import internal.SkinPrefsValue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.audioplayer.plugin.SkinOption;
import com.lanvobex.audioplayer.plugin.SkinSeekbarOption;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Seekbar bound to one skin option. Values are read from and written to the skin's FsPrefs, which
 * getSharedPreferences also returns.
 */
public final class SkinSeekbarOptionPreference extends SeekbarPreference implements SkinOptionPreferenceHost {
    public FsPrefs prefs;
    public SkinInfo skinInfo;
    public SkinSeekbarOption seekbarOption;

    public boolean indent;

    public boolean showOwnDivider;

    public SkinSeekbarOptionPreference(Context context) {
        super(context);

        if (Build.VERSION.SDK_INT >= 26) {
            setSingleLineTitle(false);
        }
    }

    @Override
    public final float getPersistedFloat(float defaultReturnValue) {
        final float value;
        if (shouldPersist() && prefs != null && seekbarOption != null) {
            try {
                // If the key holds a value of another type, getFloat throws. The int read is then
                // used instead, with the default truncated to int.
                value = prefs.getFloat(seekbarOption.key, seekbarOption.labelRes / seekbarOption.scale);
            } catch (Throwable e) {
                Log.e("SkinSeekbarOptionPreference", e.getMessage());
                return getPersistedInt((int) defaultReturnValue);
            }
        } else {
            value = seekbarOption != null ? seekbarOption.labelRes / seekbarOption.scale : defaultReturnValue;
        }
        return value;
    }

    @Override
    public final int getPersistedInt(int defaultReturnValue) {
        final int value;
        if (shouldPersist() && prefs != null && seekbarOption != null) {
            value = prefs.getInt(seekbarOption.key, seekbarOption.labelRes);
        } else {
            // When not persisting, or before setSkinOptions, the option's labelRes is used. The
            // caller's default is used only when there is no option at all.
            value = seekbarOption != null ? seekbarOption.labelRes : defaultReturnValue;
        }
        return value;
    }

    @Override
    public SharedPreferences getSharedPreferences() {
        return prefs;
    }

    @Override
    public final void onAttachedToActivity() {
        final SkinOption skinOption = seekbarOption;
        final SkinInfo skinInfo = this.skinInfo;
        if (skinInfo != null && skinOption != null) {
            if (!TUtils.isEmpty(skinOption.subtitle)) {
                // The dependency is set before super.onAttachedToActivity, which registers it. An
                // empty subtitle leaves no dependency.
                setDependency(skinOption.subtitle);
            }
        }
        super.onAttachedToActivity();
    }

    @Override
    public final void onBindView(View view) {
        super.onBindView(view);

        // Non-indented rows get back the start padding saved in onCreateView. That tag must exist,
        // or unboxing null throws.
        view.setPaddingRelative(indent ? AUtils.resolveAttrDimension(getContext(), R.attr.skinPreferenceIndentPadding) : (Integer) view.getTag(R.id.insetLeft),
                view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());

        MediaSessionHandle.applyOwnDivider(view, showOwnDivider);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        final View root = MediaSessionHandle.wrapView(super.onCreateView(parent), parent);
        // Saves the original start padding so later binds can switch the indent on and off.
        root.setTag(R.id.insetLeft, root.getPaddingStart());
        return root;
    }

    @Override
    public final boolean persistFloat(float value) {
        if (!shouldPersist()) {
            return false;
        }
        // A NaN default never equals any float, so a missing stored value can never skip the
        // write.
        final float persistedValue = getPersistedFloat(Float.NaN);
        // An unchanged value skips the write but still reports success.
        if (value == persistedValue) {
            return true;
        }
        if (prefs != null && seekbarOption != null) {
            final boolean collectChangedKeys = prefs.collectChangedKeys;
            Thread.currentThread();
            final List<String> changedKeys = collectChangedKeys ? new ArrayList<>() : null;
            {
                final String key = seekbarOption.key;
                if (key != null) {
                    final SkinPrefsValue persistedPrefValue = prefs.putFloat(key, value);
                    if (collectChangedKeys && persistedPrefValue != null && changedKeys != null) {
                        changedKeys.add(key);
                    }
                }
                prefs.apply();
            }
        }
        // Both persist paths post the same runnable on the main thread 32 ms later. On the float
        // path this happens even when prefs or the option is null.
        MainThreadExecutor.INSTANCE.postDelayed(new DelayedRunnable2(22, this), 32);
        return true;
    }

    @Override
    public final boolean persistInt(int value) {
        if (!shouldPersist() || prefs == null || seekbarOption == null) {
            return false;
        }
        // ~value always differs from value (5 gives -6), so a fallback default is never mistaken
        // for the same value.
        final int persistedValue = getPersistedInt(~value);
        if (value == persistedValue) {
            return true;
        }
        final boolean collectChangedKeys = prefs.collectChangedKeys;
        Thread.currentThread();
        final List<String> changedKeys = collectChangedKeys ? new ArrayList<>() : null;
        {
            final String key = seekbarOption.key;
            if (key != null) {
                // putInt takes the value first and the key second, the reverse of putFloat.
                final SkinPrefsIntValue persistedPrefValue = prefs.putInt(value, key);
                if (collectChangedKeys && persistedPrefValue != null && changedKeys != null) {
                    changedKeys.add(key);
                }
            }
            prefs.apply();
        }
        MainThreadExecutor.INSTANCE.postDelayed(new DelayedRunnable2(22, this), 32);
        return true;
    }

    @Override
    public boolean scrollToThisForKey(CharSequence key) {
        final SkinOption skinOption = seekbarOption;
        // A preference with no option never matches.
        return skinOption != null && TUtils.matchesKey(skinOption.key, key);
    }

    public void setIndent(boolean indent) {
        this.indent = indent;
    }

    public void setShowOwnDivider(boolean showOwnDivider) {
        this.showOwnDivider = showOwnDivider;
    }

    /**
     * skinOption must not be null. prefs and the option are stored first because the setters below
     * can trigger persisted reads.
     */
    public void setSkinOptions(FsPrefs prefs, SkinInfo skinInfo, SkinSeekbarOption skinOption) {
        seekbarOption = skinOption;
        this.skinInfo = skinInfo;
        this.prefs = prefs;

        final Context context = getContext();
        setTitle(skinOption.getName(context));
        setKey(skinOption.key);
        setSummary(skinOption.title);
        setSummary2(skinOption.minLabel);
        centerLabel = skinOption.maxLabel;
        leftLabel = skinOption.unitLabel;
        rightLabel = skinOption.suffix;
        floatFactor = skinOption.scale;
        max = skinOption.max;
        min = skinOption.valueRes;
        startValue = skinOption.noValue;
        unitScale = skinOption.defaultValue;
        step = skinOption.step;
        // The tick-mark drawable is loaded only when showValue is set; otherwise tickMark keeps
        // its previous value.
        if (skinOption.showValue) {
            tickMark = context.getDrawable(R.drawable.pref_seekbar_tickmark);
        }
    }

    @Override
    public String toString() {
        return super.toString() + " key=" + getKey() + " persistent=" + isPersistent();
    }
}
