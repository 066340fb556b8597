/*
 * Multi-choice dialog preference for the folders to scan. Before showing, it walks the storage
 * dirs with FolderCollector, sorts the found folders and checks those named in the saved list,
 * matching case-insensitively. On OK the checked folders are joined with File.pathSeparatorChar,
 * saved, and a rescan is started through scanFolders, which shows a progress dialog until the
 * finish broadcast arrives. folderNames and folderChecked are parallel arrays built in
 * onPrepareDialogBuilder and read in onDialogClosed, so the dialog has to be prepared before it is
 * closed.
 */
package com.lanvobex.audioplayer.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.data.StorageDirs;
import com.lanvobex.audioplayer.ScanProgressListener;
import com.lanvobex.audioplayer.scanner.DirScanner;
import com.lanvobex.audioplayer.scanner.DirectoryScanService;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import unnamed.StorageProvider;

public class FolderListPreference extends DialogPreference {

	private static final String TAG = "FolderListPreference";
	private boolean[] folderChecked;
	private String[] folderNames;
	private Pattern separatorPattern = StorageProvider.pathSeparatorPattern;
	private String folderList = "";

	public FolderListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// Collect folders
		final ArrayList<String> foundFolders = new ArrayList<String>(64);
		// An empty saved list preselects the default music dir.
		if(TextUtils.isEmpty(folderList)) {
			folderList = DirectoryScanService.DEFAULT_MUSIC_DIR;
		}
		String[] checked = separatorPattern.split(folderList);

		FolderCollector scanner = new FolderCollector(foundFolders);

		for(File dir : StorageDirs.getDirs(true)) {
			// Only dirs that exist and are both readable and writable are scanned.
			if(dir.exists() && dir.canRead() && dir.canWrite()) {
				scanner.scan(dir.getAbsolutePath());
			}
		}

		folderNames = foundFolders.toArray(new String[foundFolders.size()]);
		Arrays.sort(folderNames);
		folderChecked = new boolean[folderNames.length];

		// Lowercase before sort for binary serach to work properly
		for(int i = 0, len = checked.length; i < len; i++) {
			checked[i] = checked[i].toLowerCase();
		}
		Arrays.sort(checked);

		for(int i = 0, len = folderNames.length; i < len; i++) {
			// lowercase before compare
			if(Arrays.binarySearch(checked, folderNames[i].toLowerCase()) >= 0) {
				folderChecked[i] = true;
			}
		}

		// With no folders, only a message is shown and the negative button is removed;
		// onDialogClosed then saves nothing.
		if(folderNames.length > 0) {
			builder.setMultiChoiceItems(folderNames, folderChecked, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					folderChecked[which] = isChecked;
				}
			});
		} else {
			builder.setMessage(R.string.pref_storages_not_available);
			builder.setNegativeButton(null, null);
		}
	}

	@Override
	protected void onDialogClosed(boolean ok) {
		if(ok && folderNames.length > 0) {
			final StringBuilder sb = new StringBuilder();
			// Checked folders are joined in sorted order, for example "/a" and "/b" give "/a:/b"
			// where the separator is ':'.
			for(int i = 0; i < folderNames.length; i++) {
				if(folderChecked[i]) {
					if(sb.length() != 0) sb.append(File.pathSeparatorChar);

					sb.append(folderNames[i]);
				}
			}
			// An empty selection shows an alert and forces ok to false before the base class sees
			// it, so nothing is saved.
			if(sb.length()==0) {
				// User must select at least one folder
				final AlertDialog.Builder b = new AlertDialog.Builder(getContext());
				b.setPositiveButton(R.string.OK, null).setMessage(R.string.no_folders_selected_message).setTitle(R.string.pref_select_folders)
				.show();

				ok = false;
			} else {
				String newVal = sb.toString();
				// A list equal to the old one apart from case is neither saved nor rescanned.
				if(!newVal.equalsIgnoreCase(folderList)) {
					saveFolderList(newVal);
					scanFolders(getContext());
				}
			}
		}
		super.onDialogClosed(ok);
	}

	private void saveFolderList(String newVal) {
		folderList = newVal;
		persistString(folderList);
	}

	public static void scanFolders(Context ctx) {
		final ProgressDialog progressDialog = new ProgressDialog(ctx);
		progressDialog.setCancelable(false);

		if(ctx instanceof ScanProgressListener) {
			((ScanProgressListener)ctx).onScanStarted(progressDialog);
		}
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanvobex.audioplayer.ACTION_DIRS_SCAN_FINISHED");
		// The receiver is registered before the scan starts, so a quick finish broadcast is not
		// missed.
		final BroadcastReceiver doneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progressDialog.dismiss();

				// The listener check uses the context passed to onReceive, not ctx.
				if(context instanceof ScanProgressListener) {
					((ScanProgressListener)context).onScanFinished(progressDialog);
				}
			}
		};
		ctx.registerReceiver(doneReceiver, filter);

		final Resources res = ctx.getResources();
		progressDialog.setTitle(R.string.scanning_folders);
		progressDialog.setMessage(res.getString(R.string.scanning_folders_progress));
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Dismissing always tries to unregister; any exception, such as the receiver
				// already being gone, is ignored.
				try {
					ctx.unregisterReceiver(doneReceiver);
				} catch(Exception ignored) {
				}
			};
		});
		progressDialog.show();

		// The scanner the rest of the program uses (its folder scan ends in ACTION_DIRS_SCAN_FINISHED)
		ScanDispatcherService.scanDirs(ctx, "folders selected");
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return DirectoryScanService.DEFAULT_MUSIC_DIR;
	}

	@Override
	protected void onSetInitialValue (boolean restoreValue, Object defaultValue) {
		// Restoring reads the stored string, or "" if none, which the dialog later treats as the
		// default dir.
		String val = restoreValue ? getPersistedString("") : (String)defaultValue;
		saveFolderList(val);
	}

	/**
	 * Shows the folder selection dialog.
	 */
	public final void openDialog() {
		showDialog(null);
	}

	/**
	 * Fills the caller's list in place with every readable directory whose scan starts; files are
	 * ignored.
	 */
	private static final class FolderCollector extends DirScanner {
		private ArrayList foundFolders;

		public FolderCollector(ArrayList _foundFolders) {
			super(null, true, false);
			foundFolders = _foundFolders;
		}

		@Override public boolean fileFound(String path, int extIdx, int length, long lastModified, long mediaType, String relPath) {
			return false;
		}

		@Override public boolean startDirectory(String dirPath, long len) {
			final File f = new File(dirPath);
			if(f.canRead()) {
				foundFolders.add(dirPath);
			}
			return false;
		}
	}
}
