/*
 * A pooled list-item layout that binds title, artist, subtitle, image, category and rating child
 * views for one position. It also drives scene switching, hardware layers, checkable mode and an
 * optional overscroll helper. onFinishInflate finds the children by id, and onItemClick fills
 * them. Scene callbacks reset the background level, notify imageTarget, and create or release a
 * secondary SceneHelper depending on the new scene id. setOffset turns on scrolling with a
 * ColoredEdgeEffect, while setProgress removes it. On API 23 and lower, alpha and scene callbacks
 * switch a hardware layer, and the setLayerType override records that state in hardwareLayer.
 */
package com.lanvobex.widget.player.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.widget.DragHandler;
import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastCheckBoxOnly;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.LoadableBehavior;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.SceneFastLayout;
import com.lanvobex.widget.SceneParams;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ContextMenuAnimatable;
import unnamed.Arena;
import unnamed.ClickActions;
import unnamed.ColoredEdgeEffect;
import unnamed.Flags;
import unnamed.ImageTarget;
import unnamed.PooledItemAdapter;
import unnamed.LayoutItem;
import unnamed.ListItem;
import unnamed.RatingSink;
import unnamed.Scene;
import unnamed.SceneHelper;
import unnamed.StateBus;

public class AAItemView extends SceneFastLayout implements LoadableBehavior.LayoutAware, LayoutItem.ItemInfoReceiver,
		ContextMenuAnimatable, ListItem.Checkable2, PooledItemAdapter.ItemDelegate, PooledItemAdapter.ItemListener,
		Scene.ParamsAnimListener, ListItem.ItemSceneListener {

	protected int pos;
	protected long boundId;


	/**
	 * Starts as ImageTarget.EMPTY so the delegating methods can call it without null checks;
	 * onFinishInflate replaces it when a child has the image id.
	 */
	@NonNull protected ImageTarget imageTarget = ImageTarget.EMPTY;

	@Nullable protected CatImage catImage;
	@Nullable protected FastTextView titleView;
	@Nullable protected FastTextView subtitleView;
	@Nullable protected FastTextView artistView;
	@Nullable protected FastButton playButton;

	@Nullable protected RatingSink ratingBar;
	/**
	 * Kept so that a rating bar attached later through setupChild gets the current value right
	 * away.
	 */
	private int rating /*= 0*/;

	private boolean checked, checkable;
	@Nullable protected FastCheckBoxOnly checkBox;

	public boolean animOnClick = true;
	@Nullable protected SceneHelper secondarySceneHelper;
	private boolean dragEnabled;
	@Nullable private DragHandler dragHandle;

	@Nullable private ColoredEdgeEffect scrollHelper;
	private boolean scrollEnabled;

	/**
	 * Last touch coordinates, recorded in onTouchEvent and used by updateHotspot.
	 */
	private float touchX, touchY;

	public AAItemView(Context context) {
		this(context, null, 0);
	}

	public AAItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AAItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, 0);
		setFocusable(false);
		setFocusableInTouchMode(false);
		setVerticalScrollBarEnabled(false);

		setClickable(true);
		setLongClickable(true);

		if (Flags.USE_CAMERA_DISTANCE) {
			setCameraDistance(10000.0f);
		}
	}

	@Override protected void onFinishInflate() {
		super.onFinishInflate();

		// Scans direct children only. Ids not matched here go to setupChild, which subclasses can
		// extend. The checkbox and drag handle start GONE until setCheckable shows them.
		for (int i = 0, cnt = getChildCount(); i < cnt; i++) {
			View v = getChildAt(i);
			int vId = v.getId();
			switch (vId) {
				case 2131558429: {
					titleView = (FastTextView) v;
					break;
				}
				case 2131559003: {
					subtitleView = (FastTextView) v;
					break;
				}
				case 2131558430: {
					artistView = (FastTextView) v;
					break;
				}
				case 2131558420: {
					imageTarget = (ImageTarget) v;
					break;
				}
				case 2131558428: {
					catImage = (CatImage) v;
					break;
				}
				case 2131559066: {
					dragHandle = (DragHandler) v;
					dragHandle.setVisibility(GONE);
					break;
				}
				case 2131558433: {
					playButton = (FastButton) v;
					break;
				}
				case 2131559041: {
					checkBox = (FastCheckBoxOnly) v;
					checkBox.setVisibility(GONE);
					break;
				}

				default: setupChild(vId, v);
			}
		}
	}

	/**
	 * Also reached from onViewInflated for views inflated after onFinishInflate, so a late rating
	 * bar is picked up the same way.
	 */
	public void setupChild(int vId, @NonNull View v) {
		switch (vId) {
			case 2131559426: {
				ratingBar = (RatingSink) v;
				ratingBar.setRating(rating);
				break;
			}
		}
	}

	@Override public void setLayerType(int layerType, Paint paint) {
		// Any other layer type, such as a software layer, leaves hardwareLayer unchanged.
		if (layerType == View.LAYER_TYPE_HARDWARE) hardwareLayer = true;
		else if (layerType == View.LAYER_TYPE_NONE) hardwareLayer = false;
		super.setLayerType(layerType, paint);
	}

	@Override public boolean hasOverlappingRendering() {
		// Reports overlapping rendering only on API 28 and later.
		return isApi28;
	}

	@Override public void setAlpha(float alpha) {
		// On legacy versions the hardware layer is switched here, except for the scenes below
		if (isLegacy) {
			// On legacy versions, outside the three listed scenes, a hardware layer is added when
			// alpha drops below 1 while sceneHelper state is 0, and removed otherwise. If alpha is
			// unchanged, nothing happens at all.
			int sceneId = sceneHelper.getSceneMode();
			if (sceneId != 2131559053 && sceneId != 2131559061 && sceneId != 2131559060) {
				if (getAlpha() != alpha) {
					if (alpha < 1.0f && sceneHelper.getState() == 0) {
						if (!hardwareLayer) {
							setLayerType(View.LAYER_TYPE_HARDWARE, null);
						}
					} else {
						if (hardwareLayer) {
							setLayerType(View.LAYER_TYPE_NONE, null);
						}
					}
					super.setAlpha(alpha);
				}
				return;
			}
		}
		// Reached on newer versions or in the three excluded scenes, where any hardware layer is
		// always dropped before the alpha is applied.
		if (hardwareLayer) {
			setLayerType(View.LAYER_TYPE_NONE, null);
		}
		super.setAlpha(alpha);
	}

	@Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (scrollHelper != null) {
			// Old bounds are passed as -1 because they are not tracked here.
			scrollHelper.onLayoutChange(this, left, top, right, bottom, -1, -1, -1, -1);
		}
	}

	@Override public String toString() {
		return super.toString();
	}

	@Override public void setPos(int pos) {
		this.pos = pos;
	}

	public int getPos() {
		return pos;
	}

	@Override public long getBoundId() {
		return boundId;
	}

	@Override public long getBoundAAId() {
		return imageTarget.getBoundId();
	}

	public int getBoundAAType() {
		return imageTarget.getBoundType();
	}

	public String getAASource() {
		return imageTarget.getAASource();
	}

	@Override public final void onItemSelected(@NonNull ListItem item) {
		imageTarget.setItem(item);
	}

	public Bitmap getBitmap() {
		return imageTarget.getBitmap();
	}

	@Override public final void onItemInfo(LayoutItem.ItemInfoReceiver.ItemInfo ii) {
		imageTarget.onItemInfo(ii);
	}

	/**
	 * For four scene ids, a secondary SceneHelper is built once and filled in. Its progress view
	 * is found by id, and its color views by a tag. If the enclosing list is a StateBus, the
	 * helper is updated and subscribed to its message bus. Any other scene releases and drops the
	 * helper.
	 */
	private void updateSceneHelper(int scene) {
		switch (scene) {
			case 2131559037:
			case 2131559049:
			case 2131559050:
			case 2131559051: {
				if (secondarySceneHelper == null) {
					secondarySceneHelper = new SceneHelper(this);
					// The hook runs before the children are scanned, so the helper's progressView
					// and colorViews are still unset at that point.
					onSceneHelperCreated(secondarySceneHelper);

					// First time, fill up
					AAItemView theScene = secondarySceneHelper.scene;
					// Children are walked from the last to the first. If several children carry
					// the progress id, the lowest-index one is assigned last and wins.
					for (int i = theScene.getChildCount() - 1; i >= 0; i--) {
						final View v = theScene.getChildAt(i);
						int vId = v.getId();
						if (vId == 2131559114) {
							secondarySceneHelper.progressView = v;
						} else if (v.getTag(2131559052) != null) {
							secondarySceneHelper.colorViews.add(v);
						}
					}

					PowerList powerList = PowerList.findPowerList(secondarySceneHelper.scene, true);
					// An instanceof check that fails also covers a null result, in which case no
					// subscription happens.
					if (powerList instanceof StateBus) {
						secondarySceneHelper.list = (StateBus) powerList;
						// The helper is updated with the list state before it subscribes for later
						// messages.
						secondarySceneHelper.update(false);
						secondarySceneHelper.msgBus = secondarySceneHelper.list.getStateMsgBus();
						secondarySceneHelper.msgBus.subscribe(secondarySceneHelper);
					}
				}
				break;
			}

			default: {
				if (secondarySceneHelper != null) {
					secondarySceneHelper.release();
					secondarySceneHelper = null;
				}
				break;
			}
		}
	}

	protected void onSceneHelperCreated(@NonNull SceneHelper sceneHelper) {

	}

	@Override public void onItemClick(@NonNull Arena arena, int boundAAType, long boundAAId, long boundId, int position,
			@Nullable String title, @Nullable String artist, @Nullable String subtitle, int subtitleDrawableId,
			int aaSize, boolean dragEnabled, int rating, int catImage, String strCatImage) {
		// Rebinds every piece of per-item data, so nothing from the previous position survives
		// except the check state and scroll state.
		this.pos = position;
		this.boundId = boundId;
		this.rating = rating;

		FastTextView tv = titleView;
		if (tv != null) tv.setText(title);
		tv = artistView;
		if (tv != null) tv.setText(artist);
		tv = subtitleView;
		if (tv != null) {
			tv.setDrawable(subtitleDrawableId, 0);
			tv.setText(subtitle);
		}

		imageTarget.setImageSource(arena, boundAAType, boundAAId, position, aaSize);

		Drawable bg = getBackground();
		if (bg != null) {
			// Clears any level raised by setOffset or updateHotspot before the item is shown
			// again.
			bg.setLevel(0);
		}
		this.dragEnabled = dragEnabled;

		if (ratingBar != null) {
			ratingBar.setRating(rating);
		}
		if (this.catImage != null) {
			this.catImage.setImage(catImage, strCatImage);
		}
	}

	public void bindSceneData(@NonNull Arena arena, int boundAAType, int boundAAId) {
		imageTarget.setImageSource(arena, imageTarget.getBoundType(), imageTarget.getBoundId(), boundAAType, boundAAId);
	}

	@Override public final void setBoundPosition(int position) {
		rating = position;
		if (ratingBar != null) {
			ratingBar.setRating(rating);
		}
	}

	@Override public final void onTextChanged(int group, String text) {
		// Any call throws; this view is not meant to receive text changes.
		throw new AssertionError();
	}

	@Override public void onPositionChanged(int pos) {
	}

	/**
	 * The enter fade is min(250, offset), or 0 when offset is 0 or less. For example, offset 400
	 * gives 250, and offset 100 gives 100.
	 */
	@Override public final void setOffset(int offset) {
		Drawable bg = getBackground();
		if (bg != null) {
			if (bg instanceof LevelListDrawable) {
				((LevelListDrawable) bg).setEnterFadeDuration(offset > 0 ? Math.min(250, offset) : 0);
			}
			bg.setLevel(getResources().getInteger(2131492901));
		}

		scrollEnabled = true;
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		setVerticalScrollBarEnabled(true);

		// The helper is created once and registered for computeScroll; setProgress destroys it.
		if (scrollHelper == null) {
			scrollHelper = new ColoredEdgeEffect(this);
			setComputeScrollSupport(scrollHelper);
		}
	}

	@Override public void setBackgroundDrawable(Drawable b) {
		if (b == null) {
			throw new AssertionError(this);
		}
		super.setBackgroundDrawable(b);
	}

	/**
	 * The exit fade subtracts 50 once progress reaches 50. For example, progress 120 gives 70,
	 * progress 50 gives 0, progress 30 stays 30, and 0 or less gives 0.
	 */
	@Override public final void setProgress(int progress) {
		setOverScrollMode(View.OVER_SCROLL_NEVER);
		setVerticalScrollBarEnabled(false);
		scrollTo(0, 0);

		if (scrollHelper != null) {
			scrollHelper.destroy();
			// Destroys the helper and unregisters it by passing null in the same call.
			setComputeScrollSupport(scrollHelper = null);
		}

		Drawable bg = getBackground();
		if (bg != null) {
			if (bg instanceof LevelListDrawable) {
				((LevelListDrawable) bg).setExitFadeDuration(progress > 0 ? (progress >= 50 ? progress - 50 : progress) : 0);
			}
			bg.setLevel(0);
		}
	}

	/**
	 * Zeroes both fade durations and clears scrollEnabled, but leaves any scrollHelper in place.
	 */
	@Override public final void reset() {
		Drawable bg = getBackground();
		if (bg != null) {
			if (bg instanceof LevelListDrawable) {
				((LevelListDrawable) bg).setExitFadeDuration(0);
				((LevelListDrawable) bg).setEnterFadeDuration(0);
			}
		}
		scrollEnabled = false;
	}

	@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (scrollHelper != null) {
			// A helper result of 0 forces no interception, and 1 forces interception. Any other
			// value falls through to the normal handling.
			switch (scrollHelper.onInterceptTouchEvent(ev)) {
				case 0: return false;
				case 1: return true;
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	// No touches while fully transparent
	@Override public boolean dispatchTouchEvent(MotionEvent ev) {
		if (getAlpha() == 0.0f) return false;
		return super.dispatchTouchEvent(ev);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are recorded before the helper can consume the event, so the hotspot always
		// uses the latest touch.
		touchX = event.getX();
		touchY = event.getY();

		if (scrollHelper != null) {
			switch (scrollHelper.handleOnTouchEvent(event)) {
				case 0: return false;
				case 1: return true;
			}
		}

		return super.onTouchEvent(event);
	}

	@Override public void draw(Canvas canvas) {
		super.draw(canvas);
		if (scrollHelper != null) {
			// The edge glow is drawn after the view and its children, so it stays on top.
			scrollHelper.onPostDraw(canvas, this);
		}
	}

	@Override public void setOverScrollMode(int overScrollMode) {
		if (scrollHelper != null) {
			// The mode is forwarded to the helper before the platform applies it.
			scrollHelper.setOverScrollMode(overScrollMode);
		}
		super.setOverScrollMode(overScrollMode);
	}

	/**
	 * True for API 23 and below. This gates all of the manual hardware-layer switching.
	 */
	static final boolean isLegacy = Build.VERSION.SDK_INT <= Build.VERSION_CODES.M;
	private static final boolean isApi28 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
	private boolean hardwareLayer;

	@Override public final void onParamsAnim(float rawAnimProgress) {}

	@Override public final void onStateChanged(SceneParams.CapturedSceneParams params, int state, boolean fadeAnim) {
		// When a state change happens without a fade, any legacy hardware layer is removed.
		if (isLegacy && !fadeAnim && hardwareLayer) {
			setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}

	@Override public final void onPositionChanged(SceneParams.CapturedSceneParams params, boolean isInPlace, int layoutId, int layoutIdFrom) {
		if (isLegacy && !hardwareLayer) {
			// Inside the outer check the condition reduces to alpha below 1, so the layer is added
			// only while the view is translucent.
			if (!isLegacy || getAlpha() < 1.0f) {
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
	}

	@Override public final void onRefresh() {
		imageTarget.clear();
	}

	@Override public int getItemSceneId() {
		return sceneHelper.getSceneMode();
	}

	@Override public final boolean onSceneTransition(int newSceneId, int oldSceneId, int progress) {
		boolean result = false;
		// Returns true only if sceneHelper handled the transition, and only then is the background
		// level reset. imageTarget.onDetached and updateSceneHelper run in every case.
		if (sceneHelper.onSceneTransition(newSceneId, oldSceneId, progress)) {
			Drawable bg = getBackground();
			if (bg != null) {
				bg.setLevel(0);
			}
			result = true;
		}

		imageTarget.onDetached();
		updateSceneHelper(newSceneId);

		return result;
	}

	@Override public final void onSceneChanged(int newSceneId, int oldSceneId, int state) {
		Drawable bg = getBackground();
		if (bg != null) {
			bg.setLevel(0);
		}

		// The legacy hardware layer is dropped only when sceneHelper reports a real change.
		if (sceneHelper.onSceneChanged(newSceneId, oldSceneId, state) && isLegacy) {
			if (hardwareLayer) {
				setLayerType(View.LAYER_TYPE_NONE, null);
			}
		}
		imageTarget.onDetached();
		updateSceneHelper(newSceneId);
	}

	@Override public void setItemSceneTransition(float progress) {
		sceneHelper.setTransition(progress);
	}

	@Override public final void setSceneSelected(boolean selected) {
		if (sceneHelper.setSelected(selected)) {
			// As in onPositionChanged, this effectively requires a legacy version, no current
			// layer, and alpha below 1.
			if (isLegacy && !hardwareLayer && (!isLegacy || getAlpha() < 1.0f)) {
				setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		}
	}

	public void setAnimOnClick(boolean animOnClick) {
		this.animOnClick = animOnClick;
	}

	public final void updateHotspot() {
		Drawable d = getBackground();
		if (d != null) {
			// Raises the background to level 8 and moves its hotspot to the last recorded touch
			// point.
			d.setLevel(8);
			d.setHotspot(touchX, touchY);
		}
	}

	public final void resetPressedState() {
		setPressed(false);
		// Skips the pressed-to-normal animation so the reset is immediate.
		jumpDrawablesToCurrentState();
	}

	@Override public boolean performClick() {
		boolean result = super.performClick();

		// With click animation off, the pressed state is cleared right after the platform click.
		if (!animOnClick) {
			resetPressedState();
		}

		// A non-null result from the shared click listener forces true; otherwise the result from
		// super is kept.
		result = ClickActions.ClickListener.onClick(this) != null ? true : result;
		return result;
	}

	@Override public boolean performLongClick() {
		boolean result = super.performLongClick();

		result = ClickActions.ClickListener.onLongClick(this) != null ? true : result;
		return result;
	}

	@Override public void setCheckable(boolean checkable, int animate) {
		// Unchanged values return early, so visibility animations are not restarted.
		if (checkable != this.checkable) {
			this.checkable = checkable;

			if (checkBox != null) {
				checkBox.setVisibilityAnimated(checkable ? View.VISIBLE : GONE, animate);
				if (!checkable) {
					// Leaving checkable mode also unchecks the item, animating only when animate
					// is nonzero. This happens only if a checkbox exists.
					onCheckChanged(false, animate != 0);
				}
			}
			if (dragHandle != null) {
				if (dragEnabled) {
					// The drag handle follows checkable mode only when the last binding enabled
					// dragging; otherwise it stays hidden.
					dragHandle.setVisibilityAnimated(checkable ? View.VISIBLE : GONE, animate);
				} else {
					dragHandle.setVisibility(GONE);
				}
			}
		}
	}

	@Override public final boolean onCheckChanged(boolean checked, boolean animate) {
		// Returns the state from before the call. For example, calling with true while unchecked
		// sets the checkbox and returns false.
		boolean prev = this.checked;
		if (prev != checked) {
			if (checkBox != null) {
				checkBox.setChecked(checked);
				if (!animate) {
					checkBox.jumpDrawablesToCurrentState();
				}
			}
			this.checked = checked;
		}

		return prev;
	}

	@Override public void onDetachedFromWindow() {
		// The secondary helper is released and the background level reset before super detaches
		// the view.
		if (secondarySceneHelper != null) {
			secondarySceneHelper.release();
			secondarySceneHelper = null;
		}
		Drawable bg = getBackground();
		if (bg != null) {
			bg.setLevel(0);
		}
		super.onDetachedFromWindow();
	}

	@Override public final void onViewInflated(View view) {
		setupChild(view.getId(), view);
	}

	@Override public final void onLayoutLoaded(LoadableBehavior helper, int layoutResId, int inflatedViews,
			int stubViews) {}

	@Override public final void onMergedViewRemoved(@NonNull LoadableBehavior helper, @NonNull View view, int layoutResId) {
		int vId = view.getId();
		switch (vId) {
			// Drops the rating bar reference when its merged view is removed, so later rating
			// updates skip it.
			case 2131559426: {
				ratingBar = null;
				break;
			}
		}
	}

	@Override public CharSequence getContentDescription() {
		return super.getContentDescription();
	}
}
