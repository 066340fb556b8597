package support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Space;

/**
 * The layout inflater of the activities, the program's ExtendedLayoutInflater (a loadable layout or a popup list
 * loads through it). A tag that names a behavior (a class that is no View, with a public
 * (Context, AttributeSet, int, int, View) constructor, or the older behaviors' (Context, AttributeSet, View) one that
 * SceneLayoutInflater calls) creates that behavior on its parent view, and a SceneParams tag binds a scene's params for
 * the view above it; a gone Space takes its place in the layout.
 */
public final class SettingsLayoutInflater extends unnamed.ExtendedLayoutInflater {
	private static final Class<?>[] BEHAVIOR_SIGNATURE = {Context.class, AttributeSet.class, int.class, int.class, View.class};

	private static final Factory2 BEHAVIORS = new Factory2() {
		@Override public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
			if (name.equals("SceneParams") || name.equals("com.lanvobex.widget.SceneParams")) {
				// A scene's params for the view above the tag, bound by the scene layout that holds it, as
				// SceneLayoutInflater binds them
				if (!(parent instanceof unnamed.ViewBinder)) throw new InflateException(attrs.getPositionDescription() + ": no scene layout for " + name);
				((unnamed.ViewBinder) parent).bindAttributes(parent, new com.lanvobex.widget.SceneParams.CapturedSceneParams(parent, -1, attrs, 0, 0, true), null, attrs);
				final View stub = new Space(context);
				stub.setVisibility(View.GONE);
				return stub;
			}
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
}
