package in.quasano;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Every member is native; only the signatures are declared here.
 */
public class PDialog {
	private static native void setShown(Context context);

	public static native void start(Activity activity);

	private static native String g(String input);

	/**
	 * Both take an activity plus a click callback's dialog and button arguments.
	 */
	static native void _lambda$start$0(Activity activity, DialogInterface dialog, int which);

	static native void _lambda$start$1(Activity activity, DialogInterface dialog, int which);}
