package com.lanvobex.audioplayer.decoder.amedia;

import common.AbstractPluginService;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

public class AmediaPluginService extends AbstractPluginService {

    public AmediaPluginService(Context ctx, NativePluginInfo info) {
        super(ctx, info);
    }


    /**
     * Icon for this plugin; everything else comes from the base service.
     */
    @Override
    public final int getIconRes() {
        return R.drawable.android_24dp;
    }

}
