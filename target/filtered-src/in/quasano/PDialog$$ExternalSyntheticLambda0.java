package in.quasano;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Click listener holding the activity it was built with; onClick runs natively.
 */
public final class PDialog$$ExternalSyntheticLambda0 implements DialogInterface.OnClickListener {
	public final Activity f$0;

	public PDialog$$ExternalSyntheticLambda0(Activity activity) {
		this.f$0 = activity;}

	private static native String f(String input);

	@Override
	public final native void onClick(DialogInterface dialog, int which);}
