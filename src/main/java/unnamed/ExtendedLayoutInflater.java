/*
 * Inflates Android layout XML by walking the pull parser itself and building each view through
 * reflection. Entry points set currentLayoutRes for error messages and call inflateFromParser,
 * which creates the root through createViewFromTag, reads children through
 * inflateChildrenRecursive and handles the merge, include, tag and requestFocus elements on the
 * way. View classes are resolved by factories first, then by trying package prefixes, with
 * constructors cached statically by tag name and filter verdicts cached per instance. The shared
 * constructorArgs array carries the current context and attributes into each constructor call and
 * is restored after each nested step.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewWrapper;

import com.lanvobex.audioplayer.R;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * LayoutInflater that resolves and constructs views itself, caching view constructors
 * and handling the merge, include, tag and requestFocus elements.
 */
public class ExtendedLayoutInflater extends LayoutInflater {

	/**
	 * Called after a view has been added to its parent, so children are reported before their
	 * parent; the root of a non-attached inflation is also reported, with the given root as
	 * parent, which may be null.
	 */
	public interface OnInflateViewListener {
        void onInflateView(@NonNull View view, @Nullable ViewGroup parent);
    }
    /**
     * Slot 0 holds the context for the view being built and slot 1 its attributes; the array goes
     * straight to Constructor.newInstance, so nested steps save and restore slot 0 and
     * inflateFromParser clears slot 1 on exit.
     */
    protected final Object[] constructorArgs = new Object[2];
    /**
     * Inflation errors are given this empty trace, so they carry only their message and cause.
     */
    protected static final StackTraceElement[] emptyStackTrace = new StackTraceElement[]{};
    /**
     * Tried in this order for tag names without a dot; the first prefix whose class loads wins, so
     * a TextView tag resolves to android.widget.TextView before any later package is checked.
     */
    private static final String[] widgetPackagePrefixes = {
            "android.widget.",
            "com.lanvobex.widget.",
            "android.view.",
            "android.app.",
            "android.webkit."
    };
    /**
     * Static and keyed by the bare tag name without prefix, so it is shared by every instance;
     * once a prefixed lookup succeeds, later lookups of that name reuse its constructor and ignore
     * the prefix.
     */
    protected static final Map constructorCache = new HashMap();

    protected static final Class[] constructorSignature = new Class[]{
            Context.class, AttributeSet.class};

    private static final int[] themeAttrs = { android.R.attr.theme };

