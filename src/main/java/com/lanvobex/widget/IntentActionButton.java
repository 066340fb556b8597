/*
 * Builds an Intent from styled XML attributes when the button is inflated. After each click it
 * posts a launch of that intent 100 ms later through the hosting activity with
 * startActivityForResult. Failures during setup or launch are only logged, so the button then
 * behaves as a plain button.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.UiUtils;

/**
 * Starts the intent described by the XML attributes shortly after a click.
 */
public class IntentActionButton extends FastButton {

	@Nullable protected Intent intent;

	public IntentActionButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public IntentActionButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		try {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IntentActionButton, defStyleAttr, defStyleRes);

			final String action = a.getString(1);
			final String classname = a.getString(2);
			final String pkg = a.getString(0);

			a.recycle();

			// An intent is created only when an action or a class name is set, and either one is
			// enough; if the package attribute is missing, the app's own package is used.
			if (action != null || classname != null) {
				Intent intent = new Intent();
				this.intent = intent;
				if (action != null) {
					intent.setAction(action);
				}
				if (classname != null) {
					String targetPkg = pkg;
					if (pkg == null) targetPkg = context.getPackageName();
					// Example: class name ".Player" with package com.example becomes
					// com.example.Player; a lone "." is passed through unchanged.
					if (classname.length() > 1 && classname.charAt(0) == '.') {
						intent.setClassName(targetPkg, targetPkg + classname); // relative class name
					} else {
						intent.setClassName(targetPkg, classname);
					}
				}
			}
		} catch (Throwable t) {
			Log.e("IntentActionButton", "", t);
		}
	}

	@Override
	public boolean performClick() {
		boolean result = super.performClick();

		if (intent != null) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						UiUtils.requireActivity(getContext()).startActivityForResult(intent, 0);
					} catch (Throwable t) {
						Log.e("IntentActionButton", "", t);
					}
				}
			}, 100);
		}
		return result;
	}
}
