/*
 * Inflates a layout resource into a parent ViewGroup when the enclosing Scene enters one of the
 * configured scenes, and removes those views when it leaves them. The attribute constructor reads
 * up to seven scene ids into a -1-terminated array and registers for attach events. On first
 * attach the behavior finds its Scene, subscribes to its transitions and loads at once if the
 * current mode matches. Each inflated direct child is tagged with a private marker object, so
 * unloading removes exactly those children. mState gates loading and unloading, and a LayoutAware
 * parent and registered LayoutListeners hear about both.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ExtendedLayoutInflater;
import unnamed.ListenerList;
import unnamed.ObjectList;
import unnamed.Scene;
import unnamed.UiUtils;

/**
 * Loads a layout into a parent view group for the given scenes and unloads it when they are left.
 * Can notify the parent via {@link LayoutAware}.
 */
public class LoadableBehavior implements View.OnAttachStateChangeListener,
  Behavior, ExtendedLayoutInflater.OnInflateViewListener, Scene.SceneTransitionListener {

  /**
   * Behavior id read from attribute index 0 and passed with the parent to
   * Behavior.TagHelper.setBehaviorTag; it stays 0 for the programmatic constructor.
   */
  private int mId;
  /** A parent layout to load/unload views into. */
  @NonNull
  private ViewGroup mViewGroup;
  /** A parent scene. */
  @Nullable
  private Scene mScene;
  /**
   * Scene given to {@link #loadLayout(int)}. While it is set, a transition ending in this scene
   * does not unload the layout.
   */
  private int mDirectLoadForScene = -1;
  /** Layout resource to inflate */
  private final int mLayoutId;
  /** 0 - unloaded, 1 - loaded */
  private int mState = 0;
  /**
   * Identity marker set on every direct child this instance inflates; removeMergedViews compares
   * it with ==, so only this instance's children are removed even when several behaviors share one
   * parent.
   */
  @NonNull
  private final Object mTag = new Object();
  /**
   * Child index for inflation: -1 appends, and -2 from the attribute becomes the parent's child
   * count during construction. loadLayoutImpl falls back to appending when the index is not below
   * the current child count.
   */
  private int mInsertAt = -1;
  /**
   * Non-zero stops onEndSceneTransition from unloading; unloadLayout and a non-matching attach
   * still unload.
   */
  private int mUnload = 0;
  /**
   * Scratch list that onInflateView fills during one inflate; it is handed to Scene.dispatchTouch
   * and then cleared, and is created lazily on first load.
   */
  @Nullable
  private ObjectList mLoadedViews;
  /** Valid only while the layout is loaded */
  private int mLoadedForSceneId;
  /**
   * Set only when the parent given to the attribute constructor implements LayoutAware; it
   * receives the inflate, load and removal callbacks.
   */
  @Nullable
  private LayoutAware mLoadableBehaviorAware;
  /**
   * Listeners notified on load and unload; read as a raw size/items pair and compacted after each
   * unload.
   */
  @Nullable
  private ListenerList mListeners;
  /**
   * Scenes where layout should be loaded and unloaded, terminated by -1.
   * This array is null if no scene attribute is set in constructor
   */
  @Nullable
  private int[] mLoadForScenes;
  /**
   * True when any scene attribute equals the fixed id that onViewAttachedToWindow substitutes for
   * scene mode 0; without it, an attach in mode 0 loads nothing.
   */
  private boolean mHasZeroScene;

  /**
   * Reads attributes in the order the TypedArray reports them: index 0 is the id, 1 the layout,
   * 2-6 and 9-10 one scene each, 7 the insert index and 8 the unload flag. Each scene attribute
   * fills the next slot, so scenes at indexes 2 and 9 give [s2, s9, -1, ...]. Throws when no
   * layout or a non-ViewGroup parent is given.
   */
  public LoadableBehavior(Context context, AttributeSet attrs, View parent) {
    int sceneIndex = 0;

    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.K);

    int[] loadForScenes = mLoadForScenes;
    int layoutId = 0;
    // getIndexCount covers only attributes actually present, so sceneIndex counts real scene
    // entries and the remaining slots stay -1.
    final int N = a.getIndexCount();
    for(int i = 0; i < N; i++) {
      switch(a.getIndex(i)) {
        case 0:
          mId = a.getResourceId(0, -1);
          break;
        case 1:
          layoutId = a.getResourceId(1, 0);
          break;
        case 2:
          if(loadForScenes == null) {
            loadForScenes = mLoadForScenes = newLoadForScenes();
          }
          final int scene0 = a.getResourceId(2, 0);
          loadForScenes[sceneIndex++] = scene0;
          if(scene0 == 2131558707) {
            mHasZeroScene = true;
          }
          break;
        case 3:
          if(loadForScenes == null) {
            loadForScenes = mLoadForScenes = newLoadForScenes();
          }
          final int scene1 = a.getResourceId(3, 0);
          loadForScenes[sceneIndex++] = scene1;
          if(scene1 == 2131558707) {
            mHasZeroScene = true;
          }
          break;
        case 4:
          if(loadForScenes == null) {
            loadForScenes = mLoadForScenes = newLoadForScenes();
          }
          final int scene2 = a.getResourceId(4, 0);
          loadForScenes[sceneIndex++] = scene2;
          if(scene2 == 2131558707) {
            mHasZeroScene = true;
          }
          break;
        case 5:
          if(loadForScenes == null) {
            loadForScenes = mLoadForScenes = newLoadForScenes();
          }
          final int scene3 = a.getResourceId(5, 0);
          loadForScenes[sceneIndex++] = scene3;
          if(scene3 == 2131558707) {
            mHasZeroScene = true;
          }
          break;
        case 6:
          if(loadForScenes == null) {
            loadForScenes = mLoadForScenes = newLoadForScenes();
          }
          final int scene4 = a.getResourceId(6, 0);
          loadForScenes[sceneIndex++] = scene4;
          if(scene4 == 2131558707) {
            mHasZeroScene = true;
          }
          break;
        case 9:
          if(loadForScenes == null) {
            loadForScenes = mLoadForScenes = newLoadForScenes();
          }
          final int scene5 = a.getResourceId(9, 0);
          loadForScenes[sceneIndex++] = scene5;
          if(scene5 == 2131558707) {
            mHasZeroScene = true;
          }
          break;
        case 10:
          if(loadForScenes == null) {
            loadForScenes = mLoadForScenes = newLoadForScenes();
          }
          final int scene6 = a.getResourceId(10, 0);
          loadForScenes[sceneIndex++] = scene6;
          if(scene6 == 2131558707) {
            mHasZeroScene = true;
          }
          break;
        case 7:
          mInsertAt = a.getInteger(7, -1);
          break;

        case 8:
          mUnload = a.getInteger(8, 0);
          break;

      }
    }
    // Mark the end of the filled entries
    if(loadForScenes != null) {
      // With all seven scene attributes set the array is already full, so no terminator is written
      // and the scan loops stop at the array bound instead.
      if(sceneIndex < loadForScenes.length) {
        loadForScenes[sceneIndex] = -1;
      }
    }
    a.recycle();

    // A layout resource is mandatory; 0 means the layout attribute was absent.
    if(layoutId == 0) {
      throw new RuntimeException("loadForScene is required");
    }
    mLayoutId = layoutId;

    if(!(parent instanceof ViewGroup)) {
      throw new RuntimeException("parent is not a view group");
    }
    mViewGroup = (ViewGroup)parent;
    if(parent instanceof LayoutAware) {
      mLoadableBehaviorAware = (LayoutAware)parent;
    }
    // -2 means append after the current children
    if(mInsertAt == -2) {
      // Captured once here, so children added to the parent later do not move this index.
      mInsertAt = mViewGroup.getChildCount();
    }

    Behavior.TagHelper.setBehaviorTag(this, parent, mId);

    // Without scenes the layout is loaded only through loadLayout, so attach events are not
    // needed.
    if(mLoadForScenes != null) {
      parent.addOnAttachStateChangeListener(this);
    }
  }

  /**
   * Programmatic form with no scenes, id or LayoutAware: the layout appears only through
   * loadLayout and goes away through unloadLayout.
   */
  public LoadableBehavior(Context context, @NonNull ViewGroup parent, int layoutId, int insertAt) {
    super();
    mViewGroup = parent;
    mInsertAt = insertAt;
    mLayoutId = layoutId;
  }

  /**
   * Uses hex ids when no context is available and resource names otherwise, except that -1 and 0
   * for the direct scene stay in hex because they name no resource.
   */
  @Override
  public String toString() {
    final ViewGroup p = mViewGroup;
    String id;
    String layoutId;
    String loadForScene;
    if(p == null || p.getContext() == null) {
      id = "0x" + Integer.toHexString(mId);
      layoutId = "0x" + Integer.toHexString(mLayoutId);
      loadForScene = "0x" + Integer.toHexString(mDirectLoadForScene);
    }
    else {
      final Resources res = p.getContext().getResources();

      id = UiUtils.getIdName(p, mId);
      layoutId = res.getResourceEntryName(mLayoutId);

      if(mDirectLoadForScene == -1 || mDirectLoadForScene == 0) {
        loadForScene = "0x" + Integer.toHexString(mDirectLoadForScene);
      }
      else {
        loadForScene = UiUtils.getIdName(UiUtils.nonNull(p), mDirectLoadForScene);
      }
    }
    return super.toString() + " vg=" + mViewGroup + " mState=" + mState + " mDirectLoadForScene=" + loadForScene + " layoutId=" + layoutId + " id=" + id;
  }

  /**
   * The seven slots match the seven scene attribute indexes (2-6, 9, 10), so sceneIndex cannot run
   * past the end.
   */
  private static int[] newLoadForScenes() {
    // Unused slots are marked with -1
    final int[] loadForScenes = new int[7];
    for(int i = 0, N = loadForScenes.length; i < N; i++) {
      loadForScenes[i] = -1;
    }
    return loadForScenes;
  }

  /**
   * On the first attach with no known Scene, finds the enclosing Scene, subscribes to it and syncs
   * with its current mode: it loads if the mode is listed, or unloads if the layout is loaded but
   * the mode is not listed. Later attaches while mScene is set return early. Example: scenes [A,
   * B], mode B, state 0 leads to loadLayoutImpl(..., B, false).
   */
  @Override
  public void onViewAttachedToWindow(View view) {
    final int[] loadForScenes = mLoadForScenes;
    if(loadForScenes == null) {
      return;
    }

    if(mScene == null) {
      Scene sceneTmp = Scene.SceneFinder.findScene(view);
      if(sceneTmp == null) {
        throw new AssertionError("parent scene is required");
      }
      mScene = sceneTmp;
      sceneTmp.addSceneTransitionListener(this);
    }
    else {
      // we are already done
      return;
    }

    final Scene scene = mScene;
    int sceneMode = scene.getSceneMode();
    if(sceneMode == 0) {
      if(mHasZeroScene) {
        // scene 0 is stored under its resource id
        sceneMode = 2131558707;
      }
      else {
        return;
      }
    }

    if(mState == 0) {
      System.nanoTime();
      for(int id : loadForScenes) {
        if(id == -1) {
          break;
        }
        if(id == sceneMode) {
          loadLayoutImpl(view.getContext(), scene, sceneMode, false);
          return;
        }
      }
    }
    else if(mState == 1) {
      System.nanoTime();

      boolean have = false;
      for(int id : loadForScenes) {
        if(id == -1) {
          break;
        }
        if(id == sceneMode) {
          have = true;
          break;
        }
      }
      if(have) {
        // N reattaches - do nothing
      }
      else {
        unloadLayoutImpl(mViewGroup.getContext());
      }
    }
  }

  /**
   * Drops the scene subscription so the next attach looks the Scene up again, unless the Scene's
   * root is this parent itself.
   */
  @Override
  public void onViewDetachedFromWindow(View v) {
    final Scene scene = mScene;
    if(scene != null && scene.getRootView() != mViewGroup) {// we must not listen for self
      scene.removeSceneTransitionListener(this);
      mScene = null;
    }
  }

  /**
   * Loads as soon as a transition toward a listed scene begins; passing true allows
   * relayoutInPlace when the scene does not take the new views.
   */
  @Override
  public void onBeginSceneTransition(Scene parentScene, int sceneId) {
    if(mState != 0) {
      // for unload we call onEndSceneTransition
      return;
    }

    final int[] forScenes = mLoadForScenes;
    if(forScenes == null) {// scene not set
      return;
    }

    for(int id : forScenes) {
      if(id == -1) {
        break;
      }
      if(id == sceneId) {
        loadLayoutImpl(parentScene.getRootView().getContext(), parentScene, sceneId, true);
        return;
      }
    }
  }

  /**
   * Unloads once a transition settles on an unlisted scene; the settled scene is target when
   * isCurrent is set and current otherwise. A direct load protects only its own scene: reaching
   * that scene keeps the views, while reaching any other scene clears mDirectLoadForScene and
   * falls through to the normal check.
   */
  @Override
  public void onEndSceneTransition(Scene parentScene, boolean isCurrent, int target, int current) {
    if(mState != 1 || mUnload != 0) {
      return;
    }

    int sceneId = isCurrent? target : current;

    if(mDirectLoadForScene != -1) {
      if(sceneId == mDirectLoadForScene) {
        return;// do not unload - we are already transitioned
      }
      mDirectLoadForScene = -1;
    }

    if(checkForScenesOnUnload(sceneId)) {// we do not need to unload for these scenes
      return;
    }

    unloadLayoutImpl(parentScene.getRootView().getContext());
  }

  /**
   * True when the layout should stay: either the scene is listed, or the list holds a 0 entry,
   * which keeps the layout for every scene.
   */
  private boolean checkForScenesOnUnload(int sceneId) {
    boolean ignore = false;
    final int[] forScenes = mLoadForScenes;

    if(forScenes == null) {// scene not set
      return false;
    }

    for(int id : forScenes) {
      if(id == -1) {
        break;
      }
      if(id == 0) {
        ignore = true;
        break;
      }
      if(id == sceneId) {
        ignore = true;
        break;
      }
    }
    return ignore;
  }

  /**
   * Load layout "directly" into parent. Must be called in Ui-Thread.
   */
  public void loadLayout(int sceneModeToIgnoreUnload) {
    // Stored even when the layout is already loaded, so a later transition ending in this scene
    // keeps the views.
    mDirectLoadForScene = sceneModeToIgnoreUnload;
    if(mState == 0) {
      // The Scene is used only when the parent holds one; with null, dispatchTouch and relayout
      // are skipped.
      final Scene scene = mViewGroup instanceof Scene.SceneHolder? ((Scene.SceneHolder)mViewGroup).getScene() : null;
      loadLayoutImpl(mViewGroup.getContext(), scene, sceneModeToIgnoreUnload, true);
    }
  }

  /**
   * Inflates mLayoutId into the parent at the clamped index while onInflateView tags and collects
   * each direct child. The collected views go to Scene.dispatchTouch; if the scene does not take
   * them and relayoutInPlaceEnabled is set, the parent is relaid out in place. Example: with 3
   * children and mInsertAt 5, insertAt becomes -1, and onLayoutLoaded gets index 3 and count = new
   * child count - 3.
   */
  private void loadLayoutImpl(Context contextTmp, @Nullable Scene scene, int thisSceneId, boolean relayoutInPlaceEnabled) {
    mLoadedForSceneId = thisSceneId;
    final ViewGroup p = mViewGroup;
    final int preMergedChildCount = p.getChildCount();
    int insertAt = mInsertAt;
    if(insertAt >= preMergedChildCount) {
      insertAt = -1;// add to end
    }

    ObjectList loadedViews = mLoadedViews;
    if(loadedViews == null) {
      loadedViews = mLoadedViews = new ObjectList(false, 16, View.class);
    }
    // The activity's inflater must be an ExtendedLayoutInflater, or this cast throws.
    final ExtendedLayoutInflater inflater = (ExtendedLayoutInflater)UiUtils.requireActivity(contextTmp).getLayoutInflater();
    inflater.inflateWithAttachIndex(mLayoutId, p, insertAt, this);
    if(scene != null) {
      final int sceneMode = scene.getSceneMode();
      boolean dispatched = scene.dispatchTouch(mViewGroup, sceneMode, false, loadedViews);
      if(!dispatched) {
        if(relayoutInPlaceEnabled) {
          UiUtils.relayoutInPlace(mViewGroup);
        }
      }
    }
    // Cleared after dispatch, so the list holds no view references between loads.
    loadedViews.clear();

    mState = 1;
    final LayoutAware loadableBehaviorAware = mLoadableBehaviorAware;
    if(loadableBehaviorAware != null) {
      loadableBehaviorAware.onLayoutLoaded(this, insertAt < 0? preMergedChildCount : insertAt, p.getChildCount() - preMergedChildCount, thisSceneId);
    }
    final ListenerList listeners = mListeners;
    if(listeners != null) {
      final int count = listeners.size;
      final LayoutListener[] items = (LayoutListener[])listeners.items;
      for(int i = 0; i < count; i++) {
        LayoutListener l = items[i];
        if(l != null) {
          l.onLoad();
        }
      }
    }
  }

  /**
   * Only direct children of the parent are tagged and collected; nested views are left alone
   * because removal works at child level.
   */
  @Override
  public void onInflateView(View v, ViewGroup parent) {
    if(parent == mViewGroup) {
      v.setTag(R.id.loadableMergeTag, mTag);
      UiUtils.<ObjectList>nonNull(mLoadedViews).add(v);
      LayoutAware loadableBehaviorAware = mLoadableBehaviorAware;
      if(loadableBehaviorAware != null) {
        loadableBehaviorAware.onViewInflated(v);
      }
    }
  }

  /**
   * Unload layout. Must be called in Ui-Thread.
   */
  public void unloadLayout() {
    if(mState == 1) {
      unloadLayoutImpl(mViewGroup.getContext());
    }
  }

  /**
   * Removes the tagged children, then notifies listeners and compacts the list. mLoadedForSceneId
   * is reset last so the removal callbacks still see the scene the views were loaded for.
   */
  private void unloadLayoutImpl(Context contextTmp) {
    removeMergedViews(mViewGroup, mLoadableBehaviorAware, mLoadedForSceneId);
    mState = 0;
    final ListenerList listeners = mListeners;
    if(listeners != null) {
      final int count = listeners.size;
      final LayoutListener[] items = (LayoutListener[])listeners.items;
      for(int i = 0; i < count; i++) {
        LayoutListener l = items[i];
        if(l != null) {
          l.onUnload();
        }
      }
      listeners.compact();
    }
    mLoadedForSceneId = -1;
  }

  /**
   * Removes only the views merged by this behavior.
   * @param loadedForScene
   */
  private void removeMergedViews(@NonNull ViewGroup p, @Nullable LayoutAware loadableBehaviorAware,
    int loadedForScene) {
    Object tag;
    View mergedView;
    boolean removed = false;
    // Walks from the last child down so that each removal does not shift indexes still to be
    // visited.
    for(int i = p.getChildCount() - 1; i >= 0; i--) {
      mergedView = p.getChildAt(i);
      tag = mergedView.getTag(R.id.loadableMergeTag);
      if(tag == mTag) {
        // removeViewInLayout avoids a layout request per removal; a single requestLayout and
        // invalidate follow the loop if anything was removed.
        p.removeViewInLayout(mergedView);
        removed = true;
        if(loadableBehaviorAware != null) {
          loadableBehaviorAware.onMergedViewRemoved(this, mergedView, loadedForScene);
        }
      }
    }
    if(removed) {
      p.requestLayout();
      p.invalidate();
    }
  }

  /**
   * Optional callbacks for a parent that tracks the children a behavior adds and removes.
   */
  public interface LayoutAware {

    /**
     * Called for each view inflated directly into the view group.
     */
    void onViewInflated(View v);

    /**
     * Called after layout is loaded into the view group.
     * @param insertIndex index of the first added child
     * @param childrenAdded count of children added
     * @param loadableBehavior owner
     */
    void onLayoutLoaded(@NonNull LoadableBehavior loadableBehavior, int insertIndex, int childrenAdded, int sceneId);

    /**
     * Called right after a loaded view is removed from the {@link ViewGroup}.
     */
    void onMergedViewRemoved(@NonNull LoadableBehavior loadableBehavior, @NonNull View mergedView, int sceneId);

  }

  /**
   * onLoad runs after the views are inserted and onUnload after they are removed.
   */
  public interface LayoutListener {
    void onUnload();
    void onLoad();
  }

}
