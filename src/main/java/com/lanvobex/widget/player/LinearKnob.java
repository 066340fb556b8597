/*
 * Draws a vertical slider: a hole drawable as the track, a thumb drawable whose top follows a 0–1
 * displayValue, and a centred text label under both. value holds the target and displayValue the
 * drawn position. setValueAnimate either jumps both at once or starts a ValueAnimation, which
 * moves displayValue toward the target frame by frame through applyDisplayValue. Touch drags the
 * thumb, or steps by 0.05 on a tap above or below it. D-pad up/down step by 0.01 once DPAD_CENTER
 * has toggled the pressed state. The listener hears only user-driven changes, and the view outline
 * copies the thumb's outline.
 */
package com.lanvobex.widget.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.NonOverlappingView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.DeviceQuirks;
import unnamed.FrameAnimator;
import unnamed.TextStyleLoader;
import unnamed.UiUtils;

/**
 * Vertical linear value slider with a draggable thumb and optional text label.
 */
public class LinearKnob extends NonOverlappingView {
	/**
	 * One provider is shared by every instance and reads the thumb from the view it is given. On
	 * API 28 and later it also sets the outline alpha just below 1. With no thumb the outline is
	 * left unset.
	 */
	private static final ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
		@Override public final void getOutline (View view, Outline outline) {
			LinearKnob knob=(LinearKnob)view;
			final Drawable thumb=knob.thumb;
			if(thumb != null) {
				thumb.getOutline(outline);
				if(Build.VERSION.SDK_INT >= 28) {
					outline.setAlpha(0.999f);
				}
			}
		}
	};

	/**
	 * Called by notifyValueChanged, which only runs for changes made from touch or keys.
	 */
	@Nullable private OnLinearKnobChangeListener changeListener;
	@Nullable protected Drawable thumb;
	@Nullable private Drawable hole;
	/**
	 * Only stored, returned by getIndex and printed by toString; the view's own drawing and input
	 * logic never read it.
	 */
	private int index;

	@SuppressWarnings("null")
	@NonNull private final Paint textPaint = new Paint(); // Text paint for the knob texts.
	@NonNull private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics(); // Cached font info for the text paint.
	@NonNull private String text = ""; // label text, drawn horizontally centered at the bottom of the view
	private int currentTextColor;
	
	private int touchState; // 0: no touch, 1: dragging the thumb, 2: touch outside of the thumb
	private float value; // target value
	private float displayValue; // runtime value used to display thumb position
	private float touchStartY; // touchStart
	private float touchStartValue; // touchStartValue
	private boolean atEdge; // "reached edge" state
	
	private int verticalInset; // Vertical inset between the draggable thumb hole and top of the text area
	/**
	 * A size of 0 means the thumb's intrinsic size is used instead, in measuring, bounds and drag
	 * math alike.
	 */
	private int thumbWidth;
	private int thumbHeight;

	@NonNull private ColorStateList textColors; // text
	/**
	 * Height of one text line, reserved at the bottom of the view when measuring, placing the
	 * thumb and sizing the hole.
	 */
	private int textHeight;
	
	/**
	 * Created on the first animated change and then reused.
	 */
	@Nullable private ValueAnimation animation;

	public LinearKnob (Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}
	
	public LinearKnob (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr);

		// Bounds computed during construction use a zero view size; onSizeChanged sets them again
		// once the size is known.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LinearKnob, defStyleAttr, defStyleRes);
		setThumb(a.getDrawable(0));
		setHole(a.getDrawable(3));
		setValue(a.getFloat(5, 0f));

		verticalInset=a.getDimensionPixelSize(6, 0);
		thumbWidth=a.getDimensionPixelSize(1, 0);
		thumbHeight=a.getDimensionPixelSize(2, 0);
		a.recycle();

		final TypedArray aTV=context.obtainStyledAttributes(attrs, R.styleable.TextStyle, defStyleAttr, 0);
		// Fills textPaint and fontMetrics from the text appearance and returns its colours; a null
		// result falls back to opaque black.
		ColorStateList txtClrs=TextStyleLoader.readTextAppearance(context, textPaint, fontMetrics, context.getTheme(), aTV);
		if(txtClrs == null) {
			txtClrs=UiUtils.assertNonNull(ColorStateList.valueOf(0xFF000000));
		}
		textColors=txtClrs;
		// Must follow the textColors assignment, since updateTextColor reads it.
		updateTextColor();

		textPaint.setTextAlign(Paint.Align.CENTER);
		setText(aTV.getText(6));
		aTV.recycle();
		// fontMetrics.top is negative, so this is the full line height rounded: top -20.3 and
		// bottom 5.1 give (int)(25.4 + 0.5) = 25.
		textHeight=(int)(-fontMetrics.top + fontMetrics.bottom + 0.5F);
		
		setFocusable(true);
		setClickable(true);

		setOutlineProvider(outlineProvider);
	}

	@Override public String toString () {
		return "LinearKnob ix=" + getIndex() + " " + super.toString();
	}

	/**
	 * Returns true only when the colour for the current state differs from the last one applied,
	 * so drawableStateChanged repaints only on a real change; 0 is used when no state matches.
	 */
	private boolean updateTextColor () {
		boolean updated=false;
		final int colour=textColors.getColorForState(getDrawableState(), 0);
		if(colour != currentTextColor) {
			currentTextColor=colour;
			textPaint.setColor(currentTextColor);
			updated=true;
		}
		return updated;
	}

	
	@Override protected void onVisibilityChanged (View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Drawables are shown only when both the changed ancestor and this view itself are
		// VISIBLE.
		boolean visible=visibility == VISIBLE && getVisibility() == VISIBLE;
		final Drawable hole=this.hole;
		if(hole != null) {
			hole.setVisible(visible, false);
		}
		final Drawable thumb=this.thumb;
		if(thumb != null) {
			thumb.setVisible(visible, false);
		}
	}

	@Override protected boolean verifyDrawable (Drawable dr) {
		// Accepting the thumb and hole lets their animations and invalidations run through this
		// view.
		return dr != null && (dr == thumb || dr == hole) || super.verifyDrawable(dr);
	}
	
	@Override protected void drawableStateChanged () {
		// Pushes the view's drawable state to the label colour and to both drawables, so pressed
		// and focused looks follow the view.
		super.drawableStateChanged();
		
		if(textColors.isStateful()) {
			if(updateTextColor()) {
				invalidate();
			}
		}
		final Drawable thumb=this.thumb;
		if(thumb != null && thumb.isStateful()) {
			thumb.setState(getDrawableState());
		}
		final Drawable hole=this.hole;
		if(hole != null && hole.isStateful()) {
			hole.setState(getDrawableState());
		}
	}
	
	@Override public void drawableHotspotChanged (float x, float y) {
		super.drawableHotspotChanged(x, y);
		final Drawable thumb=this.thumb;
		if(thumb != null) {
			thumb.setHotspot(x, y);
		}
		final Drawable hole=this.hole;
		if(hole != null) {
			hole.setHotspot(x, y);
		}
	}
	
	@Override public void jumpDrawablesToCurrentState () {
		super.jumpDrawablesToCurrentState();
		final Drawable thumb=this.thumb;
		if(thumb != null) {
			UiUtils.jumpToCurrentStateRecursive(thumb);
		}
		final Drawable hole=this.hole;
		if(hole != null) {
			UiUtils.jumpToCurrentStateRecursive(hole);
		}
	}
	/**
	 * @return the index of this {@link LinearKnob}.
	 */
	public int getIndex () {
		return index;
	}
	
	/**
	 * @param index index of this {@link LinearKnob}.
	 */
	public void setIndex (int index) {
		this.index=index;
	}
	
	public void setText (CharSequence text) {
		if(text != null) {
			// A null text becomes an empty string, so measuring, drawing and accessibility never
			// see null.
			this.text=UiUtils.assertNonNull(text.toString());
		} else {
			this.text="";
		}
		requestLayout(); // text can change layout sizes
		invalidate();
	} 
	
	public void setOnLinearKnobChangeListener (OnLinearKnobChangeListener l) {
		this.changeListener=l;
	}
	
	public void setThumb (Drawable thumb) {
		// Passing the current drawable does nothing. The old one is hidden, loses its callback and
		// is unscheduled before the new one is wired. mutate keeps state changes from spreading to
		// other users of the same shared drawable state.
		if(this.thumb != thumb) {
			final Drawable oldThumb=this.thumb;
			if(oldThumb != null) {
				if(isAttachedToWindow()) {
					oldThumb.setVisible(false, false);
				}
				oldThumb.setCallback(null);
				unscheduleDrawable(oldThumb);
			}
			this.thumb=thumb;

			if(thumb != null) {
				if(thumb instanceof RippleDrawable) {
					UiUtils.setRippleForceSoftware((RippleDrawable)thumb);
				}
				thumb.setCallback(this);
				thumb.mutate();
				if(thumb.isStateful()) {
					thumb.setState(getDrawableState());
				}
				if(isAttachedToWindow()) {
					thumb.setVisible(getWindowVisibility() == VISIBLE && isShown(), false);
				}
				// Thumb bounds are placed at once from displayValue; the hole in setHole waits for
				// onSizeChanged instead.
				updateThumbBounds();
			}
			invalidate();
		}
	}
	
	public void setHole (Drawable hole) {
		if(hole != this.hole) {
			final Drawable oldHole=this.hole;
			if(oldHole != null) {
				if(isAttachedToWindow()) {
					oldHole.setVisible(false, false);
				}
				oldHole.setCallback(null);
				unscheduleDrawable(oldHole);
			}
			this.hole=hole;

			if(hole != null) {
				hole.setCallback(this);
				hole.mutate();
				if(hole.isStateful()) {
					hole.setState(getDrawableState());
				}
				if(isAttachedToWindow()) {
					hole.setVisible(getWindowVisibility() == VISIBLE && isShown(), false);
				}
			}
			invalidate();
		}
	}

	public void setValue (float value) {
		// Jumps without animating and without notifying the listener.
		setValueAnimate(value, false, false);
	}

	protected void notifyValueChanged (float newValue, boolean fromUser) {
		// The listener gets only the view and the value; fromUser is not passed on.
		if(changeListener != null) {
			changeListener.onValueChanged(this, newValue);
		}
	}
	
	/**
	 * Set value, maybe animated, maybe notify change listener
	 */
	public void setValueAnimate (float newValue, boolean animate, boolean fromUser) {
		// An equal target returns at once; otherwise it is clamped to 0..1. A change animates only
		// when attached, shown and more than 0.001 away. Example: value 1 and newValue 1.01 pass
		// the inequality, clamp to 1, are too close to animate, and take the jump branch.
		final ValueAnimation animation=this.animation;
		if(value != newValue) {
			newValue=Math.min(1, Math.max(0, newValue));

			if(animate && isAttachedToWindow() && isShown() && Math.abs(value - newValue) > 0.001f) {
				ValueAnimation a=animation;
				if(a == null) {
					this.animation=a=new ValueAnimation();
				} else if(a.isRunning()) {
					//Animation is already running. If its target is close to the new value, let it go, no need to restart
					if(Math.abs(a.endValue - newValue) < 0.001f) {
						return;
					} else {
						a.cancel();
					}
				}
				// The target is stored before the animation starts, so getValue reports it at
				// once. A user change notifies the listener once here with the target, not on each
				// frame.
				value=newValue;
				a.startInternal(500, true, false, displayValue, newValue, true, 100);
				if(fromUser) {
					notifyValueChanged(newValue, true);
				}
			} else {
				if(animation != null) {
					animation.cancel();
				}
				value=newValue;
				// The jump notifies only through applyDisplayValue, and only if the drawn position
				// actually changes.
				applyDisplayValue(newValue, fromUser);
			}
		}
	}
	
	/**
	 * Called from animation or dragging.
	 */
	final void applyDisplayValue (float newValue, boolean fromUser) {
		// Does nothing when the position is unchanged; otherwise clamps, moves the thumb, repaints
		// and notifies when fromUser. Animation frames pass false, so the listener is not called
		// per frame.
		if(displayValue != newValue) {
			newValue=this.displayValue=Math.min(1, Math.max(0, newValue));
			updateThumbBounds();
			invalidate();

			if(fromUser) {
				notifyValueChanged(newValue, false);
			}
		}
	}
	
	
	public float getValue () {
		return value;
	}
	
	private void updateThumbBounds () {
		final Drawable thumb=this.thumb;
		if(thumb != null) {
			int width=thumbWidth;
			int height=thumbHeight;
			// A zero attribute size falls back to the drawable's intrinsic size.
			if(width == 0) {
				width=thumb.getIntrinsicWidth();
			}
			if(height == 0) {
				height=thumb.getIntrinsicHeight();
			}
			// Travel is the height minus thumb, text line, inset and vertical padding. Value 1
			// puts the thumb at top 0. Example: height 300, thumb 40, text 26, inset 10, no
			// padding gives travel 224, and displayValue 0.25 gives top (int)(224 * 0.75) = 168.
			int top=(int)((getHeight() - height - textHeight - verticalInset - getPaddingTop() - getPaddingBottom()) * (1f - displayValue));
			int left=(getWidth() - width) / 2;
			thumb.setBounds(left, top, left + width, top + height);
			// The outline provider reads the thumb, so it has to be refreshed whenever the bounds
			// move.
			invalidateOutline();
		}
	}
	
	@Override protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Thumb position depends on the view height, so it is recomputed on every size change.
		updateThumbBounds();

		final Drawable hole=this.hole;
		if(hole != null) {
			Rect holePadding=UiUtils.sTmpRect;
			hole.getPadding(holePadding);
			final int intrinsicWidth=hole.getIntrinsicWidth();
			// Centres the hole's intrinsic width inside its own padding. It spans vertically from
			// the top padding down to just above the inset and text line.
			final int left=(w - intrinsicWidth - holePadding.left - holePadding.right) / 2 + holePadding.left;
			hole.setBounds(left, holePadding.top + getPaddingTop(), left + intrinsicWidth, h - textHeight - verticalInset - holePadding.bottom - getPaddingBottom());
		}
	}

	@Override protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		int dw=0;
		int dh=0;
		
		final Rect r=UiUtils.sTmpRect;
		//calc the width and height based on the text size
		textPaint.getTextBounds(text, 0, text.length(), r);
		// Width starts from the text's right edge, before the thumb and padding are considered.
		dw=r.right;
		// Height starts as the text line height plus the inset. The taller of the hole and the padded
		// thumb is added below.
		dh=textHeight + verticalInset;

		// The hole width doesn't take part in the measured width
		int holeH=0;
		final Drawable hole=this.hole;
		if(hole != null) {
			hole.getPadding(r);
			hole.getIntrinsicWidth();
			// The hole adds only its padded height to the measurement.
			holeH=hole.getIntrinsicHeight() + r.top + r.bottom;
		}
		
		int imw=0, imh=0;
		final Drawable thumb=this.thumb;
		if(thumb != null) {
			final Rect p=UiUtils.sTmpRect;
			thumb.getPadding(p);

			int w=thumbWidth;
			int h=thumbHeight;

			if(w == 0) {
				w=thumb.getIntrinsicWidth();
			}

			if(h == 0) {
				h=thumb.getIntrinsicHeight();
			}

			imw=w + p.left + p.right;
			imh=h + p.top + p.bottom;

			// The view is as wide as the wider of the label and the padded thumb.
			if(imw > dw) {
				dw=imw;
			}
		}
		dh+=Math.max(holeH, imh);

		dw+=getPaddingLeft() + getPaddingRight();
		dh+=getPaddingTop() + getPaddingBottom();

		// resolveSize keeps the desired size within the parent's measure spec.
		setMeasuredDimension(
			resolveSize(dw, widthMeasureSpec),
			resolveSize(dh, heightMeasureSpec)
		);
	}

	@Override protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);

		final Drawable hole=this.hole;
		if(hole != null) {
			hole.draw(canvas);
		}
		if(thumb != null) {
			thumb.draw(canvas);
		}
		//draw text
		final float x=getMeasuredWidth() / 2;
		// The baseline is raised by the font's bottom extent, so the lowest descent sits on the
		// bottom padding; x is the centre because the paint uses CENTER alignment.
		final float y=getMeasuredHeight() - getPaddingBottom() - fontMetrics.bottom;
		canvas.drawText(text, x, y, textPaint);
	}
	
	@Override public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean result=true; 
		// While pressed, up/down move the value by 0.01 with animation and consume the key;
		// otherwise default handling applies. DPAD_CENTER is consumed here and acted on in
		// onKeyUp.
		switch(keyCode) {

			case KeyEvent.KEYCODE_DPAD_UP:
				if(isPressed()) {
					setValueAnimate(value + 0.01f, true, true);
					break;
				}
				result=super.onKeyDown(keyCode, event);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if(isPressed()) {
					setValueAnimate(value - 0.01f, true, true);
					break;
				}
				result=super.onKeyDown(keyCode, event);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				break;
			default:
				result=super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}
	
	@Override public boolean onKeyUp (int keyCode, KeyEvent event) {
		boolean result=true;
		switch(keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
				// The centre key toggles pressed, which works as an adjust mode for the up/down
				// keys.
				setPressed(!isPressed());
				invalidate();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Up/down key-ups are consumed only in adjust mode, matching onKeyDown.
				if(isPressed()) {
					break;
				}
				// fall through			
			default:
				result=super.onKeyUp(keyCode, event);
				break;
		}
		return result;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override public boolean onTouchEvent (MotionEvent ev) {
		final boolean result;
		final int state;
		// With no thumb or when disabled, the event is not consumed and touchState is kept.
		if(thumb != null && isEnabled()) {
			ValueAnimation animation=this.animation;
			// Stopping a running animation and taking displayValue as the value makes a touch
			// start from where the thumb is drawn.
			if(animation != null && animation.isRunning()) {
				animation.cancel();
				value=displayValue;
			}
			switch(ev.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					boolean onThumb=false;
					if(thumb != null) {
						int y=(int)ev.getY();
						Rect bounds=thumb.getBounds();
						// Only the vertical position is tested, so any x inside the thumb's row
						// counts as on the thumb.
						if((bounds.top <= y) && (bounds.bottom >= y)) {
							onThumb=true;
						}
					}
					if(onThumb) {
						drawableHotspotChanged(ev.getX(), ev.getY());
						// Stops ancestors from taking the gesture over while the thumb is being
						// dragged.
						getParent().requestDisallowInterceptTouchEvent(true);
						setPressed(true);
						state=1;
						touchStartY=ev.getY();
						// The drag is measured from this start point, so the thumb moves relative
						// to the finger instead of jumping to it.
						touchStartValue=displayValue;
						invalidate();
						result=true;
					} else {
						state=2;
						// A touch outside the thumb presses the hole drawable, not the view.
						setThumbPressed(true);
						result=true;
					}
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					state=0;
					final boolean cancel=ev.getActionMasked() == MotionEvent.ACTION_CANCEL;
					// touchState still holds the previous gesture's state here; it is overwritten
					// only at the end of the method.
					if(touchState == 1) {
						setPressed(false);
						invalidate();
					} else if(touchState == 2) {
						if(!cancel && thumb != null) {
							float y=ev.getY();
							// if y is inside thumb - don't treat that as an attempt to move it somewhere
							Rect bounds=thumb.getBounds();
							if(DeviceQuirks.hapticFeedbackEnabled) {
								performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							}
							if(y < bounds.top) {
								// Steps 0.05 toward the tap and snaps to the 0.05 grid:
								// displayValue 0.42 gives round(0.47 * 20) = 9, so 0.45 above the
								// thumb; below it round(0.37 * 20) = 7, so 0.35.
								setValueAnimate(Math.round((displayValue + 0.05f) * 20) / 20f, true, true);
							} else if(y > bounds.bottom) {
								setValueAnimate(Math.round((displayValue - 0.05f) * 20) / 20f, true, true);
							}
						}
						setThumbPressed(false);
					}
					result=true;
					break;

				case MotionEvent.ACTION_MOVE:
					//drag the knob
					state=touchState;
					// Only a drag that began on the thumb moves it; moves in touchState 2 are
					// ignored until release.
					if(touchState == 1) {
						drawableHotspotChanged(ev.getX(), ev.getY());
						final Drawable thumb=this.thumb;
						if(thumb != null) {
							float dy=ev.getY() - touchStartY;
							int h=thumbHeight;
							if(h == 0) {
								h=thumb.getIntrinsicHeight();
							}
							// Dragging the thumb's travel covers the whole range. With height 300,
							// thumb 40, text 26, inset 10 and no padding, moving 44.8 px up adds 0.2.
							float value=(-dy / (getHeight() - h - textHeight - verticalInset - getPaddingTop() - getPaddingBottom())) + touchStartValue; // screen->dial value, up->incr
							// atEdge makes one haptic pulse per arrival at an end and is reset
							// once the value is back inside. Overshooting values are clamped by
							// setValueAnimate.
							if((value <= 0) || (value >= 1)) {
								if(!atEdge) {
									if(DeviceQuirks.hapticFeedbackEnabled) {
										performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
									}
									atEdge=true;
								}
							} else {
								atEdge=false;
							}
							// Drag updates jump without animation and reach the listener through
							// applyDisplayValue.
							setValueAnimate(value, false, true);
						}
					}
					result=true;
					break;

				default:
					state=touchState;
					result=true;
					break;
			}
		} else {
			result=false;
			state=touchState;
		}
		touchState=state;
		return result;
	}

	
	private void setThumbPressed (boolean pressed) {
		final Drawable hole=this.hole;
		if(hole != null) {
			// Sets the hole's state directly; the next drawableStateChanged overwrites it with the
			// view's state if the hole is stateful.
			hole.setState(pressed ? PRESSED_ENABLED_STATE_SET : ENABLED_STATE_SET);
			invalidate();
		}
	}
	
	@Override public void onInitializeAccessibilityNodeInfo (AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setText(text);
		// Line and paragraph movement actions are offered only when there is label text.
		if(!UiUtils.isNullOrEmpty(text)) {
			info.addAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
			info.addAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY);
			info.setMovementGranularities(AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH);
		}
	}
	
	/**
	 * Animation frames move only displayValue, without notifying the listener. onEnd applies
	 * endValue whether or not cancelled is set.
	 */
	public final class ValueAnimation extends FrameAnimator {

		protected ValueAnimation () {}
		
		@Override protected final void onUpdate (double value) {
			applyDisplayValue((float)value, false);
		}

		@Override protected final void onEnd (boolean cancelled) {
			applyDisplayValue((float)endValue, false);
		}
	}
	
	public interface OnLinearKnobChangeListener {
		public void onValueChanged (LinearKnob lk, float value);
	}

}
