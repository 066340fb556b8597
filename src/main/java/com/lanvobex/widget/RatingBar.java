/*
 * Draws a row of numStars star slots: the first selectedStars use the full drawable and the rest
 * use the empty one, clipped to a fractional displayedStars width, with an overlay stretched
 * across the same width beneath them. A tap or a horizontal drag sets the rating from the touch x,
 * and a long click toggles between all stars and none. On release the rating is posted on the
 * message bus when it changed. A RatingAnimator moves displayedStars to numStars while the finger
 * is down and back to the selected count afterwards. For scene transitions, onInflated and
 * captureCurrentState produce PerViewParams; onStateChanged prepares the from* drawables, onDraw
 * cross-fades them by animProgress, and onPositionChanged either adopts or discards them.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ColorStateLists;
import unnamed.FrameAnimator;
import unnamed.PooledItemAdapter;
import unnamed.MessageBus;
import unnamed.RatingSink;
import unnamed.Scene;
import unnamed.UiUtils;

/**
 * Star rating bar with full, empty and overlay drawables and animated transitions between scene states.
 */
public class RatingBar extends BgTransView implements RatingSink {

	/**
	 * Pixel width of one star slot, and -1 while unset; it is the horizontal step in onDraw and
	 * the divisor in updateRatingFromX.
	 */
	protected int starWidth;
	private int starHeight;
	/**
	 * Each hash is the drawable's ConstantState hashCode, or 0 without one; equal hashes against
	 * PerViewParams mean a scene state keeps the same drawable.
	 */
	protected int fullStateHash, emptyStateHash;
	private int overlayStateHash;
	@Nullable
	private Drawable fullDrawable, emptyDrawable;
	@Nullable
	protected Drawable overlayDrawable;
	/**
	 * Drawables prepared by onStateChanged for the incoming scene state; onDraw fades them in, and
	 * onPositionChanged then adopts or drops them and resets both to null.
	 */
	@Nullable
	private Drawable fromFullDrawable, fromEmptyDrawable;
	/**
	 * Milliseconds per star of animated distance, and also the minimum duration of any rating
	 * animation.
	 */
	protected int animationDuration = 75;

	@Nullable
	protected ColorStateList tintList;

	private int gravity;

	private int numStars = 5;
	/**
	 * Committed rating, kept within 0..numStars by setSelectedStars and updateRatingFromX.
	 */
	protected int selectedStars;

	/**
	 * 0 idle, 1 pressed without dragging, 2 dragging past the slop, 3 after a long click.
	 */
	private int touchState = 0;
	private float touchDownX;
	/**
	 * Rating at ACTION_DOWN; release posts an update only when selectedStars differs from it.
	 */
	private int initialRating;

	/**
	 * Fractional star count currently revealed; it sets the clip and overlay width in onDraw, and
	 * RatingAnimator changes it frame by frame.
	 */
	protected float displayedStars = 1.0f;

	@Nullable
	private RatingAnimator animator;

