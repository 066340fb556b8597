/*
 * Builds the UserVoice SDK configuration, filling custom fields with diagnostics: app version,
 * device, license and paid status, unlocker, store, installer and current skin. It then installs
 * that configuration into the session and opens the portal. Each public entry point first calls
 * buildConfig, then sets categoryId, and openSearchPortal also sets a "Category" field.
 * buildConfig resets the shared SessionManager instance and writes the site key to the "uv_site"
 * preferences on every call.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.uservoice.uservoicesdk.activity.PortalActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Configures the UserVoice SDK and opens its portal
 */
final public class UserVoiceHelper {
	private static boolean initialized;

	/**
	 * Returns "" when the package lookup throws.
	 */
	private static String getAppVersion(Context context) {
		String version = "";
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (Throwable t) {}
		return version;
	}

	/**
	 * @return version and installer of the unlocker package
	 */
	private static String getUnlockerInfo(Context context) {
		// Only full versions report an unlocker. The main unlock package yields versionName plus a
		// space and its installer when known; otherwise the alternate package yields "alt-" plus
		// its version. If neither is installed, the result is "".
		if (Application.isFullVersion()) {
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo pi = pm.getPackageInfo("com.example.audioplayer.unlock", 0);
				try {
					String installPackage = pm.getInstallerPackageName("com.example.audioplayer.unlock");
					if (installPackage != null) {
						return pi.versionName + " " + installPackage;
					}
				} catch (Throwable e) {
				}
				return pi.versionName;
			} catch (Throwable e1) {}
			try {
				final PackageInfo pi = pm.getPackageInfo("com.example.audioplayer.altunlock", 0);
				return "alt-" + pi.versionName;
			} catch (Throwable ignored) {
			}
		}
		return "";
	}

	/**
	 * @return store the app was bought from
	 */
	private static String getStoreInfo(Context context) {
		// Only non-full versions report a store, chosen by the int pref "s" with default 0.
		if (!Application.isFullVersion()) {
			try {
				return Application.getStoreName(((Application)context.getApplicationContext()).prefs.getInt("s", 0));
			} catch (Throwable ignored) {}
		}
		return "";
	}

	private static String getDeviceInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		// Skin details appear only when a pak skin is active, with the id in hex.
		if (!TextUtils.isEmpty(TypedPrefs.theme_pak)) {
			sb.append("skin=").append(DataUtils.getFileName(TypedPrefs.theme_pak)).append("|skin_id=").append(Integer.toHexString(TypedPrefs.theme_id)).append('|');
		}
		sb.append(Build.BOARD).append(' ').append(Build.DEVICE).append(' ').append(Build.PRODUCT).append(' ').append(Build.CPU_ABI).append(' ').append(Build.CPU_ABI2).append(" ");

		try {
			PackageManager pm = context.getPackageManager();
			String installP = pm.getInstallerPackageName(context.getPackageName()); // could be null if installed by an "unknown originator"
			sb.append("installer=").append(installP);
			if (installP != null) {
				// The installer's own version is appended in parentheses; any lookup failure just
				// ends the string early.
				PackageInfo pi = pm.getPackageInfo(installP, 0);
				sb.append(" (").append(pi.versionName).append(')');
			}
			sb.append(" ");
		} catch (Throwable e) {}

		return sb.toString();
	}

	/**
	 * Synchronized because it replaces the shared session and writes shared preferences.
	 */
	private synchronized static ConfigStore buildConfig(Context context) {
		ConfigStore config = new ConfigStore("feedback.example");

		config.showFaq = false;
		config.showContact = false;
		config.showArticles = false;

		Locale locale = Locale.getDefault();

		// Outside Russian locales a filter pattern matching titles ending in "(RUS)" is set.
		if (!"ru".equalsIgnoreCase(locale.getLanguage())) {
			config.filterPattern = Pattern.compile("\\(RUS\\)$");
		}

		String someName = context.getString(R.string.disc_feedback);

		if (config.topics == null) {
			config.topics = new ArrayList<ConfigStore.UserVoiceTopic>();
		}

		ConfigStore.UserVoiceTopic tt = new ConfigStore.UserVoiceTopic();
		tt.name = someName;
		tt.options = null;
		tt.url = "https://forum.example/";
		config.topics.add(tt);


		Map<String, String> fields = new HashMap<String, String>();
		fields.put("app_version", getAppVersion(context));
		fields.put("app_device", Build.MANUFACTURER + " " + Build.MODEL);
		fields.put("app_android", Build.VERSION.RELEASE);
		fields.put("app_rom", Build.DISPLAY + " " + Build.FINGERPRINT);
		config.fields = fields;

		Context applicationContext = context.getApplicationContext();

		SessionManager.instance = null;
		SessionManager session = SessionManager.getInstance();
		session.config = config;
		session.initialize(applicationContext, config.key, config.secret);
		config.save(session.getPreferences(applicationContext), "config", "config");

		// save the site to shared preferences
		SharedPreferences preferences = applicationContext.getSharedPreferences("uv_site", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("site", session.config.siteKey);
		editor.commit();

		Tracker.init(applicationContext);
		initialized = true;

		// The last license error is reported only when the "es" pref is non-empty; otherwise the
		// field is "".
		String lastLicErr = "";
		SharedPreferences prefs = ((Application)context.getApplicationContext()).prefs;
		if (!TextUtils.isEmpty(prefs.getString("es", ""))) {
			lastLicErr = prefs.getString("em", "");
		}
		fields.put("app_lastlicenseerror", lastLicErr);

		String paidStatus;
		// Gives "trial", "full" or "full verified" when the license status is LICENSE_VERIFIED.
		if (!Application.isFullVersion()) {
			paidStatus = "trial";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("full");
			if (Application.licenseStatus() == Application.LICENSE_VERIFIED) {
				sb.append(" verified");
			}
			paidStatus = sb.toString();
		}

		fields.put("app_paidstatus", paidStatus);

		fields.put("app_unlocker", getUnlockerInfo(context));
		fields.put("app_store", getStoreInfo(context));
		fields.put("app_other", getDeviceInfo(context));
		fields.remove("Category"); // Category is only set by the portal openers
		config.fields = fields;

		// The settings theme resource id is handed to the portal launcher through portalFlags.
		PortalLauncher.portalFlags = SettingsActivity.getSettingsThemeResId();

		return config;
	}

	public static void init(Context context) {
		buildConfig(context);
		// -1 is set on the session's config before the portal opens.
		SessionManager.getInstance().getConfig(context).categoryId = -1;
		PortalLauncher.openPortal(context);
	}

	/**
	 * 0 maps to "Bug", 1 to "License" and any other value to "Feature Request".
	 */
	private static String categoryName(int category) {
		String n;
		switch (category) {
			case 0:
				n = "Bug";
				break;
			case 1:
				n = "License";
				break;
			default:
				n = "Feature Request";
		}
		return n;
	}

	public static void openSearchPortal(Context context, String suspectTitle, int category) {
		ConfigStore config = buildConfig(context);

		config.categoryId = -1;
		config.fields.put("Category", categoryName(category));

		final Bundle args = new Bundle();
		args.putString("search", suspectTitle);
		final Intent intent = new Intent(context, PortalActivity.class);
		// Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK; an
		// Activity context does not.
		if (context.getApplicationContext() == context) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtras(args);
		context.startActivity(intent);
	}

	public static void openCategoryPortal(Context context, int category) {
		ConfigStore config = buildConfig(context);

		config.categoryId = category;
		config.fields.put("Category", categoryName(1));

		PortalLauncher.openPortal(context);
	}
}
