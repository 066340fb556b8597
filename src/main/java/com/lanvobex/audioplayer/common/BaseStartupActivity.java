/*
 * Gatekeeper activity that runs before MainActivity and decides whether anything must be confirmed
 * first. runStartupChecks sets three needs (permissions, a stored error trace, and a version
 * change that requires a scan). If any is set, it inflates the startup layout once and shows the
 * dialogs now, or later from onResume through pendingStart. handleStartupDialogs deals with
 * permissions first, then the scan, then the error report. processApiExtras applies theme and
 * preset extras from the intent, holds the progress scene for at least 750 ms, and hands off to
 * launchMainActivity, which starts MainActivity and finishes. The flags resumed2, pendingStart,
 * layoutInflated, progressStartTime and the static errorReportChecked carry state between these
 * steps.
 */
package com.lanvobex.audioplayer.common;

import common.ActivityUtils;
import core.AppInitState;
import common.AppPrefKeys;
import support.ThemeState;
import core.ButtonClick;
import core.CancelAction;
import core.CheckboxChange;
import core.DelayedAction;
import internal.StartupDialogClickListener;
import core.DialogDismissListener;
import core.DismissAction;
import unnamed.ErrorReporter;
import common.FeatureFlags;
import core.PathUtils;
import core.PositiveClick;
import shared.RippleStateHandler;
import core.ScanState;
import core.ScanTask;
import core.SizedDrawable;
import core.StartupCallback;
import common.StorageAccess;
import common.StringUtils;
import common.ThemeManager;
import core.TintableDrawable;
import _u5c5.UpdateCheckHelper;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DrawableMarginSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.milk.scanner.MilkScanService;
import com.lanvobex.preference.PrefSearchIndexer;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.app.BasePowerWidgetApplication;
import com.lanvobex.widget.app.PseudoAlertDialog;
import com.lanvobex.widget.base.SceneFastLayout;

import java.io.File;

public abstract class BaseStartupActivity extends BaseActivity {
	/**
	 * Static, so once cleared the trace file is not looked for again while the class stays loaded.
	 */
	public static boolean errorReportChecked = true;

	private static final int REQUEST_PERMISSIONS = 1;
	/**
	 * True between onResume and onPause; runStartupChecks shows dialogs right away only while it
	 * is set.
	 */
	public boolean resumed2;

	public final ScanState scanState = new ScanState();

	public final StartupCallback startupCallback = new StartupCallback(BaseStartupActivity.this);

	/**
	 * Incremented on every request; needPermissions is only computed as true while this is zero.
	 */
	public int permissionRequestCount;
	public boolean needPermissions;
	public boolean updateCheckNeeded;
	public boolean hasErrorReport;
	public boolean errorDialogShown;

	public boolean startupPending;
	public boolean pendingStart;
	public boolean layoutInflated;
	// Start time of the progress animation, used to enforce its min duration
	public long progressStartTime;

	@Override public final void applySkinTheme(final ThemeState appState, final Resources.Theme theme) {
		final int styleId = AUtils.resolveAttrResourceId(getApplicationContext(), R.attr.StartupActivity);
		// A theme that does not define the StartupActivity attribute resolves to 0 and falls back
		// to the built-in style.
		theme.applyStyle(styleId == 0 ? R.style.StartupActivity : styleId, true);
	}

	@Override public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final BaseApplication appInstance = AUtils.getActivityApplicationOfClass(this, BaseApplication.class);
		if (appInstance == null) {
			Log.e("BaseStartupActivity", "IGNORE wrong app=" + appInstance);
			finish();
			return;
		}

		final boolean initFailed;
		synchronized (AppInitState.lock) {
			// Read under the shared lock; -1 marks failed application initialisation, which gets
			// an error dialog instead of the checks.
			initFailed = AppInitState.initState == -1;
		}
		if (initFailed) {
			new PseudoAlertDialog.Builder(this)
				.setTitle(getString(R.string.failed_to_load))
				.setMessage(getString(R.string.failed_to_load_text))
				.setIconAttribute(R.attr.toast_unhappy)
				.setPositiveButton(R.string.OK, null)
				.setPreferVerticalButtons(true)
				.setBackgroundShim(false)
				.setPreferGravity(Gravity.CENTER_VERTICAL)
				.show()
			;
			finish();
			return;
		}

		runStartupChecks();

