/*
 * A vertical slider view that draws a hole drawable as its track, a thumb drawable placed by a
 * value clamped to 0..1, and a centred text label along the bottom. Value changes from setValue,
 * touch, D-pad and trackball all pass through applyValue, which clamps the value, moves the thumb,
 * redraws and tells the listener whether the change came from the user. Thumb and hole bounds are
 * derived from the view size and the shared labelHeight, so the thumb's travel stops above the
 * label. The value is kept across instance state save and restore through SavedState.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import unnamed.DeviceQuirks;
import unnamed.UiUtils;
import com.lanvobex.audioplayer.R;

public class LinearKnob extends View {
    Drawable hole;

    private Drawable thumb;

    private boolean dragStarted;
    private boolean tracking;
    private OnValueChangeListener listener;
    private float value;

    private float downX;
    private float downY;
    private float startValue;

    private String text;
    private Paint paint = new Paint();
    private float trackballDeltaX = 0;
    /**
     * Horizontal distance a drag must exceed before touch handling is handed back to the parent.
     */
    private final int touchSlop;
    /**
     * Set while a drag sits at 0 or 1, so haptic feedback fires once on reaching a limit and not
     * on every move there.
     */
    private boolean atLimit;
    private Handler handler;

    private int labelHeight;

    private int index;

    public LinearKnob(Context context, AttributeSet attrs) {
        this(context, attrs, 2130772139);
    }

    public final int getIndex() {
        return index;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public void setText(final CharSequence text) {
        if(text != null) {
            this.text = text.toString();
        }
    }

    public void setOnLinearKnobChangeListener(final OnValueChangeListener listener) {
        this.listener = listener;
    }

    public LinearKnob(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        handler = new Handler();

        {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.null__2, defStyle, 0);
            setThumb(a.getDrawable(0));
            setHole(a.getDrawable(1));
            // The listener is still null here, so this initial value raises no callback; thumb
            // bounds are recomputed in onSizeChanged once the view has a size.
            setValue(a.getFloat(3, 0));

            a.recycle();
        }
        {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.i, defStyle, 0);
            setText(a.getText(6));
            final int textSize = a.getDimensionPixelSize(1, 20);
            final int labelColor = a.getColor(4, 0xffffffff);
            paint.setAntiAlias(true);
            paint.setTypeface(switch(a.getInteger(3, 0)) {
                case 1: {
                    yield Typeface.DEFAULT_BOLD;
                }
                default: {
                    yield Typeface.DEFAULT;
                }
            });
            paint.setTextSize(textSize);
            paint.setColor(labelColor);
            paint.setTextAlign(Paint.Align.CENTER);
            a.recycle();
        }

        Rect bounds = new Rect();
        paint.getTextBounds("A", 0, 1, bounds);
        // Reserved label band is twice the height of a capital letter in the label paint; thumb
        // travel and hole bounds both subtract it.
        labelHeight = bounds.height() * 2;

        // Scaled by the display density and rounded to the nearest pixel. For example, a factor of 1.5
        // gives 48.
        touchSlop = (int)(32 * UiUtils.density + 0.5);

        setFocusable(true);
    }

    public void setThumb(final Drawable thumb) {
        this.thumb = thumb;
        if(this.thumb != null) {
            this.thumb.setCallback(this);
            updateThumbBounds();
        }
        invalidate();
    }

    public void setHole(final Drawable hole) {
        this.hole = hole;
        if(this.hole != null) {
            this.hole.setCallback(this);
        }
        invalidate();
    }

    public void setValue(final float value) {
        applyValue(value, false);
    }

    private void applyValue(final float value, final boolean fromUser) {
        // Out-of-range input is clamped rather than rejected, and the listener hears only real
        // changes, so setting the same value twice notifies once.
        final float newValue = Math.min(1, Math.max(0, value));
        if(this.value != newValue) {
            this.value = newValue;
            updateThumbBounds();
            invalidate();
            if(listener != null) {
                listener.onValueChanged(this, newValue, fromUser);
            }
        }
    }

    private void updateThumbBounds() {
        if(thumb != null) {
            // Value 1 puts the thumb at the top and 0 at the bottom of the travel. With height
            // 200, thumb 40 and label 20 the travel is 140, so value 0.5 gives top 70.
            final int thumbTop = (int)((getHeight() - thumb.getIntrinsicHeight() - labelHeight) * (1 - value));
            final int thumbWidth = thumb.getIntrinsicWidth();
            final int thumbLeft = (getWidth() - thumbWidth) / 2;
            thumb.setBounds(thumbLeft, thumbTop, thumbLeft + thumbWidth, thumbTop + thumb.getIntrinsicHeight());
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateThumbBounds();
        if(hole != null) {
            final int holeWidth = hole.getIntrinsicWidth();
            final int holeLeft = (w - holeWidth) / 2;
            // The hole is inset by a quarter of the thumb height at both ends. With a 40 px thumb,
            // it starts 10 px from the top and ends 10 px above the label band.
            final int holeTop = thumb == null ? 0 : thumb.getIntrinsicHeight() / 4;
            hole.setBounds(holeLeft, holeTop, holeLeft + holeWidth, h - labelHeight - holeTop);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // thumb size is not accounted for
        int width = 0;
        int height = 0;
        // Without a hole, the measured size is the padding alone.
        if(hole != null) {
            width += hole.getIntrinsicWidth();
            height += hole.getIntrinsicHeight();
        }
        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(
            resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if(hole != null) {
            hole.draw(canvas);
        }

        if(thumb != null) {
            thumb.draw(canvas);
        }

        if(text != null) {
            // The label is centred horizontally, and its baseline sits a quarter of the label band
            // above the bottom padding.
            canvas.drawText(text, getMeasuredWidth() / 2,
                getMeasuredHeight() - (labelHeight / 4) - getPaddingBottom(), paint);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful drawables are updated, so pressed and focused looks follow the view's
        // state.
        if(thumb != null && thumb.isStateful()) {
            thumb.setState(getDrawableState());
        }

        if(hole != null && hole.isStateful()) {
            hole.setState(getDrawableState());
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean dispatch = true;

        switch(keyCode) {
            // While the knob is pressed, up and down nudge the value by 0.01 and consume the key;
            // when not pressed, the key goes to the default handling.
            case KeyEvent.KEYCODE_DPAD_UP: {
                if(isPressed()) {
                    applyValue(value + .01f, true);
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if(isPressed()) {
                    applyValue(value - .01f, true);
                    return true;
                }
                break;
            }

            case KeyEvent.KEYCODE_DPAD_CENTER: {
                // Center is consumed on key down; on key up it toggles the pressed state, which
                // enables the arrow-key and trackball adjustment.
                return true;
            }
        }
        if(dispatch) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean dispatch = true;

        switch(keyCode) {
            // When pressed, the arrow release is consumed with dispatch left true; otherwise
            // control falls into the default branch.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                if(isPressed()) {
                    break;
                }
            }
            default: {
                dispatch = super.onKeyUp(keyCode, event);
                break;
            }

            case KeyEvent.KEYCODE_DPAD_CENTER: {
                setPressed(!isPressed());
                invalidate();
                break;
            }
        }
        return dispatch;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if(thumb == null)
            return false;
        switch(event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                // Vertical trackball motion moves the value only while the accumulated horizontal
                // motion stays under half a unit. Any other event resets the accumulator and goes
                // to the default handling.
                if(isPressed()) {
                    trackballDeltaX += event.getX();
                    if(Math.abs(trackballDeltaX) < 0.5f) {
                        // Trackball Y grows downward, so it is subtracted; a move of 1.6 lowers
                        // the value by 0.1.
                        applyValue(value - event.getY() / 16, true);
                        return true;
                    }
                    break;
                }
            }
        }
        trackballDeltaX = 0;
        return super.onTrackballEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(thumb == null)
            return false;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // The parent may not intercept from the start of the gesture, so a vertical drag
                // is not taken over by a scrolling container.
                getParent().requestDisallowInterceptTouchEvent(true);
                dragStarted = false;
                final int y = (int)event.getY();
                boolean scrollbarDragged = false;
                Rect rect = thumb.getBounds();
                // A hit is tested on the vertical extent of the thumb only, so a touch at any X in
                // that band starts a drag.
                if(rect.top <= y && rect.bottom >= y) {
                    scrollbarDragged = true;
                }
                if(scrollbarDragged) {
                    setPressed(true);
                    tracking = true;
                    downY = event.getY();
                    downX = event.getX();
                    // The drag is measured against the value at touch-down, not the previous move.
                    startValue = value;
                    invalidate();
                } else {
                    final float touchY = event.getY();
                    Rect r = thumb.getBounds();
                    if(DeviceQuirks.hapticFeedbackEnabled) {
                        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    }

                    if(touchY < r.top) {
                        // A tap above or below the thumb steps 0.05 toward the touch and snaps to
                        // the nearest multiple of 0.05. For example, 0.42 tapped above gives
                        // round(9.4)/20 = 0.45.
                        applyValue(Math.round((value + 0.05f) * 20) / 20f, true);
                    } else if(touchY > r.bottom) {
                        applyValue(Math.round((value - 0.05f) * 20) / 20f, true);
                    }
                    if(hole != null && hole.isStateful()) {
                        // The hole shows a pressed state for about 100 ms as tap feedback, then
                        // resets to the empty state and redraws.
                        hole.setState(PRESSED_ENABLED_STATE_SET);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(hole != null && hole.isStateful()) {
                                    hole.setState(new int[0]);
                                    invalidate();
                                }
                            }
                        }, 100);
                    }

                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // fall through
            }
            case MotionEvent.ACTION_CANCEL: {
                // A tap that did not start on the thumb never set pressed, so only a tracked drag
                // clears it here.
                if(tracking) {
                    setPressed(false);
                    tracking = false;
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if(tracking) {
                    final float y = event.getY() - downY;
                    final float x = event.getX() - downX;

                    // Once horizontal movement passes the slop, interception is handed back to the
                    // parent so it can take the horizontal gesture. dragStarted limits this to
                    // once per gesture.
                    if(!dragStarted && Math.abs(x) > touchSlop) {
                        dragStarted = true;
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }

                    // Computed from the value at touch-down rather than added step by step, so
                    // repeated moves do not accumulate rounding. With height 200, thumb 40 and
                    // label 20, dragging up 70 px adds 0.5.
                    float newValue = startValue - y / (getHeight() - thumb.getIntrinsicHeight() - labelHeight);

                    // Values at or past the ends still reach applyValue, which clamps them to 0 or
                    // 1.
                    if(newValue <= 0 || newValue >= 1) {
                        if(!atLimit) {
                            if(DeviceQuirks.hapticFeedbackEnabled) {
                                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                            }
                            atLimit = true;
                        }
                    } else {
                        atLimit = false;
                    }

                    applyValue(newValue, true);

                }
                break;
            }
        }
        // Every event is reported as handled while a thumb exists, so the gesture keeps coming to
        // this view.
        return true;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState ss = new SavedState(superState);
        ss.value = value;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState above.
        final SavedState ss = (SavedState)state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Going through setValue re-clamps the value and reports it to the listener as not from
        // the user.
        setValue(ss.value);
    }

    /**
     * Stores the knob value after the parent view's state; the parcel constructor reads it back in
     * the same order.
     */
    static class SavedState extends BaseSavedState {
        float value;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            value = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(value);
        }

        /**
         * Rebuilds SavedState from a parcel, as the Parcelable mechanism requires of a public
         * static CREATOR field.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public Object[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public interface OnValueChangeListener {
        /**
         * fromUser is true for touch, key and trackball changes and false for setValue and
         * restore.
         */
        public void onValueChanged(LinearKnob linearKnob, float value, boolean fromUser);
    }
}
