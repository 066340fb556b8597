package support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The layout inflater of the activities: tag names without a package are looked up in android.widget, android.webkit
 * and android.app, then android.view.
 */
public final class SettingsLayoutInflater extends LayoutInflater {
	private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

	public SettingsLayoutInflater(Context context) {
		super(context);
	}

	private SettingsLayoutInflater(LayoutInflater original, Context newContext) {
		super(original, newContext);
	}

	@Override public LayoutInflater cloneInContext(Context newContext) {
		return new SettingsLayoutInflater(this, newContext);
	}

	@Override protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
		for (String prefix : PREFIXES) {
			try {
				View view = createView(name, prefix, attrs);
				if (view != null) return view;
			} catch (ClassNotFoundException e) {
				// the next package is tried
			}
		}
		return super.onCreateView(name, attrs);
	}
}
