/*
 * Runs the splash screen that stands between the launcher and the app: it works out whether
 * runtime permissions are missing, a crash log was left behind or a version upgrade is pending,
 * handles whichever is set, then waits out a minimum splash time and forwards to the next activity
 * before finishing. getLockScreen computes these flags, continueStartup handles them in order
 * (permissions, then upgrade tasks, then the crash dialog), and awaitSplashMinTime leads into
 * launchRedirect. The flags are fields shared with the dialog, task and permission callbacks, each
 * of which re-enters one of these three methods. continueStartup runs directly only while the
 * activity is resumed; otherwise onResume runs it later.
 */
package com.lanvobex.audioplayer;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DrawableMarginSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.milk.scanner.MilkScanService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AlertDialogWrapper;
import unnamed.DbLoader;
import unnamed.ErrorReporter;
import unnamed.MessageBusHelper;
import unnamed.MilkUtils;
import unnamed.Scene;
import unnamed.SkinnableThemeManager;
import unnamed.SoLoaderInit;
import unnamed.ThemeManager;
import unnamed.UiUtils;

public class StartupActivity extends BaseActivity
{
	private static final String TAG = "StartupActivity";

	/**
	 * Static, so the crash file is looked for at most once per process while error sending is on;
	 * it is cleared on that first check and again when the crash dialog opens.
	 */
	private static boolean crashCheckPending = true;
	/**
	 * Once nonzero, getLockScreen stops setting needsPermissions, so later passes move on and
	 * further requests come only from onRequestPermissionsResult.
	 */
	private int permissionRequestCount;
	
	/**
	 * Runs the upgrade work; a true result from start2 is treated as work still running, which
	 * ends in taskDoneListener.
	 */
	@NonNull
	private final DbLoader startupTasks = new DbLoader();

	boolean needsPermissions;
	/**
	 * True between onResume and onPause; getLockScreen calls continueStartup directly only when it
	 * is set.
	 */
	private boolean resumed2;
	/**
	 * Set when work is pending but the activity is not resumed; onResume clears it and runs
	 * continueStartup after a delay.
	 */
	private boolean deferredStart;
	boolean needsUpgrade;
	boolean hasCrashReport;
	boolean crashDialogShown;
	
	boolean debugShowUi; // for debugging
	
	/**
	 * Set when the startup scene animation starts and reset to 0 once the wait is over; with 0 the
	 * elapsed time is far above 750 ms, so no wait happens.
	 */
	long startTimeMillis;
	
	/**
	 * Clears needsUpgrade and runs continueStartup again, so any crash report still pending is
	 * handled after the tasks.
	 */
	protected DbLoader.DoneCallback taskDoneListener = new DbLoader.DoneCallback() {
				@Override
				public final void onDone() {
					needsUpgrade = false;
					continueStartup();
				}};

	/**
	 * A resolved theme id of 0 means the attribute is missing; handleLayoutFailure is tried, and
	 * if it throws the process is killed instead of running unthemed.
	 */
	@Override
	protected final void applyThemeConfig(@NonNull final ThemeManager tm, @NonNull final Resources.Theme theme) {
		final int themeId = UiUtils.resolveContextResourceId(getApplicationContext(), R.attr.theme);
		if (themeId == 0) {
			try {
				handleLayoutFailure(new RuntimeException("bad themeId for me=" + this), false);
			} catch (final RuntimeException e2) {
				Log.e(TAG, "Killing process due to critical resource failure");
				Process.killProcess(Process.myPid());
			}
		} else {
			theme.applyStyle(themeId, true);
		}
	}
	
