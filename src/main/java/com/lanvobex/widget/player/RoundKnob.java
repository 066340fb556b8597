/*
 * Rotary knob view that keeps a value in 0..1 and draws it as an angle between minDegree and
 * maxDegree, rotating an indicator drawable and optionally the knob background. A touch drag works
 * out the signed angle between successive touch vectors around the centre and turns it into a
 * value change. The drag snaps the drawn value near snapValue and gives haptic feedback at the
 * limits and on snapping. The D-pad and trackball nudge the value, and setValueAnimate can tween
 * it through ValueAnimation. Sibling label views are found by id on attach, follow the knob's
 * enabled state and show the value mapped through an optional piecewise-linear range.
 */
package com.lanvobex.widget.player;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastTextView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.UiUtils;
import unnamed.FrameAnimator;
import unnamed.DeviceQuirks;

public class RoundKnob extends View {
	/**
	 * True while a drag sits at 0 or 1, so the limit haptic fires once on arrival and not on every
	 * move.
	 */
	private boolean atLimit = false;
	private boolean dragging = false;
	private float centerX;
	private float centerY;
	/**
	 * Dead-zone radius around the centre, where the touch angle is unstable and touches are
	 * ignored; for example, a 200 px content width at density 2 gives 2 * 2 + 0.5, truncated to 4
	 * px.
	 */
	private int touchRadius;

	@Nullable private Drawable indicatorDrawable;
	/**
	 * Scales the indicator's intrinsic size and its top padding when it is laid out.
	 */
	private float indicatorScale;
	private boolean rotateKnob;
	private int dependentLabelId;
	private int dependentLabel2Id;
	private int dependentLabel3Id;
	private int valueLabelId;
	@Nullable private String valueFormat;

	@Nullable protected View valueLabel;
	@Nullable private View dependentLabel;
	@Nullable private View dependentLabel2;
	@Nullable private View dependentLabel3;

	/**
	 * Only true when the snap attribute is present in XML.
	 */
	protected boolean hasSnap;
	private float snapValue;
	private boolean hapticSnapped;

	/**
	 * Raw position used to accumulate drag rotation, while snappedValue is what gets drawn and
	 * shown in the label; the two differ only while the drag is inside a snap zone.
	 */
	protected float value;
	protected float snappedValue;

	private @Nullable ValueAnimation animator;

	/** Minimum and maximum rotation angle, in degrees */
	private float minDegree = 30;
	/**
	 * With the default of 30, the knob sweeps 300 degrees.
	 */
	private float maxDegree = -30 + 360;

	/** Format mapping: range minimum */
	private float rangeMin = Float.MAX_VALUE;
	/** Format mapping: range maximum */
	private float rangeMax = Float.MAX_VALUE;
	/** Format mapping: range middle point */
	private float rangeMid = Float.MAX_VALUE;
	/** Format mapping: range split ratio */
	private float rangeRatio = Float.MAX_VALUE;

	/** Knob background drawable */
	@Nullable protected Drawable knobDrawable;

	/**
	 * Sums horizontal trackball motion; vertical motion only adjusts the value while this stays
	 * under 0.5 in magnitude.
	 */
	private float trackballDelta = 0;

	/**
	 * Touch vector from the previous move event, relative to the knob centre.
	 */
	@NonNull final PointF touchOffset = new PointF();
	@NonNull final PointF touchPoint = new PointF();
	@Nullable private OnValueChangeListener changeListener;
	@NonNull private final TimeInterpolator interpolator;