	@SuppressWarnings("null")
	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ag, 0, 0);

		// Below API 23 the tint is read through the ColorStateLists helper rather than directly
		// from the TypedArray.
		tintList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? a.getColorStateList(R.styleable.ag_tint /* 4 */) : ColorStateLists.getColorStateList(context, a, R.styleable.ag_tint /* 4 */);

		// The -1 default marks a size as unset, so updateDrawableBounds later takes it from the
		// drawable's intrinsic size.
		this.starWidth = a.getDimensionPixelSize(R.styleable.ag_iconWidth/* 5 */, -1);
		this.starHeight = a.getDimensionPixelSize(R.styleable.ag_iconHeight/* 6 */, -1);
		if (a.getBoolean(R.styleable.ag_enable /* 0 */, true) == false) {
			setEnabled(false);
		}

		// The full drawable is processed first, so when no size attributes are given its intrinsic
		// size fixes starWidth and starHeight for every later drawable.
		Drawable drawable = a.getDrawable(R.styleable.ag_drawable /* 2 */);
		if (drawable != null) {
			final Drawable prev = fullDrawable;
			if (drawable != prev) {
				fullDrawable = drawable;
				if (drawable != null) {
					final Drawable.ConstantState constantState = drawable.getConstantState();
					this.fullStateHash = constantState != null ? constantState.hashCode() : 0;
					updateDrawableBounds(drawable, fromFullDrawable);
				}
				replaceDrawable(prev, drawable, /*applyTint=*/true);
			}
		}

		// The empty drawable gets bounds of the already resolved slot size, so both star kinds
		// occupy identical slots.
		drawable = a.getDrawable(R.styleable.ag_emptyDrawable /* 7 */);
		if (drawable != null) {
			final Drawable prev = emptyDrawable;
			if (drawable != prev) {
				emptyDrawable = drawable;
				if (drawable != null) {
					final Drawable.ConstantState constantState = drawable.getConstantState();
					this.emptyStateHash = constantState != null ? constantState.hashCode() : 0;
					updateDrawableBounds(drawable, fromEmptyDrawable);
				}
				replaceDrawable(prev, drawable, /*applyTint=*/true);
			}
		}

		// No previous overlay drawable to replace
		drawable = overlayDrawable = a.getDrawable(R.styleable.ag_overlayDrawable /* 3 */);
		if (drawable != null) {
			this.overlayStateHash = drawable.getConstantState().hashCode();
			// Mutated so that the per-frame setAlpha and setBounds calls in onDraw do not affect
			// other drawables sharing its constant state.
			drawable.mutate();
			if (drawable instanceof RippleDrawable) {
				UiUtils.setRippleForceSoftware((RippleDrawable) drawable);
			}

			replaceDrawable(/*prev=*/null, drawable, /*applyTint=*/false); // Ignoring tint even if set
		}

		// Only the horizontal bits are read later: RIGHT lays stars out from the right edge, and
		// any other value, including the default 0, lays them out from the left.
		gravity = a.getInteger(R.styleable.ag_ratingsGravity /* 1 */, 0);

		a.recycle();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animator != null) {
			animator.cancel();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * A negative rating sets the not rated state (no stars, disabled)
	 */
	@Override
	public void setRating(int rating) {
		if (rating < 0) {
			setSelectedStars(0);
			setEnabled(false);
		} else {
			setSelectedStars(rating);
			// Any non-negative rating, including 0, re-enables the bar; only a negative one
			// disables it.
			setEnabled(true);
		}
	}

	/**
	 * Clamps the value, for example 7 with five stars gives 5 and -2 gives 0, then jumps
	 * displayedStars to it without animating.
	 */
	public void setSelectedStars(int selectedStars) {
		if (selectedStars < 0) {
			selectedStars = 0;
		} else if (selectedStars > numStars) {
			selectedStars = numStars;
		}
		this.selectedStars = selectedStars;

		displayedStars = Math.max(1, selectedStars); // Displayed at least 1 star

		// A running animation would otherwise keep overwriting displayedStars on its next frame.
		if (animator != null) {
			animator.cancel();
		}

		invalidate();
	}

	public int getSelectedStars() {
		return selectedStars;
	}

	@Override
	public void setPressed(boolean pressed) {
		// Refusing the pressed state keeps a disabled bar, such as the not-rated state from
		// setRating(-1), from showing press feedback; releasing is still allowed.
		if (pressed && (isEnabled() == false || isClickable() == false)) {
			return;
		}
		super.setPressed(pressed);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled or not clickable the event is left unconsumed.
		if (isEnabled() && isClickable()) {
			boolean ret = false;

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				((ViewGroup) getParent()).requestDisallowInterceptTouchEvent(true);

				// The hotspot is set before pressing so the overlay, which receives hotspots
				// through drawableHotspotChanged, starts its press effect at the finger.
				drawableHotspotChanged(event.getX(), event.getY());
				setPressed(true);

				touchDownX = event.getX();
				touchState = 1;
				initialRating = selectedStars;

				// The animator is created lazily on the first press, and animateToRating does
				// nothing to displayedStars until it exists.
				RatingAnimator animator;
				if ((animator = this.animator) == null) {
					animator = this.animator = new RatingAnimator();
					animator.interpolator = new AccelerateDecelerateInterpolator();
				} else {
					animator.cancel();
				}
				animator.startRating = displayedStars;
				animator.endRating = numStars;

				// Duration grows with the star distance; e.g. from 2 displayed to 5 stars, (int)|5
				// - 2 + 0.5| = 3, so 3 × 75 = 225 ms, while a distance of 0 is raised to 75 ms.
				int duration = (int) Math.abs(animator.endRating - animator.startRating + .5f);
				duration *= animationDuration;
				if (duration < animationDuration) {
					duration = animationDuration;
				}
				animator.startDelayed(duration);

				final Scene scene = Scene.SceneFinder.findScene(this);
				if (scene != null) {
					scene.bindView(this, R.id.sctItemView /* 2131559427 */, .45f);
				}

				ret = super.onTouchEvent(event);
				break;
			case MotionEvent.ACTION_MOVE:
				// Only horizontal travel counts, and it must exceed twice the scaled touch slop;
				// cancelling the long press stops a drag from also triggering the all-or-none
				// toggle.
				if (touchState == 1 && Math.abs(touchDownX - event.getX()) > ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2) {
					touchState = 2;
					cancelLongPress();
				}

				if (touchState == 2) {
					// During a drag the rating follows the finger on every move, while
					// displayedStars keeps animating toward all stars.
					updateRatingFromX(event.getX(), /*fromDrag=*/true);
				}

				ret = true;
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// State 0 means no press was started here, so there is nothing to commit.
				if (touchState != 0) {
					// A plain tap sets the rating only on ACTION_UP, not on cancel; a drag or long
					// click already changed selectedStars.
					if (touchState == 1 && event.getActionMasked() == MotionEvent.ACTION_UP) {
						updateRatingFromX(event.getX(), /*fromDrag=*/false);
					}
					drawableHotspotChanged(event.getX(), event.getY());
					setPressed(false);

					if (initialRating != selectedStars) { // There is an actual change
						// The update is posted only when an ancestor is an ItemListener with a
						// nonzero bound id, carrying the new star count and that id.
						final PooledItemAdapter.ItemListener listener = UiUtils.findAncestor(this, PooledItemAdapter.ItemListener.class, null);
						if (listener instanceof PooledItemAdapter.ItemListener) {
							final long aaId = listener.getBoundAAId();
							if (aaId != 0) {
								final MessageBus bus = MessageBus.MessageBusHelper.getBus(getContext(), R.bus.bus_core);
								bus.postNow(this, R.bus_msg.update_data, selectedStars, 0, aaId);
							}
						}
					}

					// Reset before animating back, so later moves are ignored until the next
					// ACTION_DOWN.
					touchState = 0;

					animateToRating();
				}

				// super still sees the release so normal click handling runs, but the event is
				// reported as consumed either way.
				super.onTouchEvent(event);
				ret = true;
				break;

			default:
				ret = super.onTouchEvent(event);
				break;
			}

			return ret;
		}
		return false;
	}

	/**
	 * Maps an x coordinate to a star count; e.g. left gravity, starWidth 40 and no padding: x = 95
	 * gives 95 / 40 + 1 = 3 stars. With right gravity and five stars it gives 5 - 2 = 3, counting
	 * from the right edge.
	 */
	private void updateRatingFromX(float x, boolean fromDrag) {
		// An unresolved width would divide by zero below.
		if (starWidth <= 0) {
			return;
		}

		// Rounds to the nearest pixel relative to the left padding, for both gravities.
		final int pos = (int) (x - getPaddingLeft() + .5f);

		boolean accountPartial = false;
		int rating;
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.RIGHT:
			rating = pos / starWidth;
			rating = numStars - rating;

			// With five stars of 40 the first star from the right spans pos 160..200; past 180 is
			// its outer half.
			accountPartial = pos > (numStars * starWidth - (starWidth / 2));
			break;
		default: // left gravity
			rating = pos / starWidth + 1;

			accountPartial = pos < starWidth / 2;
			break;
		}

		if (rating < 0) {
			rating = 0;
		} else if (rating > numStars) {
			rating = numStars;
		}

		// Dragging into the outer half of the first star clears the rating, and tapping the first
		// star when it is already the rating toggles it off to 0.
		if (rating == 1) {
			if (fromDrag) {
				if (accountPartial) {
					rating = 0;
				}
			} else if (selectedStars == 1) {
				rating = 0;
			}
		} else if (rating == 0) {
			if (fromDrag == false && selectedStars == 0) { // Just a click when not rated - set 1 star
				rating = 1;
			}
		}

		// Only selectedStars changes here; displayedStars stays as the animator left it until
		// release.
		if (rating != selectedStars) {
			selectedStars = rating;
			invalidate();
		}
	}

	@Override
	public boolean performLongClick() { // Long click toggles between all stars and no stars
		if (selectedStars == numStars) {
			selectedStars = 0;
		} else {
			selectedStars = numStars;
		}
		invalidate();

		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		// State 3 makes the coming ACTION_UP skip the tap update while still posting the change
		// and animating.
		touchState = 3;
		setPressed(false);

		animateToRating();

		return super.performLongClick();
	}

	/**
	 * Animates displayedStars from its current value to the selected count, but to at least 1;
	 * e.g. from 5 to 2 the duration is (int)|2 - 5 + 0.5| = 2, so 150 ms.
	 */
	private void animateToRating() {
		RatingAnimator animator;
		if ((animator = this.animator) != null) {
			animator.cancel();
			animator.startRating = displayedStars;
			animator.endRating = Math.max(1, selectedStars);

			int duration = (int) Math.abs(animator.endRating - animator.startRating + .5f);
			duration *= animationDuration;
			if (duration < animationDuration) {
				duration = animationDuration;
			}
			animator.startDelayed(duration);
		}
		final Scene scene = Scene.SceneFinder.findScene(this);
		if (scene != null) {
			scene.bindView(this, /*what=*/0, .2f);
		}
	}

	/**
	 * Detaches prev so it no longer invalidates or schedules on this view, then attaches the new
	 * drawable with the current visibility, optional tint and drawable state. It is mutated before
	 * tinting so the tint stays off other drawables with the same constant state.
	 */
	private void replaceDrawable(@Nullable Drawable prev, @Nullable Drawable drawable, boolean applyTint) {
		if (prev != null) {
			prev.setCallback(null);
			unscheduleDrawable(prev);
		}

		if (drawable != null) {
			drawable.setCallback(this);
			drawable.setVisible(getVisibility() == VISIBLE, /*restart=*/false);

			if (applyTint) {
				final ColorStateList csl = tintList;
				if (csl != null) {
					drawable.mutate();
					drawable.setTintList(csl);
				}
			}

			if (drawable.isStateful()) {
				drawable.setState(getDrawableState());
			}
		}
	}

	@SuppressWarnings("null")
	private void updateDrawableBounds(@NonNull Drawable drawable, @Nullable Drawable fromDrawable) {
		int w = starWidth;
		if (w == -1) {
			w = starWidth = drawable.getIntrinsicWidth();
		}

		int h = starHeight;
		if (h == -1) {
			h = starHeight = drawable.getIntrinsicHeight();
		}

		suppressInvalidate = true;
		drawable.setBounds(0, 0, w, h);

		if (fromDrawable != null) {
			fromDrawable.setBounds(drawable.getBounds());
		}
		suppressInvalidate = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		int w = hPadding;
		int h = vPadding;
		final Drawable drawable = fullDrawable;
		if (drawable != null) {
			int starW = starWidth;
			if (starW <= 0) {
				starW = drawable.getIntrinsicWidth();
			}

			int starH = starHeight;
			if (starH <= 0) {
				starH = drawable.getIntrinsicHeight();
			}
			w = starW * numStars + hPadding;
			h = vPadding + starH;
		}
		setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, 0), resolveSizeAndState(h, heightMeasureSpec, 0));
	}

	// Pass visibility to the star drawables
	@SuppressWarnings("null")
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// Drawables are shown only when both the changed ancestor and this view are VISIBLE.
		final boolean visible = visibility == VISIBLE && getVisibility() == VISIBLE;
		if (fullDrawable != null) {
			fullDrawable.setVisible(visible, /*restart=*/false);
		}
		if (emptyDrawable != null) {
			emptyDrawable.setVisible(visible, /*restart=*/false);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepts the five star and overlay drawables, but not the noBackground sentinel, so their
		// invalidate and schedule callbacks reach this view.
		return who != noBackground && (who == fullDrawable || who == fromFullDrawable || who == emptyDrawable || who == fromEmptyDrawable || who == overlayDrawable) || super.verifyDrawable(who);
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		// Forwards the hotspot so the overlay's press effect follows the touch.
		super.drawableHotspotChanged(x, y);

		if (overlayDrawable != null) {
			overlayDrawable.setHotspot(x, y);
		}
	}

	@Override
	protected void drawableStateChanged() {
		// The from* drawables are updated too, so pressed or enabled changes appear in both layers
		// of a running cross-fade.
		super.drawableStateChanged();

		Drawable drawable = fullDrawable;
		if (drawable != null && drawable.isStateful()) {
			drawable.setState(getDrawableState());
		}

		drawable = fromFullDrawable;
		if (drawable != null && drawable.isStateful()) {
			drawable.setState(getDrawableState());
		}

		drawable = emptyDrawable;
		if (drawable != null && drawable.isStateful()) {
			drawable.setState(getDrawableState());
		}

		drawable = fromEmptyDrawable;
		if (drawable != null && drawable.isStateful()) {
			drawable.setState(getDrawableState());
		}

		drawable = overlayDrawable;
		if (drawable != null && drawable.isStateful()) {
			drawable.setState(getDrawableState());
		}

	}

	/**
	 * Jumps all star and overlay drawables to their current state
	 */
	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();

		Drawable drawable;

		if ((drawable = fullDrawable) != null) {
			UiUtils.jumpToCurrentStateRecursive(drawable);
		}

		if ((drawable = fromFullDrawable) != null) {
			UiUtils.jumpToCurrentStateRecursive(drawable);
		}

		if ((drawable = emptyDrawable) != null) {
			UiUtils.jumpToCurrentStateRecursive(drawable);
		}

		if ((drawable = fromEmptyDrawable) != null) {
			UiUtils.jumpToCurrentStateRecursive(drawable);
		}

		if ((drawable = overlayDrawable) != null) {
			UiUtils.jumpToCurrentStateRecursive(drawable);
		}
	}

	/**
	 * Width covers the revealed stars plus both paddings; e.g. padding 4 each side and 2.5 stars
	 * of 40 give (int)(4 + 100 + 4 + 0.5) = 108. Right gravity anchors it to the right edge, and
	 * it always spans the full height.
	 */
	private void layoutOverlayDrawable(@NonNull Drawable overlay) {
		final int w = (int) (getPaddingLeft() + displayedStars * starWidth + getPaddingRight() + .5f);
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
		case Gravity.RIGHT:
			int right = getWidth();
			overlay.setBounds(right - w, 0, right, getHeight());
			break;

		default:
			overlay.setBounds(0, 0, w, getHeight());
			break;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int x, y;

		final int height = getHeight();
		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();

		canvas.save();

		// A non-null currentState is treated as the scene state being transitioned to; its overlay
		// and the from* drawables are faded in.
		PerViewParams p = (PerViewParams) currentState;

		int toAlpha = 255;
		int fromAlpha = 0;

		Drawable drawable;
		Drawable overlay;
		Drawable empty; // Might be null even if have PerViewParams

		drawable = fullDrawable;
		empty = emptyDrawable;
		overlay = overlayDrawable;

		if (p != null) {
			suppressInvalidate = true;

			// At animProgress 0.3, fromAlpha is 77 and toAlpha 178, so incoming layers strengthen
			// as the current ones fade.
			fromAlpha = (int) (255f * animProgress + .5f);
			toAlpha = 255 - fromAlpha;

			// Overlay drawable of the target state
			Drawable toOverlay = p.overlayDrawable;

			int overlayAlpha;
			// With matching hashes the overlay is unchanged and stays opaque; otherwise the
			// incoming overlay is drawn first and the current one on top at toAlpha.
			if (p.overlayStateHash == overlayStateHash) {
				overlayAlpha = 255;
			} else {
				if (toOverlay != null) {
					layoutOverlayDrawable(toOverlay);

					toOverlay.setAlpha(fromAlpha);
					toOverlay.draw(canvas);
				}
				overlayAlpha = toAlpha;
			}

			if (overlay != null) {
				overlay.setAlpha(overlayAlpha);
			}

			suppressInvalidate = false;
		}

		if (overlay != null) {
			suppressInvalidate = true;
			// Laid out every frame because its width follows the animated displayedStars.
			layoutOverlayDrawable(overlay);
			suppressInvalidate = false;

			overlay.draw(canvas);
		}

		if (drawable != null) {
			int hgap;

			// Stars are centered vertically in the view's height.
			y = (height - starHeight) / 2;

			switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.RIGHT:
				hgap = -starWidth;

				// Clipping from the left hides the leftmost slots; e.g. five stars of 40 with 2
				// displayed and no padding keep x from 120 onward. Drawing starts at the rightmost
				// slot and steps left, so selected stars fill from the right.
				float left = paddingLeft + (numStars - displayedStars) * starWidth;
				canvas.clipRect(left, 0, getWidth(), getHeight());

				x = getWidth() - starWidth - paddingRight;

				canvas.translate(x, y);
				break;
			default: // left
				hgap = starWidth;

				// The clip ends partway through a star when displayedStars is fractional; e.g. 2.5
				// stars of 40 with left padding 4 end at 104.
				float right = paddingLeft + displayedStars * starWidth;
				canvas.clipRect(0, 0, right, getHeight());

				canvas.translate(paddingLeft, y);
				break;
			}

			// The incoming layer is drawn inside its own save and restore so the slot translation
			// resets before the current drawables are drawn over the same slots.
			if (p != null) {
				Drawable from = fromFullDrawable;
				Drawable fromEmpty = fromEmptyDrawable;

				if (from != null) {
					suppressInvalidate = true;

					from.setAlpha(fromAlpha);
					drawable.setAlpha(toAlpha);

					if (fromEmpty != null) {
						fromEmpty.setAlpha(fromAlpha);
					}

					if (empty != null) {
						empty.setAlpha(toAlpha);
					}

					suppressInvalidate = false;

					canvas.save();

					for (int i = 0; i < selectedStars; i++) {
						from.draw(canvas);

						canvas.translate(hgap, 0);
					}

					if (fromEmpty != null) {
						for (int i = selectedStars; i < numStars; i++) {
							fromEmpty.draw(canvas);

							canvas.translate(hgap, 0);
						}
					}

					canvas.restore();
				}
			}

			// Slots past selectedStars stay blank when there is no empty drawable.
			for (int i = 0; i < selectedStars; i++) {
				drawable.draw(canvas);

				canvas.translate(hgap, 0);
			}

			if (empty != null) {
				for (int i = selectedStars; i < numStars; i++) {
					empty.draw(canvas);

					canvas.translate(hgap, 0);
				}
			}
		}

		// Undoes the clip and the translations from the first save.
		canvas.restore();
	}

	// ----- PerViewParams -----

	@Override
	protected final BackgroundState newState() {
		// Every cast to PerViewParams in this class relies on the state objects being created
		// here.
		return new PerViewParams();
	}

	@Override
	protected final void copyBackground(BackgroundState to, BackgroundState from) {
		// Drawable and tint references are shared between the two states, not duplicated.
		super.copyBackground(to, from);

		PerViewParams toP = (PerViewParams) to, fromP = (PerViewParams) from;

		toP.background = fromP.background;
		toP.tintList = fromP.tintList;

		toP.fullDrawable = fromP.fullDrawable;
		toP.fullStateHash = fromP.fullStateHash;

		toP.emptyDrawable = fromP.emptyDrawable;
		toP.emptyStateHash = fromP.emptyStateHash;

		toP.overlayDrawable = fromP.overlayDrawable;
		toP.overlayStateHash = fromP.overlayStateHash;
	}

	// Captures the current background, tint, drawables and their state hashes
	@Override
	protected final BackgroundState captureCurrentState() {
		final PerViewParams p = new PerViewParams();

		p.background = backgroundDrawable;

		p.tintList = tintList;

		p.fullDrawable = fullDrawable;
		p.fullStateHash = fullStateHash;

		p.emptyDrawable = emptyDrawable;
		p.emptyStateHash = emptyStateHash;

		p.overlayDrawable = overlayDrawable;
		p.overlayStateHash = overlayStateHash;

		return p;
	}

	/**
	 * Holds one scene state's tint, drawables and hashes; a hash of 0 means the drawable had no
	 * constant state.
	 */
	public final static class PerViewParams extends BackgroundState {
		public ColorStateList tintList;

		public int fullStateHash;
		public Drawable fullDrawable;

		public int emptyStateHash;
		public Drawable emptyDrawable;

		public int overlayStateHash;
		public Drawable overlayDrawable;

		protected PerViewParams() {}
	}

	@SuppressWarnings("null")
	@Override
	public final void onInflated(SceneParams.CapturedSceneParams goParams, AttributeSet attrs, int defStyleAttr, SceneParams.CapturedSceneParams parent) {
		Drawable drawable;
		final Context context = getContext();

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ah, 0, defStyleAttr);

		final PerViewParams p = (PerViewParams) resolveBackground(a, goParams, parent);

		drawable = p.fullDrawable = getDrawableAttr(a, p.fullDrawable, R.styleable.ah_drawable /* 1 */);
		if (drawable != null && drawable != noBackground) {
			final Drawable.ConstantState constantState = drawable.getConstantState();
			p.fullStateHash = constantState != null ? constantState.hashCode() : 0;
		}

		drawable = p.emptyDrawable = getDrawableAttr(a, p.emptyDrawable, R.styleable.ah_emptyDrawable /* 4 */);
		if (drawable != null && drawable != noBackground) {
			final Drawable.ConstantState constantState = drawable.getConstantState();
			p.emptyStateHash = constantState != null ? constantState.hashCode() : 0;
		}

		if (a.hasValue(R.styleable.ah_tint /* 3 */)) {
			p.tintList = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? a.getColorStateList(R.styleable.ah_tint /* 3 */) : ColorStateLists.getColorStateList(context, a, R.styleable.ah_tint /* 3 */);
		}

		if (a.hasValue(R.styleable.ah_overlayDrawable /* 2 */)) {
			p.overlayDrawable = drawable = a.getDrawable(R.styleable.ah_overlayDrawable /* 2 */);
			if (drawable != null) {
				final Drawable.ConstantState constantState = drawable.getConstantState();
				// Mutated so onDraw's alpha changes on this overlay stay private to it.
				drawable.mutate();

				if (drawable instanceof RippleDrawable) {
					UiUtils.setRippleForceSoftware((RippleDrawable) drawable);
				}
				p.overlayStateHash = constantState != null ? constantState.hashCode() : 0;
			}
		}

		a.recycle();
	}

	/**
	 * An integer 0 clears the drawable, any other typed value loads it, and an empty value on API
	 * 22+ clears it. An absent attribute keeps dest, or yields the noBackground sentinel when dest
	 * is null.
	 */
	private static Drawable getDrawableAttr(TypedArray a, @Nullable Drawable dest, int index) {
		Drawable drawable = dest;
		final int type = a.getType(index);
		if (type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT && a.getInteger(index, 0) == 0) { // Integer 0 clears the drawable
			drawable = null;
		} else if (type != TypedValue.TYPE_NULL) {
			drawable = a.getDrawable(index);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && a.hasValueOrEmpty(index)) {
			drawable = null;
		} else if (dest == null) {
			drawable = noBackground;
		}
		return drawable;
	}

	@SuppressWarnings("null")
	@Override
	public final void onStateChanged(SceneParams.CapturedSceneParams go, int flags, boolean playTransition) {
		super.onStateChanged(go, flags, playTransition);

		PerViewParams p = (PerViewParams) go.perViewParams;
		if (p != null) {
			suppressInvalidate = true;

			final int[] drawableState = getDrawableState();

			Drawable drawable = fromFullDrawable;

			if (drawable != null) {
				drawable.setCallback(null);
				fromFullDrawable = null;
			}

			Drawable empty = fromEmptyDrawable;
			if (empty != null) {
				empty.setCallback(null);
				fromEmptyDrawable = null;
			}

			if (fullDrawable != null) {
				fromFullDrawable = tintDrawable(fullDrawable, fullStateHash, p.fullDrawable, p.fullStateHash, p, playTransition, drawableState);
			}

			if (emptyDrawable != null) {
				fromEmptyDrawable = tintDrawable(emptyDrawable, emptyStateHash, p.emptyDrawable, p.emptyStateHash, p, playTransition, drawableState);
			}

			// Set initial transition progress
			animProgress = 0f;

			suppressInvalidate = false;
		}
	}

	@SuppressWarnings("null")
	private Drawable tintDrawable(@NonNull Drawable prev, int prevDrawableHash, @Nullable Drawable go_drawable, int go_drawableHash, @NonNull PerViewParams p, boolean playTransition, int[] drawableState) {
		Drawable drawable;

		if (go_drawable == UiUtils.NO_OP_DRAWABLE || go_drawable == null) { // No target drawable, tint the current one if the tint changes
			if (p.tintList != null && p.tintList != tintList) {
				if (playTransition) {
					drawable = prev.mutate();
				} else {
					drawable = prev.getConstantState().newDrawable(getResources()).mutate();
					prev.mutate();
				}

				drawable.setBounds(prev.getBounds());

				drawable.setTintList(p.tintList);

				drawable.setState(drawableState);

				UiUtils.jumpToCurrentStateRecursive(drawable);

				drawable.setCallback(this);
			} else {
				drawable = null;
			}
		} else { // Tint or reuse go drawable
			ColorStateList csl;
			if ((csl = p.tintList) != null) {
				;
			} else {
				csl = tintList;
			}
			if (csl != tintList || prevDrawableHash != go_drawableHash) {
				if (csl != null) {
					if (playTransition) {
						go_drawable.mutate();
					} else {
						if (go_drawable == prev) { // Need a copy so we don't tint base drawable
							go_drawable = go_drawable.getConstantState().newDrawable(getResources()).mutate();
						}
					}

					go_drawable.setTintList(csl);
					// Marks the target as tinted so the hash comparison below treats it as
					// differing from prev's stored hash.
					go_drawableHash = -1;
				}

				if (go_drawableHash != prevDrawableHash) {
					drawable = go_drawable;

					drawable.setState(drawableState);
					UiUtils.jumpToCurrentStateRecursive(drawable);

					drawable.setBounds(prev.getBounds());
					drawable.setCallback(this);

					// Mutating prev keeps later alpha changes during the fade from reaching the
					// target, which may share its constant state.
					prev.mutate();
				} else {
					drawable = null;
				}
			} else {
				drawable = null;
			}
		}
		return drawable;
	}

	@Override
	public final void onPositionChanged(SceneParams.CapturedSceneParams go, boolean playTransition, int fromPosDiff, int toPosDiff) {
		PerViewParams p = (PerViewParams) currentState;

		if (p != null) {
			Drawable drawable;

			suppressInvalidate = true;

			final Drawable fromDrawable = fromFullDrawable;
			drawable = fullDrawable;

			final Drawable fromEmpty = fromEmptyDrawable;
			Drawable empty = emptyDrawable;

			if (playTransition) {
				if (drawable != null && swapDrawableIfChanged(drawable, fromDrawable)) {
					fullDrawable = fromDrawable;
					fullStateHash = p.fullStateHash;
				}

				if (empty != null && swapDrawableIfChanged(empty, fromEmpty)) {
					emptyDrawable = fromEmpty;
					emptyStateHash = p.emptyStateHash;
				}

				tintList = p.tintList;

				drawable = p.overlayDrawable;

				replaceDrawable(overlayDrawable, drawable, /*applyTint=*/false);
				overlayDrawable = drawable;
				overlayStateHash = p.overlayStateHash;

				if (drawable != null) {
					drawable.setAlpha(255);
				}
			} else {
				if (fromDrawable != null) {
					if (fromDrawable != drawable) {
						fromDrawable.setCallback(null);
					}
				}

				if (fromEmpty != null) {
					if (fromEmpty != empty) {
						fromEmpty.setCallback(null);
					}
				}

				if (drawable != null) {
					drawable.setAlpha(255);
				}

				if (empty != null) {
					empty.setAlpha(255);
				}

				drawable = overlayDrawable;
				if (drawable != null) {
					drawable.setAlpha(255);
				}
			}

			suppressInvalidate = false;
			fromFullDrawable = fromEmptyDrawable = null;

			super.onPositionChanged(go, playTransition, fromPosDiff, toPosDiff);
		}
	}

	@SuppressWarnings("null")
	private static boolean swapDrawableIfChanged(@NonNull Drawable drawable, @Nullable Drawable other) {
		boolean changed = false;

		if (other != null && other != UiUtils.NO_OP_DRAWABLE && other != drawable) {
			drawable.setCallback(null);
			other.setAlpha(255);
			changed = true;
		} else {
			drawable.setAlpha(255);
		}

		return changed;
	}

	/**
	 * Each update sets displayedStars from time, startRating and endRating through
	 * PowerList.lerpFloat and redraws, which moves the clip and overlay width in onDraw.
	 */
	public final class RatingAnimator extends FrameAnimator {
		public float startRating;
		public float endRating;

		protected RatingAnimator() {}

		@Override
		protected final void onUpdate(double time) {
			displayedStars = PowerList.lerpFloat((float) time, startRating, endRating);
			invalidate();
		}

		@Override
		public final FrameAnimator cancel() {
			return super.cancel();
		}
	}
}
