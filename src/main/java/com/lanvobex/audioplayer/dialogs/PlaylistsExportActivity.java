/*
 * A dialog activity that picks a destination folder for exporting playlists and then starts the
 * export. onCreate computes a default folder, shows it through showExportPath and wires three
 * buttons. The target-folder button posts a storage-access request on the app command bus, and a
 * location returned with request code 20003 replaces the current one. The export button runs
 * ExportRunnable on a new thread unless a scan is active. The exportPath field holds either a
 * plain file path or a URI string, and it is shared by showExportPath, onClick and
 * requestStoragePermission.
 */
package com.lanvobex.audioplayer.dialogs;

import common.ActivityUtils;
import internal.AppFlags;
import internal.ExportRunnable;
import internal.PathResolver;
import internal.StorageAccessRequest;
import internal.StorageHelper;
import common.StringUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.common.BaseActivity;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.app.ActivityPermissionHelper;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.FastTextView;

import java.io.File;

public class PlaylistsExportActivity extends BaseDialogActivity{
	public TextView messageView;
	public static final int EXPORT_NONE = 0;
		
	public String exportPath;

	public final void showExportPath(String path, String pathForUi) {
		exportPath = path;
		// Non-local paths are turned into a readable form by PathResolver, using the
		// internal-storage label; try-with-resources closes the resolver.
		if (!StorageHelper.isLocalPath(pathForUi)){
			try (final PathResolver pathResolver = new PathResolver()){
				pathForUi = pathResolver.resolve(this, pathForUi, getString(R.string.internal_storage)).resolvedPath;
			}
		}
		// The message is rendered as HTML, so the path is wrapped in bold tags and newlines become
		// <br>.
		pathForUi = getString(R.string.pref_playlists_export_msg_s, StringUtils.wrap("<b>", pathForUi, "</b>")).replace("\n", "<br>");
		
		messageView.setText(ActivityUtils.formatHtml(this, pathForUi, 0, null, null));
	}

	@Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, a cancelled result or missing data falls through to the
		// superclass.
		if (requestCode == 20003 && resultCode == RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null && StorageHelper.isDocumentUri(uri)){
				String path = StorageHelper.getPathFromUri(uri);
				if (path != null){
					// The URI string is stored as the export target, while the user sees the
					// resolved filesystem path.
					showExportPath(uri.toString(), path);
				}
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button1) {
			// Nothing happens while no target path is set.
			if (!TUtils.isEmpty(exportPath)){
				String path = exportPath;
				boolean setTagsForFilesOnly = ((CheckBox)findViewById(R.id.checkbox)).isChecked();

				// Any nonzero scan mode blocks the export and shows a toast instead.
				if (ScanDispatcherService.scanMode != 0) {
					DialogBehavior.requireBehavior(this).showToastResource(R.string.cant_continue_due_to_scan);
				} else {
					// The title switches to the progress text before the export starts on its own
					// thread, off the UI thread.
					DialogBehavior.requireBehavior(this).setTitleRes(R.string.pref_exporting_playlists_progress);
					new Thread(new ExportRunnable(this, this, path, setTagsForFilesOnly, 1)).start();
				}

			}
		} else if (id == R.id.button2) {
			collapseDialog();
		} else if (id == R.id.button3) {
			requestStoragePermission();
		}
	}

	@Override
	public void startActivity(Intent intent){
		// Intents that need storage permission are redirected to the permission request instead of
		// being launched.
		if (ActivityPermissionHelper.needsStoragePermission(this, intent)) {
			requestStoragePermission();
			return;
		}
		super.startActivity(intent);
	}

	public final void requestStoragePermission() {
		Uri uri;
		// exportPath is a URI string after a folder has been picked, or a plain path for the
		// default, so it is converted to a Uri in the matching way.
		if (StorageHelper.isUriString(exportPath)){
			uri = Uri.parse(exportPath);
		} else {
			uri = Uri.fromFile(new File(exportPath));
		}
		MsgBusHelper.fromContextOrThrow(this, R.id.bus_app_cmd).post(R.id.cmd_app_storage_perm_dialog, 0, 0
			, new StorageAccessRequest(false, true, uri, null, null, "primary/", null, null, false));
	}

    @Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The superclass may already have finished the activity, in which case setup is skipped.
		if (isFinishing()) { return;}
		
		setTitle(R.string.pref_playlists_export);

		// This local shadows the field; the field is assigned inside showExportPath.
		String exportPath;

		try{
			if (AppFlags.scopedStorage) {
				File exportFolder = getExternalFilesDir("Playlists");
				exportPath = exportFolder.getAbsolutePath();
			} else {
				exportPath = new File(Environment.getExternalStorageDirectory(), "Playlists").getAbsolutePath();
			}
		} catch(Throwable th){
			collapseDialog();
			return;
		}

		messageView = (TextView)findViewById(R.id.text);
		// Makes links inside the HTML message clickable.
		messageView.setMovementMethod(LinkMovementMethod.getInstance());

		showExportPath(exportPath, exportPath);

		{
			FastTextView button = (FastTextView)findViewById(R.id.button1);
			button.setVisibility(View.VISIBLE);
			button.setTextResource(R.string.pref_export);
			button.setOnClickListener(this);
		}

		{
			FastTextView button = (FastTextView)findViewById(R.id.button2);
			button.setVisibility(View.VISIBLE);
			button.setTextResource(R.string.cancel);
			button.setOnClickListener(this);
		}

		{
			FastTextView button = (FastTextView)findViewById(R.id.button3);
			button.setVisibility(View.VISIBLE);
			button.setTextResource(R.string.target_folder);
			button.setOnClickListener(this);
		}
	}

	@Override
	public final void onStart() {
		super.onStart();
		BaseActivity.registerLastStartedNonTempActivity(this);
	}

}
