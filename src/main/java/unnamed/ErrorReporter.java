/*
 * Acts as an uncaught-exception handler that builds a text report of the crash, writes it to a
 * private file, and then passes the exception to defaultHandler. No report is written for a few
 * listed exception types, for messages matching a few known strings, or for a null message. No
 * report is written once ten .stacktrace files exist. Reports are counted and deleted by listing
 * the files in the files directory that end in .stacktrace. An empty has.stacktrace marker is also
 * written after each report. context and defaultHandler are public fields that must be set before
 * use.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Writes reports of uncaught exceptions to files.
 *
 */
public final class ErrorReporter implements Thread.UncaughtExceptionHandler{
	private static ErrorReporter instance;
	/**
	 * Used for strings, package info and files; uncaughtException reads it inside its outer try,
	 * so a null here only loses the report.
	 */
	public Context context;
	/**
	 * Called outside the try for every exception, skipped ones included, so a null here makes
	 * uncaughtException itself throw.
	 */
	public Thread.UncaughtExceptionHandler defaultHandler;

	/**
	 * Returns null if root path can not be established
	 */
	public final String getFilesDirPath(){
		// Any failure, such as a null context, yields null, and listReports then returns an empty
		// array.
		String filesDir = null;
		try{
			filesDir = context.getFilesDir().getAbsolutePath();
		}catch(Throwable ignored){
		}
		return filesDir;
	}