		final int updateState = UpdateCheckHelper.state;
		// Check for updates at most once in 7 days
		if (AppPrefKeys.updateCheckEnabled.value && (System.currentTimeMillis() - AppPrefKeys.lastUpdateCheck.longValue) >= 604800000L) {
			final UpdateCheckHelper updateChecker = (UpdateCheckHelper)getApplicationContext().getSystemService("UpdateCheckHelper");
			updateChecker.scheduleCheck(AppPrefKeys.updateCheckFlag.value, true);
		}
	}

	@Override public void onAttachedToWindow() {
		super.onAttachedToWindow();

		AUtils.enableDrawDuringWindowsAnimating(getWindow().getDecorView());
	}

	@Override public final void onResume() {
		super.onResume();

		resumed2 = true;

		// Set when runStartupChecks found work while paused; the dialogs are delayed by the
		// platform's medium animation time.
		if (this.pendingStart) {
			this.pendingStart = false;

			guiHandler.postDelayed(new DelayedAction(this, 1), getResources().getInteger(android.R.integer.config_mediumAnimTime));
		}
	}

	@Override public final void onPause() {
		// Cleared before super.onPause so nothing posted later sees the activity as resumed.
		resumed2 = false;

		super.onPause();
	}

	public final void runStartupChecks() {
		final BaseApplication appInstance = AUtils.getActivityApplicationOfClass(this, BaseApplication.class);
		// Permissions are demanded only on the first pass, not on a first launch, and not when the
		// user chose to ignore permission errors.
		needPermissions = (permissionRequestCount == 0 && !ActivityUtils.isFirstLaunch(appInstance, false) && !AppPrefKeys.ignorePermissionErrors.value);

		boolean errorReport = false;
		if (AppPrefKeys.errorReportEnabled.value && errorReportChecked) { // Only scan the file system once
			errorReportChecked = false;
			// A failure while looking for the trace is logged and treated as no report.
			final ErrorReporter errorReporter = (ErrorReporter)appInstance.getSystemService("ErrorReporter");
			if (errorReporter != null) {
				try {
					final String traceDir = errorReporter.getFilesDirPath();
					if (traceDir != null) {
						final File traceFile = new File(traceDir, "has.stacktrace");
						errorReport = traceFile.exists();
					}
				} catch (Throwable th) {
					Log.e("ErrorReporter", "", th);
				}
			}
		}
		hasErrorReport = errorReport;

		final int scanStatus = ScanState.status;
		// A scan is needed only when the scan status is 0 or 1 and the stored previous version
		// code differs from the current build number.
		updateCheckNeeded = (scanStatus == 0 || scanStatus == 1)
			&& appInstance.getPreviousVersionCode() != BaseApplication.getBuildNumber(appInstance)
		;

		final boolean needStartupCheck = needPermissions || hasErrorReport || updateCheckNeeded;
		if (needStartupCheck) {
			boolean success = false;
			// The layout is inflated at most once; failure here is unrecoverable, so both a false
			// result and a RuntimeException kill the process.
			if (!this.layoutInflated) {
				this.layoutInflated = true;
				try {
					success = setContentViewSafely(R.layout.activity_startup);
					if (!success) {
						Log.e("BaseStartupActivity", "Killing process due to critical skin failure");
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				} catch (RuntimeException e) {
					Log.e("BaseStartupActivity", "Killing process due to critical resource failure", e);
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			} else {
				success = true;
			}

			if (success) {
				setVisible(true);
				// Dialogs need a resumed activity; otherwise onResume picks the work up through
				// pendingStart.
				if (this.resumed2) {
					handleStartupDialogs();
				} else {
					this.pendingStart = true;
				}
			}
		} else {
			// Even if we don't need any confirmation, still need to check API extras.
			processApiExtras();
		}
	}

	public static void requestPermissionsIfNeeded(final BaseStartupActivity activity, final boolean needPermissions, final String[] permissions) {
		if (!needPermissions) {
			activity.requestPermissions(permissions, REQUEST_PERMISSIONS);
		}
	}

	public void checkAndRequestPermissions() {
		// Below API 23 permissions are granted at install, so nothing is requested.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

		// Check if we should show a rationale
		boolean needRationale = false;
		final String[] perms = AUtils.getActivityApplicationOfClass(this, BaseApplication.class).getDataFileNames(false);
		for (String perm : perms) {
			if (shouldShowRequestPermissionRationale(perm)) {
				needRationale = true;
			}
		}

		// Counted for both paths, so a later runStartupChecks no longer sets needPermissions.
		permissionRequestCount++;
		if (needRationale) {
			showPermissionRationale(false);
		} else {
			requestPermissions(perms, REQUEST_PERMISSIONS);
		}
	}

	/**
	 * Grant state is re-read for the app's whole permission list rather than taken from
	 * grantResults.
	 */
	@Override public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS && Build.VERSION.SDK_INT >= 23) {
			final BaseApplication appInstance = AUtils.getActivityApplicationOfClass(this, BaseApplication.class);

			boolean ok = true;
			boolean somePermsNeverAsked = false;
			final String[] perms = appInstance.getDataFileNames(false);
			for (String perm : perms) {
				if (!AUtils.hasPermission(appInstance, perm, false)) {
					ok = false;
					if (!shouldShowRequestPermissionRationale(perm)) {
						somePermsNeverAsked = true;
					}
				}
			}

			// All granted: the app is told its version changed and the checks run again, now
			// without the permission step.
			if (ok) {
				appInstance.onVersionChanged(true);
				runStartupChecks();
				return;
			}

			// Every denied permission can still show a rationale, so the request cycle repeats.
			if (!somePermsNeverAsked) {
				checkAndRequestPermissions();
				return;
			}

			// At least one denied permission will show no rationale; the user either chose to
			// ignore this, or gets the warning dialog below.
			if (AppPrefKeys.ignorePermissionErrors.value) {
				runStartupChecks();
				return;
			}

			new PseudoAlertDialog.Builder(this)
				.setTitle(R.string.permissions)
				.setMessage(getString(R.string.failed_to_grant_permissions) + "\n\n" +
					getString(R.string.app_may_fail_to_function) + "\n\n" +
					getString(R.string.enable_permissions_request) + (StorageAccess.hasAllFiles(appInstance) ? ("\n\n" + getString(R.string.all_files_access_required_for_legacy)) : ""))
				.setPositiveButton(R.string.continue_, new ButtonClick(this, 0))
				.setNeutralButton(R.string.details, new ButtonClick(this, 1))
				.setCheckbox(R.string.dont_show_again, new CheckboxChange(0))
				.setOnCancelListener(new CancelAction(1, this))
				.show()
			;
		}
	}

	/**
	 * Handles needs in a fixed order: permissions, then the scan, then the error report; each step
	 * returns early, so only one runs per call.
	 */
	public final void handleStartupDialogs() {
		this.pendingStart = false;

		final boolean needPermissions = this.needPermissions;
		if (!needPermissions && !this.hasErrorReport && !this.updateCheckNeeded) {
			// Even if we don't need any confirmation, still need to check API extras.
			processApiExtras();
			return;
		}

		if (needPermissions) {
			checkAndRequestPermissions();
			return;
		}

		boolean scanInProgress = false;
		if (this.updateCheckNeeded) {
			final int status = ScanState.status;
			// Statuses 2 and -1 mean the scan is already done
			if (status != 2 && status != -1) {
				// Status 1 means a scan is already running; setting it before starting ScanTask
				// keeps a second call from starting another.
				if (status != 1) {
					ScanState.status = 1;
					new ScanTask(this.scanState, this, new Handler(Looper.getMainLooper()), this.startupCallback, 0).start();
				}
				scanInProgress = true;
			}
		}

		if (!scanInProgress) {
			if (this.hasErrorReport) {
				// The error dialog is shown while no scan is in progress; errorDialogShown then
				// stops processApiExtras from running on this path.
				errorReportChecked = false;
				final ErrorReporter er = (ErrorReporter)getApplicationContext().getSystemService("ErrorReporter");
				final PseudoAlertDialog dialog = new PseudoAlertDialog.Builder(this)
					.setTitle(R.string.send_app_error_log_q)
					.setMessage(getString(R.string.send_error_log_message) + "\n\n" +
						getString(R.string.preview_information))
					.setPositiveButton(R.string.send, new StartupDialogClickListener(this, 3, er))
					.setNeutralButton(R.string.not_now, new ButtonClick(this, 2))
					.setNegativeButton(R.string.never, new ButtonClick(this, 3))
					.setOnDismissListener(new DialogDismissListener(1, this))
					.setPreferVerticalButtons(true)
					.create()
				;

				this.errorDialogShown = true;
				dialog.show();
				return;
			}

			if (!this.errorDialogShown) {
				processApiExtras();
			}
		} else {
			// Recorded so processApiExtras can keep the progress scene on screen for its minimum
			// time.
			this.progressStartTime = System.currentTimeMillis();
			final View container = findViewById(R.id.container);
			if (container != null) {
				((SceneFastLayout)container).sceneDelegate.animate(R.id.scene_startup_progress, 0.0f, false, null);
			}
		}
	}

	/**
	 * Always finishes the activity, whether the start succeeded or not, and records the launch
	 * time.
	 */
	public final void launchMainActivity() {
		try {
			final Intent intent = getIntent();
			Intent redirectedIntent = null;

			final ComponentName caller = getCallingActivity();
			// A redirect target is honoured only when the caller is an activity of this same
			// package; its flags are reset to 0.
			if (intent != null && caller != null && caller.getPackageName().equals(getPackageName()) && intent.hasExtra("com.lanvobex.audioplayer.EXTRA_REDIRECT_TO")) {
				final Parcelable parcelable = intent.getParcelableExtra("com.lanvobex.audioplayer.EXTRA_REDIRECT_TO");
				if (parcelable instanceof Intent) {
					redirectedIntent = ((Intent)parcelable).setFlags(0);
				}
			}
			if (redirectedIntent == null) {
				redirectedIntent = new Intent(intent);
				redirectedIntent.setClass(this, MainActivity.class);
				redirectedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// A subclass other than StartupActivity makes this cast throw, which lands in the
				// fallback below.
				final Activity activity = (StartupActivity)this;
				if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
					MsgBusHelper.fromContextOrThrow(activity, R.id.bus_app_cmd).post(252510547, 0, 0, null);
				}
			}

			startActivity(redirectedIntent);
		} catch (RuntimeException e) {
			Log.e("BaseStartupActivity", "", e);
			// Fallback: a bare intent to MainActivity with no data or extras.
			final Intent newIntent = new Intent();
			newIntent.setClass(this, MainActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try {
				startActivity(newIntent);
			} catch (RuntimeException e1) {
				Log.e("BaseStartupActivity", "", e1);
			}
		}
		ActivityUtils.lastLaunchTime = System.currentTimeMillis();
		finish();
	}

	/**
	 * One paragraph is built per permission, and only when the skin defines a
	 * "required_permission_<name>_s" string; permissions without it are left out of the text.
	 */
	public final void showPermissionRationale(boolean storage) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

		final Resources res = getResources();
		final SpannableStringBuilder sb = new SpannableStringBuilder();
		sb.append(res.getString(R.string.permissions_reqiured_msg)).append("\n\n");
		// 16 dp rounded to pixels, e.g. density 2.75 gives 44.5 and 44 px.
		final int leftIndentPx = (int)(16 * getResources().getDisplayMetrics().density + 0.5f);
		final String[] requestedDataPerms = AUtils.getActivityApplicationOfClass(this, BaseApplication.class).getDataFileNames(false);
		boolean multi = false;
		for (String permission : requestedDataPerms) {
			try {
				String name = PathUtils.sanitize(permission);
				final String ps = "required_permission_" + name + "_s"; // Permission short text
				final PackageManager pm = getPackageManager();
				String desc = null, groupName = null;
				Drawable icon = null;
				// The platform label is used only when it differs from the raw permission name.
				final PackageItemInfo pii = pm.getPermissionInfo(permission, 0);
				if (pii != null) {
					final CharSequence label = pii.loadLabel(pm);
					if (!TUtils.isEmpty(label)) {
						if (!permission.contentEquals(label)) {
							desc = TUtils.cleanLabel(label.toString());
						}
					}
				}
				//noinspection ConstantConditions
				switch (permission) {
					case Manifest.permission.BLUETOOTH_CONNECT: {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
								groupName = Manifest.permission_group.NEARBY_DEVICES;
							}
						}
						break;
					case Manifest.permission.WRITE_EXTERNAL_STORAGE:
						groupName = Manifest.permission_group.STORAGE;
						break;
					case Manifest.permission.RECORD_AUDIO:
						groupName = Manifest.permission_group.MICROPHONE;
						break;
				}
				// A mapped permission group supplies the icon, and its label overrides the
				// permission's own label.
				if (groupName != null) {
					final PackageItemInfo info = pm.getPermissionGroupInfo(groupName, 0);
					if (info != null) {
						icon = info.loadIcon(pm);
						final CharSequence label = info.loadLabel(pm);
						String groupDesc = (label != null ? label : "") + ""; // To String
						if (!TUtils.isEmpty(groupDesc)) {
							desc = TUtils.cleanLabel(groupDesc);
						}
					}
				}

				final String skinPkg = ((BasePowerWidgetApplication)getApplicationContext()).getSkinName();
				// Fallback order for the description: skin string "permission_<name>", then the
				// cleaned name, then the raw permission string.
				if (TUtils.isEmpty(desc)) {
					final String descName = "permission_" + name;
					final int id = res.getIdentifier(descName, "string", skinPkg);
					if (id != 0) {
						desc = res.getString(id);
					}
				}
				if (TUtils.isEmpty(desc)) {
					desc = TUtils.cleanLabel(name);
				}
				if (TUtils.isEmpty(desc)) {
					if (permission != null) {
						desc = permission;
					}
				}

				if (icon == null) {
					// After this fallback the icon is never null.
					icon = getDrawable(R.drawable.transparent_4dp);
				}

				final int iconSizePx = (int)(32 * res.getDisplayMetrics().density + 0.5f);
				final int psId = res.getIdentifier(ps, "string", skinPkg);
				if (psId != 0) {
					// Paragraphs after the first are separated by a blank line.
					if (multi) {
						sb.append("\n\n");
					} else {
						multi = true;
					}

					final SpannableStringBuilder psb = new SpannableStringBuilder();
					final int spaceStart;
					if (icon != null) {
						final TintableDrawable fw = new SizedDrawable(icon, iconSizePx, iconSizePx);
						final TypedArray a = getApplicationContext().getTheme().obtainStyledAttributes(new int[]{R.attr.colorIconPrimaryForced});
						fw.setTint(a.getColor(0, 0xFF888888));
						a.recycle();
						// A zero-width space carries the icon span, so spaceStart is 1 and later
						// indexes shift by one.
						psb.append("\u200b");
						spaceStart = psb.length();
						final DrawableMarginSpan drawableSpan = new DrawableMarginSpan(fw, leftIndentPx);
						psb.setSpan(drawableSpan, 0, spaceStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						spaceStart = 0;
					}
					String shortText = res.getString(psId);
					psb.append(shortText);
					// Replace the %s placeholder with the bold permission description
					final int ip = shortText.indexOf("%s");
					if (ip != -1) {
						// For "Allows %s" ip is 7 and s is 8, so the bold span and the replacement
						// cover positions 8 to 10.
						int s = ip + spaceStart;
						psb.setSpan(new StyleSpan(Typeface.BOLD), s, s + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						psb.replace(s, s + 2, desc);
					}
					sb.append(psb);
				}
			} catch (Throwable th) {
				Log.e("BaseStartupActivity", permission, th);
			}
		}

		new PseudoAlertDialog.Builder(this)
			.setTitle(R.string.permissions)
			.setMessage(sb)
			.setPositiveButton(R.string.continue_, new PositiveClick(this, storage))
			.setOnDismissListener(new DismissAction(this, storage, requestedDataPerms))
			.setOnCancelListener(new CancelAction(0, this))
			.show()
		;
	}

	public final void processApiExtras() {
		final Intent intent = getIntent();

		// Inspect the intent for API commands
		final String pakName = intent.getStringExtra("theme_pak");
		if (pakName != null) {
			// theme_id defaults to 0 when absent.
			final int itemId = intent.getIntExtra("theme_id", 0);
			Log.w("BaseStartupActivity", StringUtils.buildMessage("checkForAPIsExtras setting theme_pak=", pakName, " id=0x").append(Integer.toHexString(itemId)).toString());

			final ThemeManager themeManager = (ThemeManager)getApplicationContext().getSystemService("__ThemeManager");
			themeManager.applyTheme(pakName, itemId, FeatureFlags.skipAnimation.value, true, true, false, true);
			PrefSearchIndexer.indexInProgress = false;
		}

		final String visPresetsPkg = intent.getStringExtra("vis_presets_pak");
		if (visPresetsPkg != null && visPresetsPkg.length() > 0) {
			Log.w("BaseStartupActivity", "checkForAPIsExtras vis_presets_pak=" + visPresetsPkg);
			final String uri = "apk://" + Uri.encode(visPresetsPkg);
			MilkScanService.startContainerScan(this, "API request", false, uri, true);
		}

		// Without the startup layout there is no progress scene, so MainActivity starts at once.
		if (!this.layoutInflated) {
			launchMainActivity();
		} else {
			final long elapsed = System.currentTimeMillis() - this.progressStartTime;
			final int minTime = 750;
			// For example, progress started 300 ms ago gives a delay of 450 ms before this method
			// runs again.
			if (elapsed < minTime) {
				guiHandler.postDelayed(new DelayedAction(this, 0), minTime - elapsed);
				return;
			} else {
				this.progressStartTime = 0;
			}

			final View container = findViewById(R.id.container);
			if (container != null) {
				final RippleStateHandler sceneDelegate = ((SceneFastLayout)container).sceneDelegate;
				// A non-zero scene is first animated to scene 0; the StartupCallback then
				// continues from there.
				if (sceneDelegate.sceneId != 0) {
					sceneDelegate.animate(0, 0.2f, false, new StartupCallback(BaseStartupActivity.this));
					return;
				}
				launchMainActivity();
			}
		}
	}
}
