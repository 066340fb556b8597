/*
 * Attaches to a ViewGroup and inflates the layout loadForSceneId into it when a listed scene
 * becomes current, then removes those views when a scene outside the list takes over. The
 * constructor reads styled attributes into sceneIds, tagId, insertIndex and attachMode. When scene
 * ids are given, it also listens for attach events. On attach, the behavior finds the ancestor
 * RippleStateHandler, registers itself with it and matches that handler's currentScene. After
 * that, onSceneSelected and onSceneStateChanged drive inflate and unload. onViewInflated tags each
 * inflated child with selfRef so unload can find exactly those children.
 */
package com.lanvobex.widget.base;

import shared.BehaviorCallbacks;
import shared.LoadableInflater;
import shared.SceneLoadListener;
import shared.SceneLayoutHost;
import common.StringUtils;
import common.StyleableAttrs;
import shared.SceneLoadable;
import shared.ViewAnimatorHolder;
import shared.ViewInflateListener;
import shared.RippleStateHandler;
import shared.UsbFormatUtils;
import shared.ThemeState;
import common.WeakRefStack;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.AUtils;

import java.lang.ref.WeakReference;

/**
 * Inflates the layout given by loadForScene into the ViewGroup this behavior is attached to
 * when one of its scenes is selected, and removes the inflated views again on unload.
 */

public class LoadableBehavior implements BehaviorCallbacks, ViewInflateListener, SceneLoadable, View.OnAttachStateChangeListener {
	/**
	 * Either STATE_UNLOADED or STATE_LOADED. inflate sets it to loaded and unload sets it back,
	 * and the scene callbacks check it first so views are not inflated twice.
	 */
	public int state = STATE_UNLOADED;
	protected static final int STATE_UNLOADED = 0;
	protected static final int STATE_LOADED = 1;

	/**
	 * Layout resource inflated into group; the attribute constructor rejects a zero value.
	 */
	public final int loadForSceneId;
	/**
	 * Scene id set through setDirectLoadForScene. While it is not -1, onSceneStateChanged keeps
	 * the views loaded for that scene even if sceneIds does not list it.
	 */
	public int directLoadForScene = -1;

	public int tagId;
	/**
	 * Up to nine scene ids read from attributes, padded with -1; every scan stops at the first -1.
	 * Stays null when no scene attribute is set.
	 */
	public int[] sceneIds;

	/**
	 * True when a listed id is R.id._tag_scene_zero, which matches a current scene of 0 on attach.
	 */
	public boolean hasZeroScene;
	public final ViewGroup group;

	/**
	 * Child position for inflated views. Any value at or past the child count, including -1,
	 * appends at the end.
	 */
	public int insertIndex = -1;
	/**
	 * Set only when the host view itself implements SceneLoadListener; it receives the added,
	 * merged, removed and unloaded notifications.
	 */
	public SceneLoadListener callback;
	public ViewAnimatorHolder parentScene; // scene this behavior is registered with

	/**
	 * Collects the views added during one inflate call; it is created lazily and cleared at the
	 * end of each inflate.
	 */
	public WeakRefStack viewCache;
	/**
	 * Tag value put on every inflated child; unload compares children against this exact
	 * reference.
	 */
	public final WeakReference selfRef = new WeakReference(this);
	/**
	 * 0 lets onSceneStateChanged unload; any other value keeps the views loaded across scene
	 * changes.
	 */
	public int attachMode = 0;

	public LoadableBehavior(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, View view) {

		int loadForScene = 0;
		int insertIndex = -1;

		// getIndex visits only the attributes actually set, so absent ones keep the defaults
		// above.
		final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.LOADABLE_SCENE, defStyleAttr, defStyleRes);
		final int indexCount = a.getIndexCount();

		int[] sceneIds = this.sceneIds;
		int scenePos = 0;