	public RoundKnob(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public RoundKnob(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		super(context, attrs, defStyle);

		// Styled attributes are read by index from R.styleable.am.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.am, defStyle, defStyleRes);

		setKnobBG(a.getDrawable(0));

		final Drawable newIndicatorDrawable = a.getDrawable(1);
		// Swaps the indicator in the same way setKnobBG swaps the background: it detaches the old
		// drawable's callback and attaches the new one with the current state and visibility.
		if(newIndicatorDrawable != indicatorDrawable) {
			final Drawable old = indicatorDrawable;
			if(old != null) {
				if(isAttachedToWindow()) old.setVisible(false, false);
				old.setCallback(null);
				unscheduleDrawable(old);
			}
			indicatorDrawable = newIndicatorDrawable;
			if(indicatorDrawable != null) {
				indicatorDrawable.setCallback(this);
				if(indicatorDrawable.isStateful()) indicatorDrawable.setState(getDrawableState());
				if(isAttachedToWindow()) {
					// The drawable counts as visible only when the window is visible and the view
					// and all its ancestors are shown.
					indicatorDrawable.setVisible(getWindowVisibility() == VISIBLE && isShown(), false);
				}
			}
			invalidate();
		}
		indicatorScale = a.getFloat(2, 1);

		// Unlike the other attributes, the snap has no default, so its presence decides hasSnap.
		if(a.hasValue(4)) { // default is: no snap
			hasSnap = true;
			snapValue = a.getFloat(4, 0);
		}
		rotateKnob = a.getBoolean(3, false);

		dependentLabelId = a.getResourceId(5, 0);
		dependentLabel2Id = a.getResourceId(6, 0);
		dependentLabel3Id = a.getResourceId(7, 0);
		valueLabelId = a.getResourceId(8, 0);

		valueFormat = a.getString(9);
		// Float.MAX_VALUE marks a range bound as unset, and updateValueLabel then shows the raw
		// 0..1 value.
		rangeMin = a.getFloat(10, Float.MAX_VALUE);
		rangeMax = a.getFloat(11, Float.MAX_VALUE);
		rangeMid = a.getFloat(12, Float.MAX_VALUE);
		rangeRatio = a.getFloat(13, Float.MAX_VALUE);
		a.recycle();

		setClickable(true);
		setFocusable(true);

		setOutlineProvider(outlineProvider);

		interpolator = new DecelerateInterpolator(2);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Labels are looked up among the parent's children by id, and only when a setter hasn't
		// already supplied one.
		ViewGroup parent = (ViewGroup) getParent();
		if(dependentLabel == null && dependentLabelId != 0) dependentLabel = parent.findViewById(dependentLabelId);
		if(dependentLabel2 == null && dependentLabel2Id != 0) dependentLabel2 = parent.findViewById(dependentLabel2Id);
		if(dependentLabel3 == null && dependentLabel3Id != 0) dependentLabel3 = parent.findViewById(dependentLabel3Id);
		if(valueLabel == null && valueLabelId != 0) valueLabel = parent.findViewById(valueLabelId);

		// Labels may only now exist, so their enabled state and text are synced here.
		setDependentsEnabled(isEnabled());
		updateValueLabel();
	}

	@Override
	protected void onDetachedFromWindow() {
		// References are dropped on detach; on reattach only labels with a configured id are found
		// again, so labels given through setters with no id stay unset.
		dependentLabel = null;
		dependentLabel2 = null;
		dependentLabel3 = null;
		valueLabel = null;
		super.onDetachedFromWindow();
	}

	public void setDependentLabel(View layout) {
		dependentLabel = layout;
	}
	public void setDependentLabel2(View layout) {
		dependentLabel2 = layout;
	}
	public void setDependentLabel3(View layout) {
		dependentLabel3 = layout;
	}
	public void setValueLabel(View layout) {
		valueLabel = layout;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Both the changed ancestor and this view must be VISIBLE for the drawables to count as
		// visible.
		boolean visible = visibility == VISIBLE && getVisibility() == VISIBLE;
		if(indicatorDrawable != null) {
			indicatorDrawable.setVisible(visible, false);
		}
		if(knobDrawable != null) {
			knobDrawable.setVisible(visible, false);
		}
		jumpDrawablesToCurrentState();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Lets both drawables invalidate and schedule through this view.
		return (who != null && (who == indicatorDrawable || who == knobDrawable)) || super.verifyDrawable(who);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		boolean changed = false;

		if(knobDrawable != null) {
			// The knob's state is always updated, while the indicator's is updated only when it is
			// stateful.
			changed |= knobDrawable.setState(getDrawableState());
		}

		if(indicatorDrawable != null && indicatorDrawable.isStateful()) {
			changed |= indicatorDrawable.setState(getDrawableState());
		}

		if(changed) {
			invalidate();
		}
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		if(knobDrawable != null) {
			knobDrawable.setHotspot(x, y);
		}
		if(indicatorDrawable != null) {
			indicatorDrawable.setHotspot(x, y);
		}
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if(knobDrawable != null) {
			UiUtils.jumpToCurrentStateRecursive(knobDrawable);
		}
		if(indicatorDrawable != null) {
			UiUtils.jumpToCurrentStateRecursive(indicatorDrawable);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setDependentsEnabled(enabled);
	}

	private void setDependentsEnabled(boolean enabled) {
		if(dependentLabel != null) {
			dependentLabel.setEnabled(enabled);
		}
		if(dependentLabel2 != null) {
			dependentLabel2.setEnabled(enabled);
		}
		if(dependentLabel3 != null) {
			dependentLabel3.setEnabled(enabled);
		}
		if(valueLabel != null) {
			valueLabel.setEnabled(enabled);
		}
	}

	public void setOnRoundKnobChangeListener(OnValueChangeListener listener) {
		changeListener = listener;
	}

	public void setKnobBG(@Nullable Drawable bg) {
		final Drawable old = knobDrawable;
		if(bg != old) {
			if(old != null) {
				if(isAttachedToWindow()) old.setVisible(false, false);
				old.setCallback(null);
				unscheduleDrawable(old);
			}
			if((knobDrawable = bg) != null) {
				// Ripple backgrounds are forced to software rendering before they are attached.
				if(bg instanceof RippleDrawable) UiUtils.setRippleForceSoftware((RippleDrawable) bg);
				bg.setCallback(this);
				if(bg.isStateful()) {
					bg.setState(getDrawableState());
					jumpDrawablesToCurrentState();
				}
				if(isAttachedToWindow()) bg.setVisible(getWindowVisibility() == VISIBLE && isShown(), false);
				// mutate gives this view its own drawable state, so state and bounds changes don't
				// affect other users of the same resource.
				knobDrawable = bg.mutate();
			}
			invalidate();
		}
	}

	/**
	 * Sets the label mapping: ratio is the knob position (0..1) at which the shown value reaches
	 * mid; invalid combinations throw IllegalArgumentException.
	 */
	public void setFormatRange(float min, float max, float mid, float ratio) {
		if(max <= min) {
			throw new IllegalArgumentException();
		}
		if(mid < min || mid > max) {
			throw new IllegalArgumentException();
		}
		if(ratio < 0.f || ratio > 1.f) {
			throw new IllegalArgumentException();
		}
		rangeMin = min;
		rangeMax = max;
		rangeMid = mid;
		rangeRatio = ratio;
	}

	public float getMinDegree() {
		return minDegree;
	}

	public void setMinDegree(float minDegree) {
		// Checks against the current maxDegree, so the order of the setters matters; for example,
		// with the default max of 330, setMinDegree(340) stores 0.
		if(minDegree < 0 || minDegree >= maxDegree) {
			minDegree = 0;
		}
		this.minDegree = minDegree;
	}

	public float getMaxDegree() {
		return maxDegree;
	}

	public void setMaxDegree(float maxDegree) {
		// Values of 360 or more, or not above minDegree, fall back to 359.
		if(maxDegree >= 360 || maxDegree <= minDegree) {
			maxDegree = 359.f;
		}
		this.maxDegree = maxDegree;
	}

	public float getValue() {
		return value;
	}

	public float getSnappedValue() {
		return snappedValue;
	}

	public void setValue(float value, boolean fromUser) {
		// fromUser is passed on as the dragged flag.
		setValueInternal(value, value, fromUser, true);
	}

	public void setValueAnimate(float value, boolean animate) {
		if(animate && isAttachedToWindow() && isShown()) {
			ValueAnimation a = this.animator;
			// Only the clamped target is compared, so requests outside 0..1 match an animation
			// already heading to 0 or 1.
			float newValue = UiUtils.clampFloat(value, 0, 1);
			// A request toward the same end value as the running animation is ignored.
			if(a == null || !a.isRunning() || newValue != a.endValue) {
				float delta = Math.abs(this.value - newValue);
				if(delta == 0) {
					// DO NOTHING
				} else {
					if(a != null && a.isRunning()) a.start();
					// Changes of 0.01 or less jump straight there, cancelling any animation, and
					// notify without dragged.
					if(delta <= 0.01f) {
						if(a != null) a.cancel();
						setValueInternal(newValue, newValue, false, true);
					} else {
						// Small moves animate faster; for example, 0.50 to 0.53 (delta 0.03) takes
						// 90 ms and 0.2 to 0.8 takes 400 ms.
						long duration = delta <= 0.05f? 90 : 400;
						if(a == null) {
							this.animator = a = new ValueAnimation();
							a.interpolator = interpolator;
						} else if(a.isRunning()) a.cancel();
						else a.interpolator = interpolator;
						a.startInternal(duration, true, false, this.value, newValue, false, 0);
					}
				}
			}
		} else {
			// Without animation, the unclamped value is passed on and setValueInternal clamps it.
			setValueInternal(value, value, false, true);
		}
	}

	/**
	 * Clamps both values to 0..1 and does nothing unless the raw value changes, so a call that
	 * only changes the snapped value is dropped.
	 */
	protected final void setValueInternal(float value, float snapped, boolean dragged, boolean notify) {
		value = Math.max(0, Math.min(1, value));
		snapped = Math.max(0, Math.min(1, snapped));
		if(this.value != value) {
			this.value = value;
			this.snappedValue = snapped;
			invalidate();
			updateValueLabel();

			if(notify) onValueChanged(value, dragged);
		}
	}

	/**
	 * Hook for subclasses, called after the value changes when notify is set.
	 */
	protected void onValueChanged(float value, boolean dragged) {
		// NOP
	}

	/**
	 * Maps snappedValue onto [rangeMin, rangeMax], linearly or in two linear pieces split at
	 * rangeRatio; for example, with min 0, mid 100, max 1000 and ratio 0.5, the value 0.25 shows
	 * 50 and 0.75 shows (0.25 / 0.5) * 900 + 100 = 550.
	 */
	private void updateValueLabel() {
		View valueLabel = this.valueLabel;
		if(valueLabel instanceof FastTextView) {
			float shownValue = snappedValue;

			if(rangeMax != Float.MAX_VALUE && rangeMin != Float.MAX_VALUE) {
				// A zero ratio, or a mid that is unset or on a bound, falls back to a single
				// linear mapping.
				if(rangeRatio == 0 || rangeMid >= rangeMax || rangeMid <= rangeMin) {
					shownValue = rangeMin + shownValue * (rangeMax - rangeMin);

				} else {
					if(shownValue >= rangeRatio) {
						shownValue = (shownValue - rangeRatio) / (1 - rangeRatio) * (rangeMax - rangeMid) + rangeMid;
					} else {
						shownValue = shownValue / rangeRatio * (rangeMid - rangeMin) + rangeMin;
					}
				}
			}
			// Without a format, the float's default string form is shown.
			String valueStr = valueFormat != null? UiUtils.formatOne(valueFormat, shownValue) : Float.toString(shownValue);
			((FastTextView) valueLabel).setText(valueStr, false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int sw = 0;
		int sh = 0;

		final Drawable knob = knobDrawable;
		if(knob != null) {
			sw = knob.getIntrinsicWidth();
			sh = knob.getIntrinsicHeight();
		}

		// Preferred size is the knob's intrinsic size plus padding, and resolveSize then applies
		// the parent's constraints.
		final int preferredWidth = sw + getPaddingLeft() + getPaddingRight();
		final int preferredHeight = sh + getPaddingTop() + getPaddingBottom();

		setMeasuredDimension(resolveSize(preferredWidth, widthMeasureSpec), resolveSize(preferredHeight, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// Drawable size without paddings:
		final int sw = w - (getPaddingLeft() + getPaddingRight());
		final int sh = h - (getPaddingTop() + getPaddingBottom());

		// The centre is in content coordinates, which exclude padding; onDraw translates by the
		// padding and onTouchEvent adds it back.
		this.centerX = sw / 2.f;
		this.centerY = sh / 2.f;

		this.touchRadius = (int) (getResources().getDisplayMetrics().density * (sw * 0.01f) + 0.5f);

		final Drawable drawable = knobDrawable;
		if(drawable != null) {
			// Fits the knob into the content box while keeping its aspect ratio, centred on the
			// longer axis; for example, a 300x200 box with a square knob gives 200x200 at xOffset
			// 50.
			final float wh = drawable.getIntrinsicWidth() / (float) drawable.getIntrinsicHeight();

			int knobWidth;
			int knobHeight;
			int xOffset = 0, yOffset = 0;
			if(sw > sh) {
				knobWidth = (int) (wh * sh);
				knobHeight = sh;
				xOffset = (sw - knobWidth) / 2;
			} else {
				knobWidth = sw;
				knobHeight = (int) (sw / wh);
				yOffset = (sh - knobHeight) / 2;
			}
			final Rect bounds = new Rect(xOffset, yOffset, xOffset + knobWidth, yOffset + knobHeight);
			drawable.setBounds(bounds);

			final Drawable indicator = indicatorDrawable;
			if(indicator != null) {
				final Rect pad = UiUtils.sTmpRect;

				indicator.getPadding(pad);
				// The indicator is centred horizontally at the bottom of the knob bounds and
				// lifted by its scaled top padding; onDraw then rotates it about the centre.
				final int indicatorWidth = (int) (indicator.getIntrinsicWidth() * indicatorScale + 0.5f);
				final int indicatorHeight = (int) (indicator.getIntrinsicHeight() * indicatorScale + 0.5f);
				final int paddingTop = (int) (pad.top * indicatorScale + 0.5f);

				final int l = bounds.centerX() - indicatorWidth / 2;
				final int t = bounds.bottom - indicatorHeight - paddingTop;
				indicator.setBounds(l, t, l + indicatorWidth, t + indicatorHeight);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());

		// For example, with min 30, max 330 and snappedValue 0.5, the angle is 180 degrees.
		final float currentDeg = minDegree + (snappedValue * (maxDegree - minDegree));

		final Drawable knob = knobDrawable;
		if(knob != null) {
			if(rotateKnob) {
				canvas.save();
				// The knob is rotated only by the offset from minDegree, so at value 0 it is drawn
				// unrotated.
				canvas.rotate(currentDeg - minDegree, centerX, centerY);
				knob.draw(canvas);
				canvas.restore();
			} else {
				knob.draw(canvas);
			}
		}

		final Drawable indicator = indicatorDrawable;
		if(indicator != null) {
			// The indicator rotates by the full angle from its bottom-centre rest position, and
			// the outer restore undoes this rotation.
			canvas.rotate(currentDeg, centerX, centerY);
			indicator.draw(canvas);
		}

		canvas.restore();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			// Consumed on key down so that onKeyUp can toggle the pressed mode.
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
				// Up and down change the value in steps of 0.01 only while the knob is in the
				// pressed mode that centre toggles.
				if(isPressed()) {
					setValue(value + 0.01f, true);
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(isPressed()) {
					setValue(value - 0.01f, true);
					return true;
				}
				break;

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// Each centre press turns the pressed adjustment mode on or off.
				setPressed(!isPressed());
				invalidate();
				return true;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(isPressed()) return true;
				break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		if(knobDrawable == null || indicatorDrawable == null || !isClickable()) return false;
		switch(event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if(isPressed()) {
					// Once horizontal drift reaches 0.5, the event goes to super and the sum
					// resets; vertical motion is scaled by 1/16, and moving down lowers the value.
					trackballDelta += event.getX();
					if(Math.abs(trackballDelta) < 0.5f) {
						setValue(value - event.getY() / 16.f, true);
						return true;
					}
					break;
				}
		}
		trackballDelta = 0.f;
		return super.onTrackballEvent(event);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouchEvent(MotionEvent e) {
		// Do nothing when there is no drawable
		if(knobDrawable == null || indicatorDrawable == null || !isClickable() || !isEnabled()) return false;

		final float x = e.getX();
		final float y = e.getY();
		// centerX and centerY are in the padded content coordinates that onDraw uses.
		final float centerX = this.centerX + getPaddingLeft();
		final float centerY = this.centerY + getPaddingTop();

		switch(e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A press inside the dead zone starts no drag, but the event is still consumed.
				if(touchDistance(centerX, centerY, x, y) >= this.touchRadius) {
					drawableHotspotChanged(x, y);

					// Stops ancestors such as scroll containers from taking over the gesture
					// during the drag.
					getParent().requestDisallowInterceptTouchEvent(true);

					setPressed(true);
					dragging = true;

					this.touchOffset.x = e.getX() - centerX;
					this.touchOffset.y = e.getY() - centerY;

					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(dragging) {
					if(touchDistance(centerX, centerY, x, y) >= this.touchRadius) {
						drawableHotspotChanged(x, y);

						touchPoint.x = x - centerX;
						touchPoint.y = y - centerY;

						// The cross and dot products of the previous and current vectors give
						// their signed angle through atan2; for example, (10,0) then (0,10) gives
						// cross 100 and dot 0, which is 90 degrees, clamped to 30 and clockwise on
						// screen.
						float cross = touchOffset.x * touchPoint.y - touchOffset.y * touchPoint.x;
						float dot = touchOffset.x * touchPoint.x + touchOffset.y * touchPoint.y;

						// Rotation since the last move, limited to +/-30 degrees per event
						float rotation = Math.min(Math.max((float) Math.toDegrees(Math.atan2(cross, dot)), -30f), 30f);
						// The angle becomes a share of the sweep; for example, 30 degrees over the
						// default 300-degree sweep adds 0.1.
						float newValue = this.value + rotation / (maxDegree - minDegree);

						final float value = newValue;
						// At or past the limits, no snap is applied; setValueInternal clamps the
						// value, and the haptic fires only on first arrival.
						if(value <= 0 || value >= 1) {
							if(!atLimit) {
								atLimit = true;
								if(DeviceQuirks.hapticFeedbackEnabled) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
							}
						} else {
							atLimit = false;
							if(hasSnap) {
								// Within ±0.02 of snapValue only the drawn value snaps, and value
								// keeps moving, so continued dragging can leave the zone.
								if(newValue >= snapValue - 0.02f && newValue <= snapValue + 0.02f) {
									newValue = snapValue;
									if(!hapticSnapped) {
										if(DeviceQuirks.hapticFeedbackEnabled) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
										hapticSnapped = true;
									}
								} else if(hapticSnapped) hapticSnapped = false;
							}
						}
						// The raw value and the possibly snapped value are stored separately, and
						// the dragged flag is set.
						setValueInternal(value, newValue, true, true);

						// The current vector becomes the reference for the next move, so each
						// event adds only its own rotation.
						touchOffset.x = touchPoint.x;
						touchOffset.y = touchPoint.y;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(dragging) {
					setPressed(false);
					dragging = false;
				}
				invalidate();
		}
		// Every event is consumed while the knob is enabled, clickable and has both drawables.
		return true;
	}

	/**
	 * Uses the knob background's outline for shadows and clipping.
	 */
	private static final ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
		@Override
		public final void getOutline(View view, Outline o) {
			Drawable kd = ((RoundKnob) view).knobDrawable;
			if(kd != null) kd.getOutline(o);
		}
	};

	private static final float touchDistance(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	public interface OnValueChangeListener {

	}

	public final class ValueAnimation extends FrameAnimator {
		protected ValueAnimation() {}

		@Override
		protected final void onUpdate(double fraction) {
			// Frames pass the given fraction straight in as the value, without notifying.
			setValueInternal((float) fraction, (float) fraction, false, false);
		}

		@Override
		protected final void onEnd(boolean canceled) {
			// Runs for both finished and cancelled animations, landing on endValue and notifying
			// once.
			float end = (float) endValue;
			setValueInternal(end, end, false, true);
		}
	}

}
