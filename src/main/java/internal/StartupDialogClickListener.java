package internal;

import unnamed.ErrorReporter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.lanvobex.audioplayer.common.BaseActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The positive button of the startup and storage dialogs. Kind 2 (arg: a StorageAccessRequest) asks for the folder
 * access; kind 3 (arg: the ErrorReporter) hands the crash reports to an app that sends text, and clears the
 * "has.stacktrace" mark so the report is offered once.
 */
public final class StartupDialogClickListener implements DialogInterface.OnClickListener {
	private final Context context;
	private final int kind;
	private final Object arg;

	public StartupDialogClickListener(Context context, int kind, Object arg) {
		this.context = context;
		this.kind = kind;
		this.arg = arg;
	}

	@Override public void onClick(DialogInterface dialog, int which) {
		if (kind == 2) {
			BaseActivity.requestStorageAccess(context, (StorageAccessRequest) arg);
		} else if (kind == 3 && arg != null) {
			ErrorReporter reporter = (ErrorReporter) arg;
			String dir = reporter.getFilesDirPath();
			if (dir == null) return;
			StringBuilder text = new StringBuilder();
			for (String name : reporter.listReports()) {
				try {
					text.append(name).append('\n').append(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)).append('\n');
				} catch (Throwable t) {
					Log.e("ErrorReporter", name, t);
				}
			}
			Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.toString());
			Intent chooser = Intent.createChooser(send, null);
			if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(chooser);
			new File(dir, "has.stacktrace").delete();
		}
	}
}