		for (int i = 0; i < indexCount; i++) {
			final int index = a.getIndex(i);
			switch (index) {
				case 1: { // loadForScene
					loadForScene = a.getResourceId(index, 0);
					break;
				}
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 9:
				case 10:
				case 11:
				case 12: { // scenes to load for
					// The nine slot cases fill a nine-element array in attribute order; scenePos
					// counts how many were written.
					if (sceneIds == null) {
						sceneIds = this.sceneIds = new int[9];
						for (int j = sceneIds.length - 1; j >= 0; j--) sceneIds[j] = -1; // default
					}
					// An id equal to R.id._tag_scene_zero means this behavior also loads when the
					// handler's current scene is 0.
					if ((sceneIds[scenePos++] = a.getResourceId(index, 0)) == R.id._tag_scene_zero) hasZeroScene = true;
					break;
				}
				case 0: { // tag id
					tagId = a.getResourceId(index, -1);
					break;
				}
				case 7: { // insertion index
					insertIndex = a.getInteger(index, -1);
					break;
				}
				case 8: { // attach mode
					attachMode = a.getInteger(index, 0);
					break;
				}
			}
		}
		if (sceneIds != null && scenePos < sceneIds.length) { // mark end by -1
			sceneIds[scenePos] = -1;
		}

		a.recycle();

		// A missing layout fails at construction rather than later in inflate.
		if (loadForScene == 0) throw new RuntimeException("loadForScene is required");

		this.loadForSceneId = loadForScene;

		// Inflated views become children of the host, so it must be a ViewGroup.
		if (!(view instanceof ViewGroup)) throw new RuntimeException("parent is not a view group");
		this.group = (ViewGroup)view;

		if (view instanceof SceneLoadListener) callback = (SceneLoadListener)view;

		this.insertIndex = insertIndex;

		// -2 fixes the insertion point at the child count at construction. With 3 existing
		// children, insertIndex becomes 3, so later inflates go before any children added
		// afterwards.
		if (insertIndex == (-2)) {
			this.insertIndex = group.getChildCount();
		}

		// A tag id of 0 or -1 means none; otherwise the behavior can be reached from the view
		// through that tag.
		if (tagId != -1 && tagId != 0) {
			view.setTag(tagId, this);
		}

