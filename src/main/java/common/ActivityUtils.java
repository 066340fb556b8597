package common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.utils.AUtils;

/**
 * Html text for the screens and preferences, under the names their callers use; and the start's bookkeeping: when the
 * startup gate last handed on to the main screen, and whether the permissions it asks for are held.
 */
public final class ActivityUtils {
	/** When the startup gate (StartupActivity) last handed on to the main screen; 0 while it hasn't in this process. */
	public static long lastLaunchTime;

	private ActivityUtils() {
	}

	/**
	 * True when the application holds every permission that the startup asks for (getDataFileNames(false)), so the
	 * startup has none to request.
	 */
	public static boolean isFirstLaunch(BaseApplication app, boolean isPlayer) {
		for (String perm : app.getDataFileNames(false)) {
			if (!AUtils.hasPermission(app, perm, isPlayer)) return false;
		}
		return true;
	}

	/**
	 * A screen reached without the startup gate in this process (after the process was restarted, from a shortcut or
	 * a notification) goes through StartupActivity first: it is started for a result with this launch as its
	 * EXTRA_REDIRECT_TO, which it starts once its checks are done, and this instance finishes. True when redirected.
	 */
	public static boolean isRedirecting(Activity activity) {
		if (lastLaunchTime != 0) return false;
		final Intent gate = new Intent().setComponent(new ComponentName(activity.getPackageName(), "com.lanvobex.audioplayer.StartupActivity"))
				.putExtra("com.lanvobex.audioplayer.EXTRA_REDIRECT_TO", new Intent(activity.getIntent()));
		try {
			activity.startActivityForResult(gate, 1);
		} catch (RuntimeException e) {
			Log.e("ActivityUtils", "", e);
			return false;
		}
		activity.finish();
		return true;
	}

	/**
	 * @param flags the Html.FROM_HTML_* flags
	 */
	/** The title put into its format (which holds one %s); null when there's no title. */
	public static CharSequence applyTitleFormat(String format, CharSequence title) {
		return title == null || format == null ? title : String.format(format, title);
	}

	public static Spanned formatHtml(Context context, String source, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
		return Html.fromHtml(source, flags, imageGetter, tagHandler);
	}

	/** Whether the player service is up: it clears the flag when it ends. */
	public static volatile boolean playerServiceFlag;

	public static void applyFlag(Context context, boolean on) {
		playerServiceFlag = on;
	}
}
