/*
 * Dialog that merges the directories of music files known to the MediaStore into the configured
 * library folder list. Confirming switches the dialog to a progress view and runs addNewFolders on
 * a background thread after a short pause. The result is then posted to the GUI handler, which may
 * start a folder scan and shows the count as a toast. addNewFolders reads TypedPrefs.folders,
 * collects existing directories of music files and keeps those not under an already listed folder.
 * It commits the joined list through TypedPrefsManager only when that list differs from the
 * current one. startAutoFind sets Application.autoFindRequested before asking
 * ScanDispatcherService for a fast scan.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.widget.DialogBehavior;
import com.lanvobex.widget.FastButton;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

import unnamed.DataUtils;
import unnamed.StorageProvider;
import unnamed.TypedPrefsManager;

public class AutoFindDialogActivity extends BaseDialogActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ViewGroup parent = (ViewGroup)findViewById(R.id.confirm_dialog_content);
		getLayoutInflater().inflate(R.layout.auto_content, parent);

		setTitle(R.string.auto_find_folders);

		((TextView)findViewById(R.id.auto_content_text)).setText(Html.fromHtml(getString(R.string.auto_find_help)));

		final FastButton confirmButton = (FastButton)findViewById(R.id.btn_yes);
		confirmButton.setText(R.string.add);
		confirmButton.setOnClickListener(this);

		// Only the confirm and cancel buttons are used; btn_no is hidden.
		findViewById(R.id.btn_no).setVisibility(View.GONE);

		final FastButton cancelButton = (FastButton)findViewById(R.id.btn_cancel);
		cancelButton.setText(R.string.cancel);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_cancel:
				collapseDialog();
				return;
			case R.id.btn_yes: {
				// Checkbox state and handler are read on the UI thread before the worker starts.
				final boolean scanAfter = ((CheckBox)findViewById(R.id.scan_after)).isChecked();
				final ContentResolver contentResolver = getContentResolver();
				final Handler handler = guiHandler;

				DialogBehavior.requireFromContext(this).toProgress(R.string.auto_finding);

				final Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						// The 500 ms pause runs on the worker thread, not the UI thread.
						SystemClock.sleep(500);
						int newFolders = 0;
						try {
							newFolders = addNewFolders(AutoFindDialogActivity.this, contentResolver);
						} catch(Exception e) {
							Log.e("AutoFindDialogActivity", "", e);
						}

						final int result = newFolders;

						// Posting to guiHandler moves the scan start and the toast back to the UI
						// thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								final String title = getString(R.string.auto_find_folders);
								final String subtitle = getString(R.string.new_folders_found, result);
								// A scan is started only when requested and folders were actually added.
								if(scanAfter && result > 0) {
									startAutoFind(AutoFindDialogActivity.this);
								}

								DialogBehavior.requireFromContext(AutoFindDialogActivity.this).toToast(title, subtitle, true);
							}
						});
					}
				});

				t.start();
				break;
			}
		}
	}

	/**
	 * Returns how many new folders were added. 0 if none.
	 */
	public static int addNewFolders(Context context, ContentResolver cr) {
		final String[] storageFolders = StorageProvider.getFolders(context, TypedPrefs.folders);

		// The lowercased set lets folders that differ only in case count once; the other set keeps
		// the original spelling.
		final HashSet<String> addedDataFoldersLowercase = new HashSet<String>(200);
		final HashSet<String> addedDataFolders = new HashSet<String>(200);

		for(String folder : storageFolders) {
			addedDataFoldersLowercase.add(folder.toLowerCase(Locale.ROOT));
			addedDataFolders.add(folder);
		}

		// DISTINCT on the data column with is_music=1 yields each music file path once, sorted by
		// path.
		final Cursor dataCursor = cr.query(Media.EXTERNAL_CONTENT_URI, new String[]{"DISTINCT " + Media.DATA}, Media.DATA + " IS NOT NULL AND is_music=1",
				null, Media.DATA);

		if(dataCursor != null) {
			while(dataCursor.moveToNext()) {
				final String file = dataCursor.getString(0);
				if(!TextUtils.isEmpty(file)) {
					final String path = DataUtils.getDirectoryPart(file);
					// Directories missing on disk are skipped, and add returns false for a
					// case-insensitive duplicate.
					if(new File(path).exists() && addedDataFoldersLowercase.add(path.toLowerCase(Locale.ROOT))) {
						addedDataFolders.add(path);
					}
				}
			}
			dataCursor.close();
		}

		final HashSet<String> finalSet = new HashSet<String>(100);
		for(String storageFolder : storageFolders) { // Record all existing
			finalSet.add(storageFolder);
		}

		int newFoldersCount = 0;
		// addedDataFolders also holds the configured folders, which are already in finalSet and so
		// aren't counted.
		for(String dataFile : addedDataFolders) {
			boolean found = false;

			for(String existing : finalSet) {
				// Example: with /sdcard/Music configured, /sdcard/Music/Rock starts with it and is
				// skipped; an equal entry isn't treated as a parent.
				if(!existing.equals(dataFile) && dataFile.startsWith(existing)) {
					found = true;
					break;
				}
			}

			// Counted only when the folder isn't under a listed one and isn't already present.
			if(!found && finalSet.add(dataFile)) {
				newFoldersCount++;
			}
		}

		final StringBuilder sb = new StringBuilder();
		final String[] finalSetArray = finalSet.toArray(new String[finalSet.size()]);
		final String[] dataFolders = DataUtils.removeRedundantPrefixes(finalSetArray);

		for(String folder : dataFolders) {
			// Folders are joined with File.pathSeparatorChar into the single string stored in
			// TypedPrefs.folders.
			if(sb.length() != 0) sb.append(File.pathSeparatorChar);
			sb.append(folder);
		}

		if(sb.length() > 0) {
			final String newStorageFolderStr = sb.toString();

			final String currentFolders = TypedPrefs.folders;

			// An empty setting is compared against StorageProvider.getStorageFolders instead. When
			// the new string equals the current one ignoring case, nothing is saved and the count
			// becomes 0.
			if(!newStorageFolderStr.equalsIgnoreCase(TextUtils.isEmpty(currentFolders)? StorageProvider.getStorageFolders(context) : currentFolders)) {
				TypedPrefs.folders = newStorageFolderStr;

				((TypedPrefsManager)context.getApplicationContext().getSystemService("TypedPrefsManager")).commit();
			} else {
				newFoldersCount = 0;
			}
		}

		return newFoldersCount;
	}

	/**
	 * Flags the auto find request and starts the folders scan.
	 */
	public static void startAutoFind(Context context) {
		// The flag is set first, then a fast scan is requested with the "autofind" tag.
		Application.autoFindRequested = true;
		ScanDispatcherService.scanDirsFast(context, "autofind", false, false);
	}

}
