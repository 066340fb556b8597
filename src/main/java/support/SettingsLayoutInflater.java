package support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Space;

/**
 * The layout inflater of the activities (an ExtendedLayoutInflater, which the lists' scenes cast it to): tag names
 * without a package are looked up in android.widget, android.webkit
 * and android.app, then android.view. A tag that names a behavior (a class that is no View, with a public
 * (Context, AttributeSet, int, int, View) constructor, or the older behaviors' (Context, AttributeSet, View) one that
 * SceneLayoutInflater calls) creates that behavior on its parent view; a gone Space takes its place in the layout.
 */
public final class SettingsLayoutInflater extends unnamed.ExtendedLayoutInflater {
	private static final String[] PREFIXES = {"android.widget.", "android.webkit.", "android.app."};
	private static final Class<?>[] BEHAVIOR_SIGNATURE = {Context.class, AttributeSet.class, int.class, int.class, View.class};

	private static final Factory2 BEHAVIORS = new Factory2() {
		@Override public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
			if (parent == null || name.indexOf('.') < 0) return null;
			final Class<?> clazz;
			try {
				clazz = context.getClassLoader().loadClass(name);
			} catch (ClassNotFoundException e) {
				return null; // the inflater reports it
			}
			if (View.class.isAssignableFrom(clazz)) return null;
			try {
				try {
					clazz.getConstructor(BEHAVIOR_SIGNATURE).newInstance(context, attrs, 0, 0, parent);
				} catch (NoSuchMethodException e) {
					clazz.getConstructor(Context.class, AttributeSet.class, View.class).newInstance(context, attrs, parent);
				}
			} catch (ReflectiveOperationException e) {
				throw new InflateException(attrs.getPositionDescription() + ": Error inflating behavior " + name, e);
			}
			final View stub = new Space(context);
			stub.setVisibility(View.GONE);
			return stub;
		}

		@Override public View onCreateView(String name, Context context, AttributeSet attrs) {
			return null;
		}
	};

	public SettingsLayoutInflater(Context context) {
		super(context);
		setFactory2(BEHAVIORS);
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
