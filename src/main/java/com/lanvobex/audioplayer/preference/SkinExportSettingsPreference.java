/*
 * Exports the selected skin's settings to a JSON file picked by the user. Tapping the preference
 * builds a SkinExportTask from the hosting SettingsActivity and the skin's package data, and
 * subscribes that task to the app message bus. It then asks the activity to create a file whose
 * name is built from the skin's title, folder and version code. Only one task is kept in
 * exportTask: a new click cancels the previous one, and activity destruction cancels and drops it.
 */
package com.lanvobex.audioplayer.preference;

import internal.CreateFileRequest;
import internal.SkinActionHost;
import internal.SkinExportTask;
import internal.SkinSettingsHelper;
import internal.SkinTask;
import internal.SkinTaskNotifier;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.common.BaseActivity;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.MsgBusHelper;

import java.util.regex.Pattern;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class SkinExportSettingsPreference extends SkinActionPreference implements SkinActionHost {
    /**
     * The task from the most recent click; it is replaced on each click and cleared in
     * onActivityDestroy.
     */
    public SkinExportTask exportTask;

    public SkinExportSettingsPreference(Context context) {
        super(context);
        setTitle(R.string.pref_skin_export_settings);

        final int icon = AUtils.resolveAttrResId(context, R.attr.settings_export);
        if (icon != 0) {
            setIcon(icon);
        }
    }

    @Override
    public void onActivityDestroy() {
        {
            // Cancel before dropping the reference so a pending export cannot outlive the
            // activity.
            final SkinTask task = this.exportTask;
            if (task != null) {
                task.cancel();
            }
            this.exportTask = null;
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
        // Nothing happens unless a skin is set and the preference lives inside a SettingsActivity.
        final SkinInfo sinfo = getSkinInfo();
        final Activity a = AUtils.getActivity(getContext());
        final SettingsActivity sa = (a instanceof SettingsActivity) ? (SettingsActivity) a : null;
        if (sinfo != null && sa != null) {
            // Any earlier export is cancelled first, so at most one task is active for this
            // preference.
            final SkinTask exportTask = this.exportTask;
            if (exportTask != null) {
                exportTask.cancel();
            }
            final SkinExportTask task = new SkinExportTask(sa, sinfo);
            {
                final String packageName = sinfo.packageName;
                if (packageName != null) {
                    final PackageManager pm = sa.getPackageManager();
                    PackageInfo pi = null;
                    // A missing package is only logged and leaves pi null, which routes to the
                    // error branch below.
                    try {
                        pi = pm.getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("SkinSettingsJson", "", e);
                    }
                    Resources skinResources = null;
                    try {
                        skinResources = pm.getResourcesForApplication(sinfo.appInfo);
                    } catch (Exception e) {
                        Log.e("SkinSettingsExporterHelper", "", e);
                    }
                    // Both the package info and the skin's resources are needed; if either lookup
                    // failed, an error is shown instead of opening the file picker.
                    if (pi != null && skinResources != null) {
                        task.versionCode = SkinSettingsHelper.getVersionCode(pi);
                        task.versionName = pi.versionName;

                        final String skinFolder; {
                            final String skin = SkinSettingsHelper.getSkinFolder(skinResources, sinfo);
                            // The raw folder string is passed through StringsKt.n with '/' before
                            // it goes into the file name.
                            skinFolder = skin != null ? StringsKt.n(skin, '/') : null;
                        }

                        final long skinVersion = task.versionCode;

                        // Generate safe fileName
                        String fileName;
                        {
                            String title = sinfo.title;
                            if (title == null) {
                                title = "";
                            }
                            // Characters outside letters, digits, dot, underscore and hyphen
                            // become underscores, then runs of underscores collapse and edge
                            // underscores are trimmed, e.g. "My Skin!" gives "My_Skin_" and then
                            // "My_Skin".
                            title = new Regex(Pattern.compile("[^A-Za-z0-9._-]")).replace(title, "_");
                            title = StringsKt.trim(new Regex(Pattern.compile("_+")).replace(title, "_"), '_');
                            // A title with no usable characters, e.g. "!!" giving "_" and then "",
                            // falls back to the package name, or to "skin" if that is null.
                            if (title.length() == 0) {
                                title = sinfo.packageName;
                                if (title == null) {
                                    title = "skin";
                                }
                            }
                            // Name layout is title[-folder]-versionCode.json, e.g. title
                            // "My_Skin", folder "dark", version 12 gives "My_Skin-dark-12.json";
                            // an empty or null folder drops its segment.
                            final StringBuilder sb = new StringBuilder(title);
                            if (skinFolder != null && skinFolder.length() != 0) {
                                sb.append('-');
                                sb.append(skinFolder);
                            }
                            sb.append('-');
                            sb.append(skinVersion);
                            sb.append(".json");
                            fileName = sb.toString();
                        }
                        // The task is subscribed to the app bus before the create-file request is
                        // sent, so it is already listening when the request goes out.
                        task.msgBus = MsgBusHelper.fromContextOrThrow(sa, R.id.bus_app);
                        task.msgBus.subscribe(task);

                        BaseActivity.askToCreateFile(sa, new CreateFileRequest(fileName, "application/json"));
                    } else {
                        final String msg = sa.getString(R.string.failed);
                        SkinTaskNotifier.showError(task.context, R.string.pref_skin_export_settings, msg, true);
                    }
                }
            }
            // The task is stored even when the error branch ran or packageName was null, so the
            // next click or destroy still cancels it.
            this.exportTask = task;
        }
    }
}