	/**
	 * Read by parseInclude as the theme at index 0, the layout at index 1 and a boolean replace
	 * flag at index 2.
	 */
	private static final int[] includeAttrs = {
            android.R.attr.theme,
            android.R.attr.layout,
            2130772488
    };
    public ExtendedLayoutInflater(Context context) {
        super(context);
    }
    /**
     * The clone shares the private factory and the filter, but setFilter gives it its own fresh
     * filterResults map. The original must be an ExtendedLayoutInflater or the cast fails.
     */
    public ExtendedLayoutInflater(LayoutInflater original, Context newContext) {
        super(original, newContext);
        privateFactory = ((ExtendedLayoutInflater)original).privateFactory;
        setFilter(original.getFilter());
    }
    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        return new ExtendedLayoutInflater(this, newContext);
    }
    /**
     * Only reached for names without a dot. View and ViewStub try android.view. first; then each
     * prefix is tried, skipping ClassNotFoundException and null results, and a name that no prefix
     * resolves ends in a RuntimeException.
     */
    @Override
    protected final View onCreateView(View parent, String name, AttributeSet attrs)
            throws ClassNotFoundException {

        View view;

        if ("View".equals(name) || "ViewStub".equals(name)) {
            view = createViewByName(name, "android.view.", attrs);
            if (view != null) {
                return view;
            }
        }

        // the args are saved in createViewByName()

        // Now we will try prefixes
        for (String prefix : widgetPackagePrefixes) {
            try {
                view = createViewByName(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException ignore) {
            }
        }


        throw new RuntimeException("No tag implementation found for " + name);
    }

    @Override
    public final View inflate(@LayoutRes int resource, @Nullable ViewGroup root) {
        // Passing a root means attaching to it.
        return inflate(resource, root, root != null);
    }

    @Override
    public final View inflate (XmlPullParser parser, @Nullable ViewGroup root) {
        // Zero tells inflateFromParser to describe errors with parser.toString() instead of a
        // resource name.
        currentLayoutRes = 0;
        return inflateFromParser(parser, root, root != null, -1, null, null, null);
    }
    @Override
    public final View inflate (@LayoutRes int resource, @Nullable ViewGroup root, boolean attachToRoot) {
        Resources res = getContext().getResources();
        currentLayoutRes = resource;
        XmlResourceParser parser = res.getLayout(resource);
        try {
            return inflateFromParser(parser, root, attachToRoot, -1, null, null, null);
        } finally {
            parser.close();
        }
    }

    /**
     * Inflates the layout and attaches it to root at the given index, notifying the listener for each attached view.
     */
    public final View inflateWithAttachIndex(int resource, ViewGroup root, int index, OnInflateViewListener listener) {
        // Attachment is always requested here, so root should be non-null; a normal root view goes
        // in at index, and the children of a merge layout take consecutive indexes starting there.
        XmlResourceParser parser = getContext().getResources().getLayout(resource);
        currentLayoutRes = resource;
        try {
            return inflateFromParser(parser, root, true, index, null, null, listener);
        } finally {
            parser.close();
        }
    }


    @Nullable
	private View createViewFromTag(View parent, int index, String name, Context viewContext, @NonNull XmlPullParser parser,
                                   @NonNull AttributeSet attrs, boolean ignoreThemeAttr, Object tag, Object extra) {
        // A view tag names its class in the class attribute instead of in the tag name.
        if (name.equals("view")) {
            name = attrs.getAttributeValue(null, "class");
        }

        // Apply a theme wrapper, if allowed and one is specified.
        if (!ignoreThemeAttr) {
            final TypedArray ta = viewContext.obtainStyledAttributes(attrs, themeAttrs);
            final int themeResId = ta.getResourceId(0, 0);
            if (themeResId != 0) {
                viewContext = new ContextThemeWrapper(viewContext, themeResId);
            }
            ta.recycle();
        }

		try {
            return tryCreateView(parent, index, name, viewContext, parser, attrs, tag, extra);
        } catch (InflateException e) {
            throw e;

        } catch (ClassNotFoundException e) {
            // If loadClass fails, we should propagate the exception.
            final InflateException ie = new InflateException(attrs.getPositionDescription()
                    + ": Error inflating class " + name, e);
            ie.setStackTrace(emptyStackTrace);
            throw ie;
        }
    }

    private static InflateException notAllowedException(String name, String prefix, AttributeSet attrs) {
        return new InflateException(attrs.getPositionDescription()
                + ": Class not allowed to be inflated "
                + (prefix != null ? (prefix + name) : name));
    }

    @Nullable
    protected View tryCreateView(View parent, int index, String name, final Context context, @NonNull XmlPullParser parser,
                                 @NonNull AttributeSet attrs, @Nullable Object tag, @Nullable Object adapter)
            throws ClassNotFoundException {
        View view = null;
        final Factory2 factory2 = getFactory2();
        // Lookup order: Factory2 if set, otherwise Factory, then the private factory, and only
        // then reflection.
        if (factory2 != null) {
            view = factory2.onCreateView(parent, name, context, attrs);
        } else {
            final Factory factory = getFactory();
            if (factory != null) {
                view = factory.onCreateView(name, context, attrs);
            }
        }
        if (view == null && privateFactory != null) {
            view = privateFactory.onCreateView(parent, name, context, attrs);
        }

        if (view == null) {
            // Slot 0 is switched to this view's context, which may be theme-wrapped, for the
            // constructor call and restored afterwards, so the enclosing inflation keeps its own
            // context.
            final Object lastContext = constructorArgs[0];
            constructorArgs[0] = context;
            try {
                // Names without a dot go through the package prefixes in onCreateView; dotted
                // names are loaded exactly as written.
                if (-1 == name.indexOf('.')) {
                    view = onCreateView(parent, name, attrs);
                } else {
                    view = createViewByName(name, null, attrs);
                }
                if (view==null) { // one more check
                    throw new InflateException(attrs.getPositionDescription() + ": failed to resolve tag=" + name);
                }
            } finally {
                constructorArgs[0] = lastContext;
            }
        }
        return view;
    }

    /**
     * @return inflated view, root only if it was attached to root
     */
    @Override
    public final View inflate(XmlPullParser parser, @Nullable ViewGroup root, boolean attachToRoot) {
        currentLayoutRes = 0;
        return inflateFromParser(parser, root, attachToRoot, -1, null, null, null);
    }
    /**
     * Resource id being inflated, used only in error messages; 0 when inflating from a caller's
     * parser.
     */
    private int currentLayoutRes;

    /**
     * Inflates the layout read by parser, attaching it to parentView at attachIndex if attachToParent is set.
     * The listener is notified for each view added to a parent.
     */
    @NonNull
    protected View inflateFromParser(XmlPullParser parser, @Nullable ViewGroup parentView, boolean attachToParent, int attachIndex,
                                     Object tag, Object adapter, OnInflateViewListener listener) {
        final View rootView;

        final Context context = getContext();

        // The attribute set reads from the parser's current element, so it must be used before the
        // parser moves on.
        final AttributeSet attrs = Xml.asAttributeSet(parser);

        // Saved and restored in finally, so a nested call on this inflater does not leave its
        // context behind.
        final Context oldContext = (Context) constructorArgs[0];
        constructorArgs[0] = context;
        try {
            // Look for the root node.
            int type;
            // Skips the prolog, comments and whitespace up to the first element.
            while ((type = parser.next()) != XmlPullParser.START_TAG &&
                    type != XmlPullParser.END_DOCUMENT) {
                // Empty loop
            }

            if (type != XmlPullParser.START_TAG) {
                throw new InflateException(parser.getPositionDescription() + ": No start tag found!");
            }


            final String name = parser.getName();
            switch (name) {
                case "merge":
                    // A merge root has no view of its own, so its children go straight into
                    // parentView starting at attachIndex, and parentView is returned.
                    if (parentView == null || !attachToParent) {
                        throw new InflateException("<merge /> can be used only with a valid "
                                + "ViewGroup root and attachToRoot=true, root=" + parentView + " attachToRoot=" + attachToParent);
                    }
                    inflateChildrenRecursive(parser, parentView, attachIndex, context, attrs, false, tag, adapter, listener);
                    return parentView;
                default:
                    final View temp = createViewFromTag(parentView, attachIndex, name, context, parser, attrs, false, tag, adapter);

                    if (temp == null) {
                        throw new InflateException(attrs.getPositionDescription() + ": failed to inflate root " + "name=" + name);
                    }

                    rootView = temp;

                    ViewGroup.LayoutParams params = null;
                    if (parentView != null) {
                        // Params come from the root tag's attributes and use parentView's
                        // LayoutParams type; with no parentView, the root gets none here.
                        params = parentView.generateLayoutParams(attrs);
                        if (!attachToParent) { //we attach later
                            temp.setLayoutParams(params);
                        }
                    }
                    // Children are inflated before the root is added, so parentView receives a
                    // fully built subtree.
                    inflateChildren(parser, temp, attrs, true, tag, adapter, listener);
                    if (parentView!=null && attachToParent) {
                        parentView.addView(temp, attachIndex, params);
                    }
                    if (listener!=null) {
                        listener.onInflateView(temp, parentView);
                    }
            }
        } catch (XmlPullParserException e) {
            final InflateException ie = new InflateException(e.getMessage(), e);
            ie.setStackTrace(emptyStackTrace);
            throw ie;
        } catch (Exception e) {
            String fileInfo;
            if (currentLayoutRes != 0) {
                fileInfo = "File: " + context.getResources().getResourceName(currentLayoutRes);
            } else {
                fileInfo = parser.toString();
            }
            final InflateException ie = new InflateException(fileInfo 
				+ " -> "
				+ parser.getPositionDescription() + ": " + e.getMessage(), e);
            ie.setStackTrace(emptyStackTrace);
            throw ie;
        } finally {
            // Don't retain references to the context and attributes.
            constructorArgs[0] = oldContext;
            // Slot 1 was filled with attrs in createViewByName; clearing it drops the reference to
            // the parser's attributes.
            constructorArgs[1] = null;
        }

        // Returns parentView only when the root was attached to it; otherwise returns the new root
        // view.
        return (parentView != null && attachToParent) ? parentView : rootView;
    }

	protected void inflateChildren( XmlPullParser parser, final View parent, @NonNull final AttributeSet attrs,
                                    final boolean finishInflate, Object tag, Object adapter, OnInflateViewListener listener) {
		// Children use the parent view's own context and start at index -1, so each is appended.
		inflateChildrenRecursive(parser, parent, -1, parent.getContext(), attrs, finishInflate, tag, adapter, listener);
	}

	private void inflateChildrenRecursive(XmlPullParser parser, View parent, int attachIndex, Context context, @NonNull final AttributeSet attrs,
                                          final boolean finishInflate, Object tag, Object adapter, OnInflateViewListener listener) {
		try {
			final int depth = parser.getDepth();
			int type;

			// Runs until the end tag at the starting depth, so only this element's content is
			// read; nested elements are consumed by recursive calls or by skipCurrentElement.
			while (((type = parser.next()) != XmlPullParser.END_TAG ||
					parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

				if (type != XmlPullParser.START_TAG) {
					continue;
				}

				final String name = parser.getName();
				switch (name) {
					case "requestFocus":
						parent.requestFocus();
						skipCurrentElement(parser);
						break;
					case "tag": {
						// Sets a keyed tag on the parent from two styled attributes: a resource id
						// as the key and text as the value.
						final TypedArray ta = parent.getContext().obtainStyledAttributes(attrs, R.styleable.ViewTag);
						final int key = ta.getResourceId(1, 0);
						final CharSequence value = ta.getText(0);
						parent.setTag(key, value);
						ta.recycle();
						skipCurrentElement(parser);
						break;
					}
					case "include":
						if (parser.getDepth() == 0) {
							throw new InflateException("<include /> cannot be the root element");
						}
						// attachIndex advances by the number of views the include added.
						final int includeCountBefore = (parent instanceof ViewGroup) ? ((ViewGroup) parent).getChildCount() : 0;
						parseInclude(parser, context, parent, attachIndex, attrs, tag, adapter, listener);
						if (attachIndex != -1) {
							attachIndex += ((ViewGroup) parent).getChildCount() - includeCountBefore;
						}
						break;
					case "merge":
						throw new InflateException("<merge /> must be the root element");
					default:
						final View view = createViewFromTag(parent, attachIndex, name, context, parser, attrs, false, tag, adapter);

						if (view == null) {
							break;
						}

						if (parent instanceof ViewGroup) {
							final ViewGroup group = (ViewGroup) parent;
							// Params are generated before inflateChildren because attrs follows
							// the parser, which then moves on to the children's tags.
							final ViewGroup.LayoutParams params = group.generateLayoutParams(attrs);
							inflateChildren(parser, view, attrs, true, tag, adapter, listener);
							// With attachIndex -1 the view is appended; otherwise it is inserted
							// there, and later siblings follow it.
							group.addView(view, attachIndex, params);
							if (listener!=null) {
								listener.onInflateView(view, group);
							}
						}
	                    if (attachIndex != -1) {
	                        attachIndex++;
	                    }
				} // switch
				System.nanoTime();
			}

			// Runs once the whole subtree is read; merge content passes false because its parent
			// is an existing group not created in this pass.
			if (finishInflate) {
				ViewWrapper.callOnFinishInflate(parent);
			}
		} catch (IOException | XmlPullParserException e) {
			// Checked parser exceptions leave unchecked through sneakyThrow and, when reached from
			// inflateFromParser, are wrapped into InflateException there.
			throw sneakyThrow(e);
		}
	}

    @SuppressLint("ResourceType")
    private void parseInclude(@NonNull XmlPullParser parser, Context context, View parent, int index, AttributeSet attrs,
                              Object tag, Object adapter, OnInflateViewListener listener) throws IOException, XmlPullParserException {
        if (!(parent instanceof ViewGroup)) {
            throw new InflateException("<include /> can only be used inside of a ViewGroup");
        }

        final TypedArray ta = context.obtainStyledAttributes(attrs, includeAttrs);
        final int themeResId = ta.getResourceId(0, 0);
        final boolean hasThemeOverride = themeResId != 0;
        final int layout = ta.getResourceId(1, 0);
        final boolean replace = ta.getBoolean(2, false);
        ta.recycle();

        // A missing layout is only allowed when the replace attribute is set.
        if (layout == 0 && !replace) {
            final String value = attrs.getAttributeValue(null, "layout");
            throw new InflateException("You must specify a valid layout "
                    + "reference. The layout ID " + value + " is not valid.");
        }

        final View view;
        // With layout 0, which is only allowed when replace is set, nothing is inflated and the
        // include element is just skipped below.
        if (layout != 0) {
            Context includeContext = context;
            if (hasThemeOverride) {
                // The include's theme wraps the context for the whole included layout, and
                // hasThemeOverride later stops the included root's own theme attribute from being
                // applied.
                includeContext = new ContextThemeWrapper(context, themeResId);
            }

            final XmlResourceParser childParser = includeContext.getResources().getLayout(layout);

            try {
                final AttributeSet childAttrs = Xml.asAttributeSet(childParser);

                int type;
                while ((type = childParser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                    // Empty.
                }

                if (type != XmlPullParser.START_TAG) {
                    throw new InflateException(childParser.getPositionDescription()
                            + ": No start tag found!");
                }

                final String childName = childParser.getName();

                         // An included merge puts its children straight into parent, starting at
                         // index.
                         if ("merge".equals(childName)) {
                             inflateChildrenRecursive(childParser, parent, index, includeContext, childAttrs, false, tag, adapter, listener);
                         } else {
                             view = createViewFromTag(parent, index, childName, includeContext, parser, childAttrs, hasThemeOverride, tag, adapter);
                             if (view!=null) {
                                 final ViewGroup group = (ViewGroup) parent;

								 // Try the layout params set in the <include /> tag first. Generating
								 // them throws a runtime exception if layout_width or layout_height
								 // is missing; then the params of the included layout are used.
								 ViewGroup.LayoutParams params = null;

                                 System.nanoTime();
                                 // The include tag's id and visibility override those of the
                                 // included root.
                                 final TypedArray a = includeContext.obtainStyledAttributes(attrs, R.styleable.Include);
                                 final int id = a.getResourceId(0, View.NO_ID);
                                 final int visibility = a.getInt(1, -1);
                                 final boolean gotLP = a.hasValue(2);
                                 a.recycle();

								 if (gotLP) {
									 try {
										 params = group.generateLayoutParams(attrs);
									 } catch (RuntimeException e) {
										 // Ignore, just fail over to child attrs.
									 }
								 }
								 if (params == null) {
									 params = group.generateLayoutParams(childAttrs);
								 }

								 view.setLayoutParams(params);

								 // Inflate all children.
                                 inflateChildren(childParser, view, childAttrs, true, tag, adapter, listener);

                                 // The id is set after the children are inflated, so it replaces
                                 // whatever id the included root declared.
                                 if (id != View.NO_ID) {
                                     view.setId(id);
                                 }

                                 // 0, 1 and 2 map to VISIBLE, INVISIBLE and GONE; any other value,
                                 // including the -1 default, leaves the visibility unchanged.
                                 switch (visibility) {
                                     case 0:
                                         view.setVisibility(View.VISIBLE);
                                         break;
                                     case 1:
                                         view.setVisibility(View.INVISIBLE);
                                         break;
                                     case 2:
                                         view.setVisibility(View.GONE);
                                         break;
                                 }

                                 // Added at index, or appended at the end of the group when
                                 // index is -1.
                                 group.addView(view, index);
                                 if (listener!=null)
                                     listener.onInflateView(view, group);
                             }
                         }
            } finally {
                childParser.close();
            }
        }

        // Moves the outer parser past the include's end tag, so the caller's loop continues with
        // the next sibling.
        skipCurrentElement(parser);
    }

	/**
	 * Reads up to the end tag that matches the current start tag; that end tag has the depth
	 * recorded here, so nested elements are passed over.
	 */
	private static void skipCurrentElement( XmlPullParser parser) throws IOException, XmlPullParserException {
		final int depth = parser.getDepth();
		int type;
		while (((type = parser.next()) != XmlPullParser.END_TAG ||
				parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT);
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the checked exception is thrown as it is; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}



    /**
     * Loads the view class (name with optional prefix), checks it against the filter and
     * creates an instance with the cached constructor.
     * @return inflated view, or null if no constructor is available
     */
    @Nullable
    private View createViewByName(String name, String prefix, AttributeSet attrs)
            throws ClassNotFoundException {
        Constructor<? extends View> constructor;
        Class<? extends View> clazz = null;
        View view;

        try {
            Context context = getContext();
            final Object[] need = constructorArgs;

            // The cache lookup uses the bare name; the prefix only matters for the first
            // successful load.
            constructor = (Constructor) constructorCache.get(name);
            Filter filter = viewFilter;

            if (constructor == null) {
				// Class not found in the cache, see if it's real, and try to add it
				clazz = context.getClassLoader().loadClass(
						prefix != null ? (prefix + name) : name).asSubclass(View.class);

				if (clazz != null) {
					if (filter != null && !filter.onLoadClass(clazz)) {
						throw notAllowedException(name, prefix, attrs);
					}

					constructor = clazz.getConstructor(constructorSignature);
					constructor.setAccessible(true);
					// Cached only after the filter, if any, accepted the class; on later cache
					// hits the current filter is consulted through filterResults.
					constructorCache.put(name, constructor);
				}
            } else {
                if (filter == null) {
                    clazz = null;
                } else {
                    // Verdicts are cached per name: a cached false throws at once, and a cached
                    // true skips class loading.
                    Boolean allowedState = (Boolean) filterResults.get(name);
					if (allowedState != null) {
						if (allowedState.equals(Boolean.FALSE)) {
							throw notAllowedException(name, prefix, attrs);
						}
						clazz = null;
					} else {
						// Filter result not cached yet, load the class and ask the filter

						clazz = context.getClassLoader().loadClass(
								prefix != null ? (prefix + name) : name).asSubclass(View.class);

						boolean allowed = clazz != null && filter.onLoadClass(clazz);
						filterResults.put(name, allowed ? Boolean.TRUE : Boolean.FALSE);
						if (!allowed) {
							throw notAllowedException(name, prefix, attrs);
						}
					}
				}
			}
			// need[0] is the context set by tryCreateView or inflateFromParser, and need[1] is
			// filled here, so the constructor receives (context, attrs).
			if (constructor != null) {
				need[1] = attrs;
				view = constructor.newInstance(need);
			} else {
				view = null;
			}
			
            if (view instanceof ViewStub) {
                // Use the same context when inflating ViewStub later.
                final ViewStub viewStub = (ViewStub) view;
                // The stub gets an inflater cloned in the same context as the stub, for its later
                // inflation.
                viewStub.setLayoutInflater(cloneInContext((Context) need[0]));
            }
			return view;

        } catch (NoSuchMethodException e) {
            final InflateException ie = new InflateException(attrs.getPositionDescription()
                    + ": Error inflating class "
                    + (prefix != null ? (prefix+name) : name), e);
            ie.setStackTrace(emptyStackTrace);
            throw ie;

        } catch (ClassCastException e) {
            // If loaded class is not a View subclass
            final InflateException ie = new InflateException(attrs.getPositionDescription()
                    + ": Class is not a View " + (prefix != null ? (prefix+name) : name), e);
            ie.setStackTrace(emptyStackTrace);
            throw ie;

        } catch (ClassNotFoundException e) {
            // If loadClass fails, we should propagate the exception.
            throw e;
        } catch (InvocationTargetException e) {
            // On a cache hit with no filter, clazz stays null, so the message names the class as
            // <unknown>.
            final InflateException ie = new InflateException(attrs.getPositionDescription()
                    + ": Error inflating class "
                    + (clazz == null ? "<unknown>" : clazz.getName())
                    + " "
                    + (e.getCause() != null ? e.getCause().getMessage() : ""), e);
            ie.setStackTrace(emptyStackTrace);
            throw ie;

        } catch (Exception e) {
            final InflateException ie = new InflateException(attrs.getPositionDescription()
                    + ": Error inflating class "
                    + (clazz == null ? "<unknown>" : clazz.getName()), e);
            ie.setStackTrace(emptyStackTrace);
            throw ie;

        }
    }

	/**
	 * Per-instance filter verdicts keyed by tag name; created only when a non-null filter is set.
	 */
	protected HashMap filterResults;
    protected LayoutInflater.Filter viewFilter;

	@Override
	public final LayoutInflater.Filter getFilter() {
		return viewFilter;
	}

	@Override
	public final void setFilter(LayoutInflater.Filter filter) {
		viewFilter = filter;
		if (filter != null) {
			// A fresh map is made so verdicts from an earlier filter are not reused; setting null
			// keeps the old map, which createViewByName then does not consult.
			filterResults = new HashMap();
		}
	}

    /**
     * Consulted in tryCreateView after the public factories; copied from the original when
     * cloning.
     */
    private Factory2 privateFactory;
}