	@Override
	public final void uncaughtException(Thread thread, Throwable e){
		try{
			String msg;
			// A null exception gets an empty message so it passes the null check below; a non-null
			// exception with a null message is not reported.
			msg = e != null ? e.getMessage() : "";
			// known system/library errors are not reported
			if(!(e instanceof SecurityException || e instanceof SQLiteDiskIOException
					|| e instanceof WindowManager.BadTokenException || e instanceof SQLiteDatabaseCorruptException) && msg != null
					&& !(
					msg.startsWith("Context.startForegroundService() did not") || msg.contains("Could not read input channel")
							|| msg.contains("Adding window failed") || msg.contains("InputChannel is not initialized")
							|| msg.contains("can't deliver broadcast")
			)){
				String[] reports = listReports();
				// The has.stacktrace marker also ends in .stacktrace and is counted here, so once
				// it exists nine reports plus the marker give length 10 and stop further writes.
				if(reports.length < 10){
					final StringBuilder report = new StringBuilder();
					Date curDate = new Date();
					report.append(context.getString(R.string.ep_report2, curDate.toString())).append("\n\n");
					report.append("==============\n");

					report.append("\n");
					report.append("=========================\n");
					Context ctx = context;
					String versionName = "";
					PackageManager pm = ctx.getPackageManager();
					try{
						PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
						versionName = pi.versionName;
					}catch(Throwable ignored){
					}
					report.append("Version: ").append(versionName);
					if(Application.isFullVersion()){
						report.append(" full version ");
						// Status comes from prefs: es with em when es is non-empty, else pending
						// when p is positive; each package lookup below appends only if the
						// package is installed, since a missing one throws and is ignored.
						SharedPreferences prefs = ((Application)ctx.getApplicationContext()).prefs;
						final String es = prefs.getString("es", "");
						if(!TextUtils.isEmpty(es)){
							report.append(es.toLowerCase(Locale.ROOT)).append(' ').append(prefs.getString("em", ""));
						}else if(prefs.getInt("p", 0) > 0){
							report.append("pending");
						}
						// check unlocker
						try{
							PackageInfo pi = pm.getPackageInfo("com.example.audioplayer.unlock", 0);
							report.append("\nUnlocker: ").append(pi.versionName);
						}catch(Throwable ignored){
						}
						try{
							PackageInfo pi = pm.getPackageInfo("com.example.audioplayer.altunlock", 0);
							report.append("\nUnlocker: alt-").append(pi.versionName);
						}catch(Throwable ignored){
						}
						try{
							String store = Application.getStoreName(prefs.getInt("s", 0));
							if(!TextUtils.isEmpty(store)){
								report.append("\nStore: ").append(store);
							}
						}catch(Throwable ignored){
						}
					}
					report.append("\n");
					// theme_id is written in hex, e.g. 255 becomes ff.
					report.append("Skin: ").append(Integer.toHexString(TypedPrefs.theme_id));
					if(!TextUtils.isEmpty(TypedPrefs.theme_pak)){
						report.append(" ").append(TypedPrefs.theme_pak);
					}
					report.append("\n");
					report.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(' ').append(Build.BOARD)
							.append(' ').append(Build.DEVICE).append(' ')
							.append(Build.PRODUCT).append(' ').append(Build.CPU_ABI).append(' ').append(Build.CPU_ABI2).append("\n");
					// INSTALLER
					try{
						// A failed installer lookup adds a placeholder line instead of ending the
						// report.
						pm = ctx.getPackageManager();
						String installerPackageName = pm.getInstallerPackageName(ctx.getPackageName());
						report.append("Installer: ").append(installerPackageName);
						if(installerPackageName != null){
							PackageInfo pinf = pm.getPackageInfo(installerPackageName, 0);
							report.append(" (").append(pinf.versionName).append(')');
						}
						report.append("\n");
					}catch(Throwable ignored){
						report.append("Installer: <failed>\n");
					}
					// END INSTALLER

					report.append("Android: ").append(Build.VERSION.RELEASE).append(' ').append(Build.DISPLAY).append(' ')
							.append(Locale.getDefault().toString());
					if(DataUtils.isModernVmRuntime()){
						report.append(' ').append("ART");
					}
					report.append("\n");

					report.append("Fingerprint: ").append(Build.FINGERPRINT).append("\n");
					report.append("\n\nThread: ").append(thread.getId()).append(" ").append(thread.getName()).append("\n");
					report.append("Stack : \n======= \n");

					// One StringWriter is reused; its buffer is cleared before each cause so only
					// that cause's trace is appended.
					final StringWriter result = new StringWriter();
					final PrintWriter printWriter = new PrintWriter(result);
					if(e != null){
						e.printStackTrace(printWriter);
					}
					report.append(result.toString());
					if(e != null){
						Throwable cause = e.getCause();
						while(cause != null){
							report.append("\nCause : \n======= \n");
							result.getBuffer().setLength(0);
							cause.printStackTrace(printWriter);
							report.append(result.toString());
							cause = cause.getCause();
						}
					}
					printWriter.close();

					report.append("****  End of current Report ***");

					try{
						// The random suffix is in 0..9999998; on a name collision openFileOutput
						// in private mode overwrites the older report.
						String fname = "stack-"+new Random().nextInt(9999999)+".stacktrace";
						FileOutputStream out = context.openFileOutput(fname, Context.MODE_PRIVATE);
						try{
							out.write(report.toString().getBytes("UTF-8"));
						}finally{
							out.close();
						}
						out = context.openFileOutput("has.stacktrace", Context.MODE_PRIVATE);
						out.close();
					}catch(Exception ioe){
						Log.e("ErrorReporter", "", ioe);
					}
				}else{
					Log.e("ErrorReporter", "max number of report files");
				}
			}
			// Runs whether or not a report was written: a missing resource while theme_pak is set
			// clears theme_pak and commits the prefs.
			if(e instanceof Resources.NotFoundException && !TextUtils.isEmpty(TypedPrefs.theme_pak)){
				try{
					TypedPrefs.theme_pak = null;
					TypedPrefsManager tpm = (TypedPrefsManager)context.getApplicationContext().getSystemService("TypedPrefsManager");
					tpm.commit();
				}catch(Throwable t){
					Log.e("ErrorReporter", "", t);
				}
			}
		}catch(Throwable tt){
			Log.e("ErrorReporter", "", tt);
		}

		// Reached after the reporting attempt whether or not it threw, so default handling still
		// runs.
		defaultHandler.uncaughtException(thread, e);
	}

	public static ErrorReporter getInstance(){
		if(instance == null){
			instance = new ErrorReporter();
		}
		return instance;
	}

	/**
	 * Returns bare file names, not paths, and an empty array when the directory is unknown or
	 * cannot be listed.
	 */
	public final String[] listReports(){
		String filesPath = getFilesDirPath();
		String[] list = null;
		if(filesPath != null){
			list = new File(filesPath+"/").list(new FilenameFilter(){
				@Override
				public final boolean accept(File dir, String name){
					return name.endsWith(".stacktrace");
				}
			});
		}
		if(list == null){
			list = new String[0];
		}
		return list;
	}

	/**
	 * Also deletes the has.stacktrace marker, since listReports matches it; delete results are
	 * ignored.
	 */
	public final void deleteReports(){
		String filesPath = getFilesDirPath();
		if(filesPath != null){
			String[] list = listReports();
			for(String file : list){
				String pathToBeDeleted = filesPath+"/" + file;
				new File(pathToBeDeleted).delete();
			}
		}
	}
}
