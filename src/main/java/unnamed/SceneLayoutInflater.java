/*
 * Extends the layout inflater so that layout XML can hold non-view tags, which become parameter
 * objects instead of views. inflateFromParser finds the nearest ViewBinder at or above the given
 * parent, falling back to sceneHost at the top, and the nearest IndexSource, and passes them down
 * as scene and scene_index. inflateChildren replaces them when a child group is itself a binder or
 * index source. tryCreateView turns SceneParams and StateAnimParams tags into captured params
 * given to the binder's bindAttributes, and builds tags ending in Behavior by reflection. All
 * three cases return null instead of a view, and other names go to the superclass.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.lanvobex.widget.SceneParams;
import com.lanvobex.widget.StateAnimParams;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.xmlpull.v1.XmlPullParser;

public final class SceneLayoutInflater extends ExtendedLayoutInflater {

	/**
	 * A Behavior class needs a public constructor taking exactly Context, AttributeSet and View.
	 * Otherwise getConstructor throws NoSuchMethodException, which is reported as an
	 * InflateException.
	 */
	protected static final Class[] CONSTRUCTOR_SIGNATURE = new Class[] {Context.class, AttributeSet.class, View.class};

	/**
	 * One argument array reused by every createPseudoView call, with its three slots overwritten
	 * each time.
	 */
	protected final Object[] scratchArgs = new Object[CONSTRUCTOR_SIGNATURE.length];

	/** Fallback binder for pseudo views when no binder is found among the parents */
	/* pp */ ViewBinder sceneHost;

	public SceneLayoutInflater(Context context) {
		super(context);
	}

	private SceneLayoutInflater(LayoutInflater original, Context newContext) {
		super(original, newContext);

		// The clone keeps the fallback binder, so inflaters made by cloneInContext still resolve
		// pseudo tags. The cast holds because cloneInContext always passes this.
		this.sceneHost = ((SceneLayoutInflater)original).sceneHost;
	}

	@Override
	public LayoutInflater cloneInContext(Context newContext) {
		return new SceneLayoutInflater(this, newContext);
	}

	@Override
	@Nullable
	protected View tryCreateView(View parent, int viewType, String name, Context context, @NonNull XmlPullParser attrs, @NonNull AttributeSet attributeSet, Object scene, Object scene_index) throws ClassNotFoundException {
		// Custom tags, but compiled
		KeepMarker pseudoView = null;

		switch (name) {
			case "SceneParams":
			case "com.lanvobex.widget.SceneParams":
				// Pseudo tags are built against their parent view, so a pseudo tag at the layout
				// root fails here with the XML position in the message.
				if (parent == null) {
					throw new InflateException(attributeSet.getPositionDescription() + ": no parent for tag=" + name);
				}
				pseudoView = new SceneParams.CapturedSceneParams(parent, viewType, attributeSet, 0, 0, true); // Attention: parent should be known here

				break;

			case "StateAnimParams":
			case "com.lanvobex.widget.StateAnimParams":
				if (parent == null) {
					throw new InflateException(attributeSet.getPositionDescription() + ": no parent for tag=" + name);
				}
				pseudoView = new StateAnimParams.CapturedStateAnimParams(parent, viewType, attributeSet, 0, 0, null);

				break;

			default:
				// Any unmatched name with this suffix goes to reflection, whether or not it is
				// package-qualified. For example, a.b.FooBehavior loads class a.b.FooBehavior.
				if (name.endsWith("Behavior")) {
					if (parent == null) {
						throw new InflateException(attributeSet.getPositionDescription() + ": no parent for tag=" + name);
					}

					createPseudoView(parent, name, attributeSet);

					return null;
				}
		}

		if (pseudoView != null) {
			// Find who can accept this pseudoview
			ViewBinder _root = scene instanceof ViewBinder ? (ViewBinder)scene : sceneHost;

			if (_root == null) {
				throw new InflateException("missing any parent accepting pseudoView=" + pseudoView + " extra=" + scene);
			}
			// The index is optional and stays null when no ancestor implements IndexSource.
			IndexSource _index = scene_index instanceof IndexSource ? (IndexSource)scene_index : null;

			// Both pseudo tags have already thrown on a null parent above, so this does not fire
			// for them.
			if (parent == null) throw new AssertionError(); // must not

			_root.bindAttributes(parent, pseudoView, _index, attributeSet);

			return null;
		}

		return super.tryCreateView(parent, viewType, name, context, attrs, attributeSet, scene, scene_index);
	}

	/** Instantiates a behavior pseudo view by class name, passing the parent view to its constructor */
	private KeepMarker createPseudoView(View parent, final String name, final AttributeSet attrs) {
		KeepMarker view = null;
		Class<?> clazz = null;

		try {
			final Context context = getContext();
			final Object[] args = scratchArgs;

			// The cache is keyed by tag name. The first use loads the class through the context's
			// class loader, finds the constructor, makes it accessible and stores it, and later
			// uses skip all lookups.
			Constructor constructor = (Constructor)constructorCache.get(name);

			if (constructor == null) {
				clazz = context.getClassLoader().loadClass(name);

				if (clazz == null) {
					return null;
				}
				constructor = clazz.getConstructor(CONSTRUCTOR_SIGNATURE);

				constructor.setAccessible(true);
				constructorCache.put(name, constructor);
			}

			if (constructor == null) {
				return null;
			}
			// The context comes from the inflater's constructorArgs, not from getContext or the
			// context passed to tryCreateView.
			args[0] = constructorArgs[0];
			args[1] = attrs;
			args[2] = parent; // parent only

			// The cast to KeepMarker throws ClassCastException for any other type, and the handler
			// below reports it as not a View.
			view = (KeepMarker)constructor.newInstance(args);
		} catch (NoSuchMethodException e) {
			final InflateException ie = new InflateException(attrs.getPositionDescription()
					+ ": Error inflating class " + name, e);
			ie.setStackTrace(emptyStackTrace);

			throw ie;
		} catch (ClassCastException e) {
			// If loaded class is not a pseudo view type
			final InflateException ie = new InflateException(attrs.getPositionDescription()
					+ ": Class is not a View " + name, e);
			ie.setStackTrace(emptyStackTrace);

			throw ie;
		} catch (InvocationTargetException e) {
			// clazz is set only on a cache miss, so a failure with a cached constructor names the
			// class as <unknown>. The cause's message is appended when there is one.
			final InflateException ie = new InflateException(attrs.getPositionDescription()
					+ ": Error inflating class "
					+ (clazz == null ? "<unknown>" : clazz.getName())
					+ " "
					+ (e.getCause() != null ? e.getCause().getMessage() : ""), e);
			ie.setStackTrace(emptyStackTrace);

			throw ie;
		} catch (ClassNotFoundException e) {
			// If loadClass fails, we should propagate the exception.
			throw rethrow(e);
		} catch (Exception e) {
			final InflateException ie = new InflateException(attrs.getPositionDescription()
					+ ": Error inflating class "
					+ (clazz == null ? "<unknown>" : clazz.getName()), e);
			ie.setStackTrace(emptyStackTrace);

			throw ie;
		}

		return view;
	}

	@Override
	protected final View inflateFromParser(XmlPullParser parser, ViewGroup parent, boolean attachToRoot, int tag, Object scene, Object scene_index, ExtendedLayoutInflater.OnInflateViewListener viewCreationFactory) {
		// Without a parent, scene and index are cleared, so tryCreateView can only fall back to
		// sceneHost.
		if (parent != null) {
			// Search Scene context up the tree
			ViewBinder r = null;
			IndexSource idx = null;

			{
				ViewGroup vg = parent;

				// The search includes the parent itself. If the top is reached without a binder,
				// sceneHost is used, which may itself be null.
				for (;;) {
					if (vg instanceof ViewBinder) {
						r = (ViewBinder)vg;

						break;
					}

					final ViewParent vp = vg.getParent();

					if (!(vp instanceof ViewGroup)) {
						if (r == null) {
							r = sceneHost;
						}

						break;
					}
					vg = (ViewGroup)vp;
				}
			}

			{
				ViewGroup vg = parent;

				// This search is independent of the binder search, so the IndexSource found may
				// sit above or below the binder.
				for (;;) {
					if (vg instanceof IndexSource) {
						idx = (IndexSource)vg;

						break;
					}

					final ViewParent vp = vg.getParent();

					if (!(vp instanceof ViewGroup)) {
						break;
					}
					vg = (ViewGroup)vp;
				}
			}

			scene = r;
			scene_index = idx;
		} else {
			scene = null;
			scene_index = null;
		}

		return super.inflateFromParser(parser, parent, attachToRoot, tag, scene, scene_index, viewCreationFactory);
	}

	@Override
	protected final void inflateChildren(XmlPullParser parser, View parent, AttributeSet attrs, boolean finishInflate, Object scene, Object scene_index, ExtendedLayoutInflater.OnInflateViewListener viewCreationFactory) {
		// The checks are exclusive, so a group that is both a binder and an index source replaces
		// only scene, and scene_index stays as inherited.
		if (parent instanceof ViewBinder) {
			scene = parent;
		} else if (parent instanceof IndexSource) {
			scene_index = parent;
		}

		super.inflateChildren(parser, parent, attrs, finishInflate, scene, scene_index, viewCreationFactory);
	}

	/** Throws a checked exception without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T is erased, so the original checked exception is thrown
		// unchanged. The RuntimeException return type lets callers write throw rethrow(e).
		throw (T)thrown;
	}

}
