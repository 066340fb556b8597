package core;

import android.app.Activity;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.util.Log;

/**
 * The startup's work after an install or upgrade, off the main thread: the library database (the application's
 * "__DbAPI" service) is opened, which creates or upgrades it; then the startup goes on through the callback.
 */
public final class ScanTask extends Thread {
	private final Activity activity;
	private final Handler handler;
	private final Runnable callback;

	public ScanTask(ScanState state, Activity activity, Handler handler, Runnable callback, int flags) {
		super("ScanTask");
		this.activity = activity;
		this.handler = handler;
		this.callback = callback;
	}

	@Override public void run() {
		int result = 2;
		try {
			Object db = activity.getApplicationContext().getSystemService("__DbAPI");
			if (db instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) db).getWritableDatabase();
		} catch (Throwable t) {
			Log.e("ScanTask", "", t);
			result = -1;
		}
		ScanState.status = result;
		handler.post(callback);
	}
}