		// Only behaviors with scene ids need to find a parent scene on attach.
		if (sceneIds != null) view.addOnAttachStateChangeListener(this);
	}

	/**
	 * Runs its body only while parentScene is null. It needs an ancestor scene holder, registers
	 * with it, then loads or unloads to match that holder's currentScene.
	 */
	@Override
	public void onViewAttachedToWindow(View v) {
		final int[] sceneIds = this.sceneIds;
		if (sceneIds != null && parentScene == null) {
			final ViewAnimatorHolder ancestorScene = UsbFormatUtils.findViewHolder((View)v);
			if (ancestorScene == null) throw new AssertionError("parent scene is required");
			parentScene = ancestorScene;
			final RippleStateHandler rah = (RippleStateHandler)ancestorScene;
			rah.addLoadable(this);
			// A current scene of 0 is matched against R.id._tag_scene_zero; without that entry the
			// attach changes nothing.
			int sceneId = rah.currentScene;
			if (sceneId == 0) {
				if (!hasZeroScene) return;
				sceneId = R.id._tag_scene_zero;
			}
			switch (state) {
				case STATE_UNLOADED: { // Inflate if selected on attach
					// The loop returns at the -1 terminator, so no match leaves the behavior
					// unloaded. Passing false skips the remeasure in inflate.
					for (int i : sceneIds) {
						if (i == -1) return; // end
						if (i == sceneId) {
							inflate(v.getContext(), ancestorScene, sceneId, false);
							break;
						}
					}
					break;
				}
				case STATE_LOADED: { // Unload on attach when the current scene is not one of ours
					for (int i : sceneIds) {
						// Reaching the terminator without a match falls through to unload.
						if (i == -1) break;
						if (i == sceneId) return;
					}
					unload();
					break;
				}
			}
		}
	}

	/**
	 * Deregisters from the parent scene on detach, unless group is that handler's own root view.
	 * Clearing parentScene lets the next attach look up the holder again.
	 */
	@Override
	public final void onViewDetachedFromWindow(View v) {
		final ViewAnimatorHolder parent = parentScene;
		if (parent != null) {
			final RippleStateHandler ah = (RippleStateHandler)parent;
			if (ah.rootView != group) {
				ah.removeLoadable(this);
				parentScene = null;
			}
		}
	}

	/**
	 * Inflates only when nothing is loaded and an entry in sceneIds equals the newly selected
	 * scene. The context comes from the handler's root view.
	 */
	@Override
	public final void onSceneSelected(final RippleStateHandler host, final int sceneId) {
		if (state == STATE_UNLOADED) {
			final int[] sceneIds = this.sceneIds;
			if (sceneIds == null) return;
			for (int id : sceneIds) {
				if (id == (-1)) break;
				if (id == sceneId) {
					final Context context = host.rootView.getContext();
					inflate(context, host, sceneId, true);
					return;  // exit immediately
				}
			}
		}
	}

	/**
	 * Decides whether loaded views survive a scene change. The id checked is sceneId when selected
	 * and sceneOwner otherwise. A matching directLoadForScene keeps the views; a different one is
	 * cleared, so the override lasts until the first change away from it. Next, a listed 0 or a
	 * listed match keeps the views. For example, sceneIds {A, B, -1} checked against C with no
	 * override reaches -1 and unloads.
	 */
	@Override
	public final void onSceneStateChanged(RippleStateHandler host, boolean selected, int sceneId, int sceneOwner) {
		if (state == STATE_LOADED && attachMode == 0) {
			int effectiveSceneId;
			if (selected) {
				effectiveSceneId = sceneId;
			} else {
				effectiveSceneId = sceneOwner;
			}

			final int directLoadForScene = this.directLoadForScene;
			if (directLoadForScene != -1) {
				if (effectiveSceneId == directLoadForScene) return;
				this.directLoadForScene = -1;
			}

			final int[] sceneIds = this.sceneIds;
			if (sceneIds != null) {
				for (int id : sceneIds) {
					if (id == -1) break; // unload
					if (id == 0 || id == effectiveSceneId) return;
				}
			}
			unload();
		}
	}

	/**
	 * Inflates loadForSceneId into group, lets the host dispatch its current scene over the newly
	 * collected views, and marks the state loaded. If that dispatch returns false,
	 * excludePrunedAware asks for a remeasure of group. An InflateException is reported to the
	 * theme service instead of being thrown, and the state still becomes loaded.
	 */
	public final void inflate(final Context context, final ViewAnimatorHolder host, final int sceneId, boolean excludePrunedAware) {
		final ViewGroup parent = group;
		final int parentChildren = parent.getChildCount();
		final int insertingIndex = (insertIndex < parentChildren) ? insertIndex : -1; /* index overflow means insert to end actually */

		// onViewInflated pushes into this stack during inflateInto, so the stack must exist before
		// that call.
		WeakRefStack collectedViews = viewCache;
		if (collectedViews == null) {
			collectedViews = new WeakRefStack(false, 16, View.class);
			viewCache = collectedViews;
		}

		// The activity's inflater is cast to LoadableInflater, which is handed this behavior as
		// its ViewInflateListener.
		final LoadableInflater inflater = (LoadableInflater)AUtils.getActivity(context).getLayoutInflater();
		try {
			inflater.inflateInto(loadForSceneId, parent, insertingIndex, this);
		} catch (InflateException e) {
			((ThemeState)context.getApplicationContext().getSystemService("__ThemeManager")).reportError(e, AUtils.describeContext(context));
		}
		// A null host, as setDirectLoadForScene passes for a group that is not a SceneLayoutHost,
		// skips the scene dispatch.
		if (host != null && !((RippleStateHandler)host).dispatchScene(parent, ((RippleStateHandler)host).currentScene, false, collectedViews)) {
			if (excludePrunedAware) AUtils.remeasureView(parent);
		}

		// Cleared so the collected references do not carry over to the next inflate.
		collectedViews.clear();
		state = STATE_LOADED;

		if (callback != null) {
			// Example: 4 children before, insertingIndex -1, and 6 after gives start 4 and count
			// 2.
			final int startIndex = (insertingIndex < 0) ? parentChildren : insertingIndex;
			final int endIndex = parent.getChildCount();
			callback.onViewsAdded(this, startIndex, endIndex - parentChildren, sceneId);
		}
	}

	/** Tags views inflated into the placeholder so that unload() can find them. */
	@Override
	public final void onViewInflated(final View view, ViewGroup parent) {
		// Only direct children of group are tagged and pushed; views nested inside them go out
		// with their parent.
		if (parent == group) {
			view.setTag(R.id._tag_merged, selfRef);
			viewCache.push(view);
			if (callback != null) callback.onViewMerged(view);
		}
	}

	public final void unloadIfLoaded() {
		if (state == STATE_LOADED) {
			unload();
		}
	}

	/**
	 * Removes every direct child tagged with selfRef. It walks from the last index down so that
	 * removals do not shift indices still to be visited.
	 */
	public final void unload() {
		final ViewGroup parent = group;

		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			final View childAt = parent.getChildAt(i);
			if (childAt.getTag(R.id._tag_merged) == selfRef) {
				parent.removeViewInLayout(childAt);
				if (callback != null) callback.onViewRemoved(childAt);
			}
		}
		// removeViewInLayout requests nothing, so one layout and redraw follow the removals.
		parent.requestLayout();
		parent.invalidate();

		state = STATE_UNLOADED;

		if (callback != null) callback.onSceneUnloaded();
	}

	/**
	 * Builds a debug string. With no context, ids print as hex; otherwise they print as resource
	 * names, except an override of -1 or 0, which prints as hex.
	 */
	@Override
	public final String toString() {
		final int loadForScene = this.loadForSceneId;
		final int tagId = this.tagId;
		String tagName;
		String loadForSceneName;
		String overrideName;

		final View view = group;
		if (view == null || view.getContext() == null) {
			tagName = "0x" + Integer.toHexString(tagId);
			loadForSceneName = "0x" + Integer.toHexString(loadForScene);
			overrideName = "0x" + Integer.toHexString(directLoadForScene);
		} else {
			final Resources res = view.getContext().getResources();
			tagName = AUtils.getResourceNameForView(view, tagId);
			loadForSceneName = res.getResourceEntryName(loadForScene);
			final int override = directLoadForScene;
			overrideName = (override == -1 || override == 0) ? ("0x" + Integer.toHexString(directLoadForScene)) : AUtils.getResourceNameForView(view, override);
		}

		return StringUtils.concat(new StringBuilder().append(super.toString()).append(" vg=").append(view).append(" mState=").append(state).append(" mDirectLoadForScene=").append(overrideName).append(" layoutId="), loadForSceneName, " id=", tagName);
	}

	/**
	 * Sets the scene to load for and inflates right away if not loaded yet
	 * @param sceneId scene id
	 */
	public final void setDirectLoadForScene(int sceneId) {
		// Stored even when already loaded, so the next onSceneStateChanged keeps the views for
		// this scene.
		directLoadForScene = sceneId;
		if (state == STATE_UNLOADED) {
			final ViewGroup group = this.group;
			// Scene dispatch happens only when group is a SceneLayoutHost, whose delegate is read
			// through a SceneFastLayout cast.
			RippleStateHandler rippleHandler = (group instanceof SceneLayoutHost) ? ((SceneFastLayout)(group)).sceneDelegate : null;
			inflate(group.getContext(), rippleHandler, sceneId, true);
		}
	}

	/**
	 * Builds a behavior in code with no scene ids, tag or listener. It registers no attach
	 * listener, so it loads only through setDirectLoadForScene or inflate.
	 */
	public LoadableBehavior(Context context, ViewGroup group, int loadForSceneId, int insertIndex) {
		attachMode = 0;
		this.group = group;
		this.insertIndex = insertIndex;
		this.loadForSceneId = loadForSceneId;
	}
}
