/*
 * A debug screen that connects to the player and shows one button for each manifest activity in
 * the dialogs package. Each button launches its activity with the __debug extra, and the EQ preset
 * assign dialog is launched at once. It also times a count of dialog-like activities, installs an
 * activity-name filter on the theme manager, and has two public View-taking methods that open
 * sample alert dialogs. The player connection made in onCreate is released in onDestroy.
 */
package com.lanvobex.audioplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvobex.audioplayer.dialogs.EqPresetAssignActivity;

import unnamed.AlertDialogWrapper;
import unnamed.PlayerConnection;
import unnamed.ThemeManager;
import unnamed.UiUtils;

public class DebugDialogActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The player connection is opened in onCreate and released in onDestroy.
	 */
	private PlayerConnection.ContextConnection helper;
	@Override
	public void onCreate( Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = new PlayerConnection.ContextConnection(this);
		helper.connect();

		trySetContentView(R.layout.dialog_debug);
		ViewGroup root = (ViewGroup) findViewById(R.id.dialogs_list);
		try {
			// A failure while reading the manifest's activity list, such as a null list, is
			// logged, and any buttons already added stay.
			ActivityInfo[] list =  getPackageManager().getPackageInfo(this.getPackageName(),
					PackageManager.GET_ACTIVITIES).activities;

			for(ActivityInfo a : list) {
				String name = a.name;
				if(name.startsWith("com.lanvobex.audioplayer.dialogs.")) {
					// 33 is the length of "com.lanvobex.audioplayer.dialogs.", so
					// "com.lanvobex.audioplayer.dialogs.FooActivity" gives "FooActivity".
					String shortName = name.substring(33);
					Button b = new Button(this);
					b.setAllCaps(false);
					b.setText(shortName);
					// The full class name is kept in the button tag, and onClick reads it back to
					// launch that activity.
					b.setTag(R.id.tag_dialog_constructor, name);
					b.setOnClickListener(this);
					root.addView(b, ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
			}
		} catch( Exception e) {
			Log.e("DialogDebugActivity", "", e);
		}

		launchDialog(EqPresetAssignActivity.class.getName());

		getResources();
		getPackageName();
		System.nanoTime();
		// The count is timed in microseconds (nanoseconds divided by 1000) and logged together
		// with its result.
		long start = System.nanoTime();
		long count = countDialogActivities();
		Log.w("DialogDebugActivity", "3 done in=" + (System.nanoTime() - start) / 1000L + " count=" + count);

		((ThemeManager) UiUtils.assertNonNull(themeHelper)).setActivityNameFilter(new ThemeManager.ActivityNameFilter() {
			@Override
			public final boolean accept( String name) {
				// A name is rejected when it holds both Widget and Configure, or holds
				// SettingsActivity or DialogDebug; for example, WidgetConfigureActivity is
				// rejected and WidgetActivity passes.
				return (!name.contains("Widget") || !name.contains("Configure")) && !name.contains("SettingsActivity")
						&& !name.contains("DialogDebug");
			}
		});
	}
	@Override
	public void onDestroy() {
		helper.onDisconnected();
		super.onDestroy();
	}

	/**
	 * Counts dialogs-package activities plus any other activity whose name ends in Activity; for
	 * the latter, the first 31 characters are cut off and the name counts only if something
	 * remains. Any exception stops the loop, and the count reached so far is returned.
	 */
	private int countDialogActivities() {
		String[] variations = new String[] {
			"Activity",
		};
		int count = 0;
		try {
			ActivityInfo[] list =  getPackageManager().getPackageInfo(this.getPackageName(),
					PackageManager.GET_ACTIVITIES).activities;
			for(ActivityInfo a : list) {
				String name = a.name;
				String shortName = null;
				if(name.startsWith("com.lanvobex.audioplayer.dialogs.")) {
					shortName = name.substring(33);
				} else {
					boolean situable = false;
					for(String variation: variations) {
						if(name.endsWith(variation)) {
							situable = true;
							shortName = name.substring(31);
							break;
						}
					}
					if(!situable) continue;
				}
				if(shortName.length() > 0) count++;
			}
		} catch( Exception e) {
			Log.e("DialogDebugActivity", "", e);
		}
		return count;
	}
	@Override public void onClick( View v) {
		String name = (String) v.getTag(R.id.tag_dialog_constructor);
		if(name != null) launchDialog(name);
	}
	public void openAlertDialog( View v) {
		new AlertDialogWrapper.Builder(this)
				.setPositiveButton(R.string.popup_ok, null)
				.setMessage(R.string.main_hotkeys)
				.setTitle(R.string.pref_theme_pak_langs)
				.show();
	}
	public void openChoiceAlertDialog( View v) {
		// The builder's intent extras are filled directly to show a single-choice list of repeat
		// options with the first item checked.
		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this)
				.setPositiveButton(R.string.popup_ok, null);
		builder.intent.putExtra("EXTRA_ITEMS", builder.context.getResources().getTextArray(R.array.repeat_options));
		builder.itemListener = null;
		builder.intent.putExtra("EXTRA_CHECKED_ITEM", 0);
		builder.intent.putExtra("EXTRA_IS_SINGLE_CHOICE", true);
		builder.setTitle(R.string.pref_theme_pak_langs)
				.show();
	}
	/**
	 * BaseDialogActivity reads the __debug extra into debugMode; the component is this package
	 * plus the given class name.
	 */
	private void launchDialog( String constructorName) {
		Intent intent = new Intent();
		intent.putExtra("__debug", true);
		intent.setComponent(new ComponentName(getPackageName(), constructorName));
		startActivityForResult(intent, 0);
	}
}
