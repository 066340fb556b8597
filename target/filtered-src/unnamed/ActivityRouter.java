package unnamed;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import org.eclipse.jdt.annotation.NonNull;

public final class ActivityRouter {
	/** Intent.setExtrasClassLoader() is used for "obj" */
	public static void routeByName(Context context, @NonNull String className, int arg1, Object obj) {
		final String pname = context.getPackageName();
		launch(context, new ComponentName(pname, pname + "." + className), arg1, 0, obj);
	}

	/** Intent.setExtrasClassLoader() is used for "obj" */
	public static void routeByClass(Context context, Class activityClass, int arg1, int arg2, Object obj) {
		launch(context, new ComponentName(context.getPackageName(), activityClass.getName()), arg1, arg2, obj);
	}

	private static void launch(Context context, @NonNull ComponentName componentName, int arg1, int arg2, Object obj) {
		final Intent intent = new Intent();
		intent.setComponent(componentName);
		// Zero args are left out of the intent, so a reader that defaults to 0 sees the same
		// value.
		if(arg1 != 0) {
			intent.putExtra("arg1", arg1);
		}
		if(arg2 != 0) {
			intent.putExtra("arg2", arg2);
		}
		// An obj of any other type, including null, is not passed.
		if(obj instanceof String) {
			intent.putExtra("obj", (String)obj);
		} else if(obj instanceof Uri) {
			intent.putExtra("obj", (Uri)obj);
		} else if(obj instanceof Number) {
			intent.putExtra("obj", (Number)obj);
		} else if(obj instanceof Parcelable) {
			final Bundle b = new Bundle();
			b.putParcelable("obj", (Parcelable)obj);
			intent.putExtra("obj", b);
			// Parcelables travel inside a nested Bundle, and this class's loader is set for
			// unparceling the extras.
			intent.setExtrasClassLoader(ActivityRouter.class.getClassLoader());
		}
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if(!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch(Throwable t) {
			Log.e("ActivityRouteUtils", "", t);
		}
	}

	private ActivityRouter() {
	}
}