	@Override
	protected void onCreate(final Bundle bundle) {
		// Handle theme_pak/id extras for 3rd party activity theme change
		final Intent intent = getIntent();
		// Theme and preset extras are handled before super.onCreate, so a requested theme is set
		// up before the base class runs.
		String packageName = intent.getStringExtra("theme_pak");
		if (packageName != null) {
			final int themeId = intent.getIntExtra("theme_id", 0);
			Log.w(TAG, "checkForAPIsExtras setting theme_pak=" + packageName + " id=0x" + Integer.toHexString(themeId));
			((SkinnableThemeManager)getApplicationContext().getSystemService("__ThemeManager")).initThemeAndLang(packageName, themeId, TypedPrefs.lang, true);
		}
		packageName = intent.getStringExtra("vis_presets_pak");
		if (packageName != null && packageName.length() > 0) {
			Log.w(TAG, "checkForAPIsExtras vis_presets_pak=" + packageName);
			MilkScanService.startContainerScan(this, "API request", false, "apk://" + Uri.encode(packageName), true);
		}
		super.onCreate(bundle);

		// If the layout cannot be inflated, the same failure handling as the theme path applies,
		// and onCreate returns in either case.
		try {
			setContentView(R.layout.startup);
		} catch (final RuntimeException e) {
			try {
				handleLayoutFailure(e, false);
			} catch (final RuntimeException e2) {
				Log.e(TAG, "Killing process due to critical resource failure", e);
				Process.killProcess(Process.myPid());
			}
			return;
		}
		
		// When the native library failed to load, an error dialog is shown and the activity
		// finishes without starting up.
		if (SoLoaderInit.isBroken()) {
			final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this)
					.setTitle(R.string.neon64_error_title)
					.setMessage(R.string.neon64_error_message);
			// Dialog icon is resolved from the theme attribute
			final TypedValue value = new TypedValue();
			builder.context.getTheme().resolveAttribute(R.attr.cmn_iconAlertDialog, value, true);
			builder.extras.putExtra("EXTRA_ICON", value.resourceId);
			builder.setPositiveButton(R.string.ok, null)
					.show();
			
			finish();
			return;
		}
		
		
		getLockScreen(); // (proceeds only if permissions were granted already)
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		MilkUtils.enableDrawDuringAnimation(getWindow().getDecorView());
	}

	/**
	 * Computes the startup flags and either shows the splash UI to handle them or goes straight to
	 * the splash wait. Below Android M, granted stays true, so needsPermissions is false.
	 */
	protected final void getLockScreen() {
		if (permissionRequestCount == 0) {
			final Application app = (Application)getApplication();
			boolean granted = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				for (final String permission: Application.REQUIRED_PERMISSIONS) {
					if (app.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			}
			needsPermissions = (! granted);
		} else {
			needsPermissions = false;
		}

		{// Looking for possible crash log
			boolean hasCrashReport = false;

			if (TypedPrefs.send_errors && crashCheckPending) {
				crashCheckPending = false;
				final String dir = ErrorReporter.getInstance().getFilesDirPath();
				if (dir != null) {
					final File crashFile = new File(dir, "has.stacktrace");
					hasCrashReport = crashFile.exists();
				}
			}
			this.hasCrashReport = hasCrashReport;
		}
		
		{
			final Application app = (Application)getApplication();
			// An upgrade is needed only while DbLoader.state is 0 or 1 and the app's current
			// version differs from the stored one.
			needsUpgrade = (DbLoader.state == 0 || DbLoader.state == 1) && app.getCurrentVersion() != app.getStoredVersion();
		}
		
		// Reset on every pass.
		debugShowUi = false;
		
		// The window is made visible only when there is work to show.
		if (hasPendingWork()) {
			setVisible(true);
			if (resumed2) {
				continueStartup();
			} else {
				deferredStart = true;
			}
		} else {
			awaitSplashMinTime();
		}
	}
			
	private boolean hasPendingWork() {
		return needsPermissions || hasCrashReport || needsUpgrade || debugShowUi;
	}
	
	/**
	 * Handles the first pending item and returns; each handler calls back into this method,
	 * getLockScreen or awaitSplashMinTime when done. With nothing left it goes to the splash wait.
	 */
	protected final void continueStartup() {
		deferredStart = false;

		if (!hasPendingWork()) {
			awaitSplashMinTime();
			return;
		}
		
		if (needsPermissions) {
			requestPermissionsWithRationale(); // For Android 6+ runtime permissions
			return;
		}
		
		boolean waitingTasks;
		// Upgrade tasks start only when an upgrade is needed.
		if (needsUpgrade && startupTasks.start2(this, taskDoneListener, mainHandler)) {
			waitingTasks = true;
		} else {
			waitingTasks = false;
		}

		// The crash dialog waits until no tasks are running; on a debug pass the scene is shown
		// instead.
		if (!waitingTasks && !debugShowUi) {
			if (hasCrashReport) {
				crashCheckPending = false;
				final ErrorReporter reporter = ErrorReporter.getInstance();

				final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this)
						  .setTitle(R.string.force_close_title)
						  .setMessage(getString(R.string.force_close_message) + "\n\n" + getString(R.string.error_report_compile))
						  .setPositiveButton(R.string.report_error, new DialogInterface.OnClickListener() {
							  @Override
							  public final void onClick(final DialogInterface dialog, final int which) {
									try {
										String[] reports = reporter.listReports();
										if( reports.length > 0) {
											// collect logs (up to 6), send and delete all logs
											String dirPath = reporter.getFilesDirPath();
											if(dirPath != null) {
												StringBuilder report = new StringBuilder( 20480);
												int i = 0;
												for( String f: reports) {
													// The check uses the value before the increment, so
													// i runs 0 to 5 for the first six files; later files
													// are skipped here but still deleted below.
													if( i++ <= 5) { // limit 6
														report.append("New Trace collected :\n=====================\n ");
														String path = dirPath + "/" + f;
														BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
														String line;
														while( (line = input.readLine()) != null ) {
															report.append( line).append("\n");
														}
														input.close();
													}
												}
												{
													// The collected logs become the body of a mailto
													// SENDTO intent, started through the reporter's
													// context with FLAG_ACTIVITY_NEW_TASK.
													Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
													String body = report + "\n" + "\n";
													intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "crashes@support.example" });
													intent.setData(Uri.parse("mailto:" + "crashes@support.example"));
													intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
													intent.putExtra(Intent.EXTRA_SUBJECT, "Poweramp Crash Log");
													reporter.context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
												}
												// Every listed report is deleted, including those
												// past the first six.
												for( String f: reports) {
													new File( dirPath + "/" + f).delete();
												}
											}
										}
									} catch ( Exception e) {
										Log.e(TAG, "", e);
									}
									// Finishes whether or not sending worked; failures are only
									// logged.
									finish();
							  }});
				
				// Neutral button: dismisses and goes to the splash wait without checking the flags
				// again.
				builder.extras.putExtra("EXTRA_NEUTRAL_BUTTON", builder.context.getText(R.string.restart));
				builder.neutralListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
                                StartupActivity.this.retryStartupDelayed();
							}};
					
				final AlertDialogWrapper.Builder builder2 = builder
						.setNegativeButton(R.string.dont_send_error, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								// Turn off error reporting
								final SharedPreferences.Editor editor = ((Application)getApplication()).prefs.edit();
								editor.putBoolean("send_errors", false);
								editor.commit();

                                StartupActivity.this.retryStartupDelayed();
							}});
				// Clearing the flag on dismiss stops later passes from returning at the
				// crashDialogShown check.
				builder2.dismissListener = new DialogInterface.OnDismissListener() {
									@Override
									public final void onDismiss(DialogInterface dialog) {
										crashDialogShown = false;
									}};
				final AlertDialogWrapper dialog = builder2.create();
				
				// Set before showing, so a pass that starts while the dialog is open waits for it.
				crashDialogShown = true;
				dialog.show();
				
				return;
				
			} else if (crashDialogShown) {
				return; // wait crash dialog hidden
			}
			awaitSplashMinTime();
			return;
		}
		
		// Set start time before any async results
		startTimeMillis = System.currentTimeMillis();

		final Scene.Holder holder = (Scene.Holder)findViewById(R.id.scene);
		final Scene scene = (Scene)UiUtils.assertNonNull(holder.getScene());

		// Plays the startup scene mode; awaitSplashMinTime later flings back to mode 0.
		scene.startFling(R.id.scene_mode_startup, 0f, false, null);

		// Debug pass: a tap on the scene runs getLockScreen again.
		if (!waitingTasks && debugShowUi) {
			Log.e(TAG, "mNeedDebugShowUi");
			findViewById(R.id.scene).setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(final View v) {
							getLockScreen();
						}});
		}
	}

	/**
	 * Holds the splash for at least 750 ms after startTimeMillis by re-posting itself. For
	 * example, started at 1000 and called at 1300, dt is 300, so it runs again after 450 ms and
	 * then proceeds.
	 */
	final void awaitSplashMinTime() {
		final long dt = System.currentTimeMillis() - startTimeMillis;
		if (dt < 750L) {
			mainHandler.postDelayed(new Runnable() {
						@Override
						public final void run() {
							awaitSplashMinTime();
						}}, 750L - dt);
			return;
		}
		startTimeMillis = 0;
						
		// Fling the scene to mode 0 before launching, unless it's already there
		final Scene.Holder holder = (Scene.Holder)findViewById(R.id.scene);
		final Scene scene = (Scene)UiUtils.assertNonNull(holder.getScene());

		// If the scene is already in mode 0 the next screen starts at once; otherwise it starts
		// when the fling to mode 0 ends.
		if (scene.getSceneMode() == 0) {
			launchRedirect();
			return;
		}
		
		scene.startFling(0, 0.2f, false,
				new Scene.SceneAnimListener() { 
					@Override
					public final void onSceneTransitionAnimEnded(final int mode, final boolean finishEvent, final boolean playBackward) {
						launchRedirect();
					}});
	}

	// For Android 6+ runtime permissions
	private void requestPermissionsWithRationale() {
		// A rationale dialog is shown if any required permission asks for one.
		boolean rationale = false;
		for (final String permission: Application.REQUIRED_PERMISSIONS) {
			if (shouldShowRequestPermissionRationale(permission)) {
				rationale = true;
			}
		}
		// Counted before the request, so the getLockScreen pass that follows the result no longer
		// asks.
		permissionRequestCount++;
		
		if (rationale) {
			final Resources res = getResources();
			final SpannableStringBuilder s = new SpannableStringBuilder();
			
			s.append(res.getString(R.string.msg_permissions)).append("\n\n");

			// Insertion-ordered set: each permission group is described once, in the order its
			// first permission appears.
			final LinkedHashSet<String> permGroups = new LinkedHashSet<>();
			boolean addedRationale = false;

			final String pkg = getPackageName();
			// 16 dp in pixels, rounded; at density 2.75 this gives 44.5, truncated to 44.
			final int iconDim = (int)(getResources().getDisplayMetrics().density * 16f + 0.5f);

			for (final String permission: Application.REQUIRED_PERMISSIONS) {
				try {
					final PackageManager pm = getPackageManager();
					@Nullable
					final PermissionInfo pi = pm.getPermissionInfo(permission, 0);
					if (pi != null) {
						if (permGroups.add(pi.group)) {
							@Nullable
							final PermissionGroupInfo pgi = pm.getPermissionGroupInfo(pi.group, 0);
	
							if (pgi != null) {
								final CharSequence pgiLabel = pgi.loadLabel(pm);
								
								// Takes the text after the last dot in the group name, e.g.
								// android.permission-group.STORAGE gives
								// permission_group_STORAGE_s; groups without such a string
								// resource get no description.
								final String categoryName = "permission_group_" + pgi.name.substring(pgi.name.lastIndexOf('.') + 1) + "_s"; // skip "android.permission-group."
								final int catId = res.getIdentifier(categoryName, "string", pkg);
								if (catId != 0) {
									if (addedRationale) {
										s.append("\n\n");
									} else {
										addedRationale = true;
									}
									
									final Drawable icon = pgi.loadIcon(pm);

									final SpannableStringBuilder description = new SpannableStringBuilder();
									int dataStart = 0;
									if (icon != null) {
										icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
										// A zero-width space carries the icon span, so text
										// offsets after it shift by dataStart.
										final String imageTag = "\u200b";
										description.append(imageTag);
										dataStart = description.length();
										DrawableMarginSpan imageSpan = new DrawableMarginSpan(icon, iconDim);
										description.setSpan(imageSpan, 0, dataStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									}
									
									final String group = res.getString(catId);
									description.append(group);
									
									// The %s placeholder in the string is marked bold and replaced
									// with the group's label.
									final int idx = group.indexOf("%s");
									if (idx != -1) {
										description.setSpan(new StyleSpan(Typeface.BOLD), dataStart + idx, dataStart + idx + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
										description.replace(dataStart + idx, dataStart + idx + 2, pgiLabel);
									}
									s.append(description);
								}
							}
						}
					}
				} catch (final Throwable e) {
					Log.e(TAG, "", e);
				}
			}
			
			final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this)
					.setTitle(R.string.title_permissions)
					.setMessage(s)
					.setPositiveButton(R.string.permissions_ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							dialog.dismiss();
						}});
			// The system request is made on dismiss, however the dialog is closed.
			builder.dismissListener = new DialogInterface.OnDismissListener() {
								@Override
								public final void onDismiss(final DialogInterface dialog) {
									requestPermissions(Application.REQUIRED_PERMISSIONS, 1);
								}};
			builder.show();
			
			
		} else {
			requestPermissions(Application.REQUIRED_PERMISSIONS, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Rechecks every required permission instead of using grantResults. rationale becomes true
		// when a denied permission no longer asks for a rationale, as after a permanent denial.
		if (requestCode == 1) { // For Android 6+ runtime permissions
			boolean granted = true;
			boolean rationale = false;
			for (final String permission: Application.REQUIRED_PERMISSIONS) {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					if (!shouldShowRequestPermissionRationale(permission)) {
						rationale = true;
					}
					granted = false;
				}
			}
			// All granted: startup is recomputed. Denied but still askable: ask again. Otherwise a
			// dialog explains the permissions are mandatory, and its dismiss reruns getLockScreen,
			// which now skips the permission step.
			if (granted) {
				((Application)getApplication()).onPermissionsGranted();
				
				getLockScreen();
			} else if (!rationale) {
				requestPermissionsWithRationale();
			} else {

				final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this)
						.setTitle(R.string.title_permissions)
						.setMessage(getString(R.string.permission_mandatory) + "\n\n" + getString(R.string.msg_permissions_in_ui) + "\n\n" + getString(R.string.restart_future))
						.setPositiveButton(R.string.permissions_ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
							}});
				builder.dismissListener = new DialogInterface.OnDismissListener() {
									@Override
									public final void onDismiss(final DialogInterface dialog) {
										getLockScreen();
									}};
				builder.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed2 = true;
		// The deferred continueStartup is posted after the system medium animation time rather
		// than run at once.
		if (deferredStart) {
			deferredStart = false;
			mainHandler.postDelayed(new Runnable() {
						@Override
						public final void run() {
							continueStartup();
						}}, getResources().getInteger(android.R.integer.config_mediumAnimTime));
		}
	}
	
	@Override
	protected void onPause() {
		resumed2 = false;
		super.onPause();
	}

	/**
	 * True only when the intent resolves to an activity in this app's package.
	 */
	private boolean isOwnActivity(@NonNull final Intent target) {
		final ComponentName component = target.resolveActivity(getPackageManager());
		return component != null && getPackageName().equals(component.getPackageName());
	}

	/**
	 * Waits 250 ms, then goes to the splash wait and launch; the flags are not recomputed.
	 */
	final void retryStartupDelayed() {
		mainHandler.postDelayed(new Runnable() {
					@Override
					public final void run() {
						awaitSplashMinTime();
					}}, 250L);
	}

	final void launchRedirect() {
		final Intent intent = getIntent();
		// Redirect to the intent passed by the caller, if any
		final Parcelable redirect = intent.getParcelableExtra("com.lanvobex.audioplayer.EXTRA_REDIRECT_TO");
		
		final Intent next;
		// A redirect intent is followed only if it targets this app, and its URI grant flags are
		// stripped first.
		if (redirect instanceof Intent && isOwnActivity((Intent)redirect)) {
			next = (Intent)redirect;
			next.setFlags(next.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
		} else {
			// Otherwise the launching intent is copied and sent to ListActivity, replacing any
			// flags with CLEAR_TOP and SINGLE_TOP.
			next = new Intent(intent);
			next.setClass(this, ListActivity.class);
			next.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// When the launch asked to reorder to front, a cmd_finish message is posted on the
			// players bus.
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
				MessageBusHelper.Registry.getBus(this, R.id.bus_players).postAsync(R.id.cmd_finish, 0, 0, null);
			}
		}
		startActivity(next);
		
		// With resume on start enabled, an API command with cmd 3 is sent to PlayerService after
		// 100 ms; failures are only logged.
		if (TypedPrefs.resume_on_start) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					try {
						final Intent intent = new Intent("com.lanvobex.audioplayer.API_COMMAND").setClass(getApplicationContext(), PlayerService.class).putExtra("cmd", 3);
						startService(intent);
					} catch (final Throwable e) {
						Log.e(TAG, "", e);
					}										
				}
			}, 100);
		}
		
		// The splash finishes after starting the next screen.
		finish();
	}	
}
