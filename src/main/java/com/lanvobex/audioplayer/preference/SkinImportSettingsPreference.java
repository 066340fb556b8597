/*
 * Imports skin settings from a JSON file chosen by the user. A click needs a skin, a hosting
 * SettingsActivity and a PrefHost from an activity implementing PrefHostProvider. It then creates
 * a SkinImportTask, subscribes it to the app message bus, and asks the activity to open a file.
 * Only the latest task is kept: a new click cancels the previous one, and activity destruction
 * cancels and clears it.
 */
package com.lanvobex.audioplayer.preference;

import internal.OpenFileRequest;
import internal.PrefHost;
import internal.PrefHostProvider;
import internal.SkinActionHost;
import internal.SkinImportTask;
import internal.SkinTask;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.common.BaseActivity;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.MsgBusHelper;

public final class SkinImportSettingsPreference extends SkinActionPreference implements SkinActionHost {
    /**
     * Most recent import task; replaced on each click and nulled in onActivityDestroy.
     */
    public SkinImportTask importTask;

    public SkinImportSettingsPreference(Context context) {
        super(context);
        setTitle(R.string.pref_skin_import_settings);
        final int icon = AUtils.resolveAttrResId(context, R.attr.settings_import);
        if (icon != 0) {
            setIcon(icon);
        }
    }

    @Override
    public void onActivityDestroy() {
        {
            // Cancelling before clearing stops a pending import from running after the activity is
            // gone.
            final SkinTask task = this.importTask;
            if (task != null) {
                task.cancel();
            }
            this.importTask = null;
        }
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public final void onClick() {
        final SkinInfo sinfo = getSkinInfo();
        final Activity a = AUtils.getActivity(getContext());
        final SettingsActivity sa = (a instanceof SettingsActivity) ? (SettingsActivity) a : null;
        final Activity settings = AUtils.getActivity(getContext());
        // The PrefHost is handed to the task, so without one no import starts.
        final PrefHost ph = (settings instanceof PrefHostProvider) ? ((PrefHostProvider) settings).getPrefHost() : null;

        if (sinfo != null && sa != null && ph != null) {
            // A previous import still pending is cancelled so only one task listens on the bus.
            final SkinTask importTask = this.importTask;
            if (importTask != null) {
                importTask.cancel();
            }
            final SkinImportTask task = new SkinImportTask(sa, sinfo, ph);
            task.msgBus = MsgBusHelper.fromContextOrThrow(sa, R.id.bus_app);
            task.msgBus.subscribe(task);

            final String mimeType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                    "application/json" : "application/*";
            BaseActivity.askToOpenFile(sa, new OpenFileRequest(mimeType));

            this.importTask = task;
        }
    }
}
