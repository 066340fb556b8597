package com.lanvobex.audioplayer.preference;

import internal.LifecycleHook;
import internal.PrefFragmentHost;
import internal.PrefHost;
import internal.PrefHostProvider;

import android.app.Activity;
import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.audioplayer.plugin.SkinPageOptions;
import com.lanvobex.utils.AUtils;

/**
 * Action row that asks for confirmation before restoring defaults. setSkinOptions stores the page
 * options alongside the skin info.
 */
public class SkinRestoreDefaultPreference extends SkinActionPreference {
    public SkinPageOptions pageOptions;

    public SkinRestoreDefaultPreference(Context context) {
        super(context);
        setTitle(R.string.pref_restore_defaults);
    }

    @Override
    public final void onClick() {
        final Activity a = AUtils.getActivity(getContext());
        final PrefHost ph = (a instanceof PrefHostProvider) ? ((PrefHostProvider) a).getPrefHost() : null;
        if (ph != null) {
            // The hook wraps this preference and is handed to the confirmation dialog. Without a
            // pref host the click is ignored.
            final LifecycleHook finalizer = new LifecycleHook(20, this);
            ((PrefFragmentHost) ph).showConfirmation(R.string.pref_restore_defaults_msg, finalizer, null, 0, true);
        }
    }

    public void setSkinOptions(SkinInfo skinInfo, SkinPageOptions pageOptions) {
        setSkinInfo(skinInfo);
        this.pageOptions = pageOptions;
    }
}
