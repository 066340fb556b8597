package com.lanvobex.widget.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;

import _u5c5.PermissionUtils;

/**
 * Starts the app's activities by name with their arguments, opens app links ("settings/pane?key=value") and
 * routes the intents that need a permission first.
 */
public final class ActivityPermissionHelper {
	private static final String TAG = "ActivityPermissionHelper";
	private static final String SETTINGS_PREFIX = "settings/";

	private ActivityPermissionHelper() {
	}

	/**
	 * The arguments of a settings link: "open_path" is its path after "settings/" with its "#key", each query parameter is a
	 * string extra, and the settings are opened without a back stack.
	 */
	public static Bundle buildSettingsArgs(Context context, Uri uri) {
		final Bundle b = new Bundle();
		String path = uri.getPath();
		if (path != null && path.startsWith(SETTINGS_PREFIX)) path = path.substring(SETTINGS_PREFIX.length());
		// "#key" names the option the page shows first ("settings/fade#fade_seek").
		if (path != null && uri.getFragment() != null) path += "#" + uri.getFragment();
		b.putString("open_path", path);
		if (uri.isHierarchical()) {
			for (String name : uri.getQueryParameterNames()) b.putString(name, uri.getQueryParameter(name));
		}
		b.putBoolean("no_backstack", true);
		return b;
	}

	/** Like {@link #buildSettingsArgs}, but null when the link is not a settings link. */
	public static Bundle getSettingsBundle(Context context, Uri uri) {
		final String path = uri.getPath();
		if (path == null || !path.startsWith(SETTINGS_PREFIX)) return null;
		return buildSettingsArgs(context, uri);
	}

	/**
	 * Starts the app's activity {@code className} (".preference.SettingsActivity" is taken relative to the app's
	 * package). {@code flags} are added to the intent's flags; a {@code requestCode} above 0 starts it for a result
	 * from an activity. {@code data} is handed on: a Bundle as the extras, a Uri as the data, a Parcelable or a
	 * string as the "obj" extra.
	 */
	public static boolean startActivity(Context context, String className, int flags, int requestCode, Object data, Bundle options, String action) {
		final String pkg = context.getPackageName();
		final Intent intent = new Intent(action).setClassName(pkg, className.startsWith(".") ? pkg + className : className);
		if (data instanceof Bundle) intent.putExtras((Bundle)data);
		else if (data instanceof Uri) intent.setData((Uri)data);
		else if (data instanceof Parcelable) intent.putExtra("obj", (Parcelable)data);
		else if (data != null) intent.putExtra("obj", data.toString());
		if (!(context instanceof Activity)) flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
		intent.addFlags(flags);
		try {
			if (requestCode > 0 && context instanceof Activity) ((Activity)context).startActivityForResult(intent, requestCode, options);
			else context.startActivity(intent, options);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			Log.e(TAG, "can't start " + className, e);
			return false;
		}
	}

	/** Like {@link #startActivity}, with {@code name} relative to the app's package ("dialogs.EqPresetAssignActivity"). */
	public static boolean startActivityByName(Context context, String name, int flags, int requestCode, Object data, Bundle options, String action) {
		return startActivity(context, "." + name, flags, requestCode, data, options, action);
	}

	/** Opens an app link: a settings link in the settings, anything else with the app that views it. */
	public static boolean openUri(Context context, Uri uri, int flags) {
		final Bundle args = getSettingsBundle(context, uri);
		if (args != null) return startActivity(context, ".preference.SettingsActivity", flags, 0, args, null, null);
		final Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(flags);
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent, null);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			Log.e(TAG, "can't open " + uri, e);
			return false;
		}
	}

	public static boolean handleIntent(Context context, Uri data, int flags) {
		return openUri(context, data, flags);
	}

	/** An implicit view intent with data, which the app opens itself. */
	public static boolean needsPermissionCheck(Context context, Intent intent) {
		return intent.getComponent() == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
	}

	/** A request to the user for a permission that only the system settings can grant. */
	public static boolean isPermissionIntent(Context context, Intent intent) {
		final String action = intent.getAction();
		return Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(action)
				|| Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION.equals(action)
				|| Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM.equals(action);
	}

	/**
	 * Starts a permission request that no screen of this device answers as the app's details screen, where each
	 * permission can be granted; false when the request can be started as it is.
	 */
	public static boolean tryStartPermission(Activity activity, Intent intent) {
		if (intent.resolveActivity(activity.getPackageManager()) != null) return false;
		try {
			activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null)));
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no settings for " + intent, e);
		}
		return true;
	}

	/** An intent for files on shared storage while the app may not write there. */
	public static boolean needsStoragePermission(Context context, Intent intent) {
		final Uri data = intent.getData();
		final boolean storage = Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction()) || data != null && "file".equals(data.getScheme());
		return storage && !PermissionUtils.hasAllFilesAccess(context);
	}
}
