/*
 * A rotary knob view that keeps a value from 0 to 1 and draws an indicator drawable rotated about
 * the center over a background drawable, between minDegree and maxDegree. Touch drags turn the
 * signed angle between successive touch offsets into value changes. D-pad up/down and trackball
 * moves nudge the value while the knob is pressed, and setValue sets it from code. Each change
 * goes through applyValue, which clamps, redraws and tells the listener whether the user made it.
 * The drawn angle uses secondaryValue, which sits on snapPoint while a drag is inside the snap
 * window; only value survives instance-state saving.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import com.lanvobex.audioplayer.preference.TypedPrefs;

public class RoundKnob extends View {
    /**
     * Called by applyValue only when the clamped value changes.
     */
    private OnRoundKnobChangeListener listener;

    private Drawable knobBackground;
    private Drawable indicatorDrawable;
    /**
     * Center of the padded content area; drawing rotates around it and touch angles are measured
     * from it.
     */
    private float centerX;
    private float centerY;
    /**
     * Extra indicator scale, used only in indicator mode 0 on top of the background's scale.
     */
    private float indicatorScale;
    private boolean snapEnabled;
    /**
     * Mode 0 scales the indicator with the background; modes 1 and 2 keep its intrinsic size and
     * raise it above the bottom; mode 2 also rotates the background.
     */
    private int indicatorMode;
    
    /**
     * Radius in px around the center inside which touches neither start nor continue a drag.
     */
    private int snapRadius;
    /**
     * Value 0 is drawn at minDegree and value 1 at maxDegree, clockwise from the indicator's
     * unrotated position at the bottom.
     */
    private float minDegree = 30;
    private float maxDegree = 330;
    /**
     * Value used for drawing; it equals value except while a drag is snapped.
     */
    private float secondaryValue;
    private float value;

    /**
     * Horizontal trackball motion summed while the knob is pressed; any event not used as a
     * vertical move resets it.
     */
    private float trackballDelta = 0f;
    private boolean dragging = false;
    /**
     * Touch offset from the center at the previous event; each move measures its angle from here
     * and then replaces it.
     */
    PointF downOffset = new PointF();
    PointF moveOffset = new PointF();
    
    /**
     * Set when a drag reaches an end, so the haptic tap plays once per edge hit; cleared when the
     * value moves back inside.
     */
    private boolean hapticEdgeHit = false;
    private float snapPoint;
    /**
     * True while the drag is inside the snap window, so the haptic tap plays only on entering it.
     */
    private boolean snapped;

    public RoundKnob(Context context, AttributeSet attrs) {
        this(context, attrs, com.lanvobex.audioplayer.R.attr.declaredStyle);
    }

    public RoundKnob(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attribute indexes, as read below: 0 background, 1 indicator, 2 indicator scale (default
        // 1), 3 snap enabled, 4 snap point (default 0), 5 indicator mode (default 0).
        TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.RoundKnob, defStyle, 0);
        setKnobBG(a.getDrawable(0));

        indicatorDrawable = a.getDrawable(1);
        if (indicatorDrawable != null) {
            // The callback lets changes to the drawable invalidate this view.
            indicatorDrawable.setCallback(this);
        }

        invalidate();

        indicatorScale = a.getFloat(2, 1.0f);
        snapEnabled = a.getBoolean(3, false);
        snapPoint = a.getFloat(4, 0f);
        indicatorMode = a.getInt(5, 0);

        // these themes always use indicator mode 1
        if (TypedPrefs.theme_id == R.style.Theme_el ||
                TypedPrefs.theme_id == R.style.Theme_el2 ||
                TypedPrefs.theme_id == R.style.Theme_inspired2 ||
                TypedPrefs.theme_id == R.style.Theme_mdc) {
            // Replaces whatever mode the attributes gave.
            indicatorMode = 1;
        }

        a.recycle();

        // The touch and trackball handlers require clickable; focusable lets D-pad keys reach
        // onKeyDown.
        setClickable(true);
        setFocusable(true);
    }

    public void setOnRoundKnobChangeListener(OnRoundKnobChangeListener listener) {
        this.listener = listener;
    }

    public void setKnobBG(Drawable BG) {
        knobBackground = BG;

        if (knobBackground != null) {
            knobBackground.setCallback(this);
            knobBackground.setDither(true);
        }

        invalidate();
    }

    public void setMinDegree(float degree) {
        // A negative min, or one not below the current max, becomes 0; for example, 340 with max
        // 330 gives 0. It is checked against the max in place at the time of the call.
        this.minDegree = degree < 0 || degree >= maxDegree ? 0 : degree;
    }

    public void setMaxDegree(float degree) {
        // A max of 360 or more, or one not above the current min, becomes 359.
        this.maxDegree = degree >= 360 || degree <= minDegree ? 359 : degree;
    }

    public final float getValue() {
        return value;
    }

    public final float getSecondaryValue() {
        return secondaryValue;
    }

    public void setValue(float newValue) {
        // A value set from code also moves the drawn angle and reports userChange false.
        applyValue(newValue, newValue, false);
    }

    private void applyValue(float value, float secondaryValue, boolean userChange) {
        value = Math.max(0, Math.min(1, value));
        secondaryValue = Math.max(0, Math.min(1, secondaryValue));
        
        // Only a change of value counts; a call that changes just secondaryValue is dropped
        // without a redraw.
        if (this.value != value) {
            this.value = value;
            this.secondaryValue = secondaryValue;

            invalidate();

            if (listener != null) {
                listener.onValueChanged(this, value, userChange);
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Passes pressed and other states to stateful drawables so they can show them.
        if (knobBackground != null && knobBackground.isStateful()) {
            knobBackground.setState(getDrawableState());
        }
        if (indicatorDrawable != null && indicatorDrawable.isStateful()) {
            indicatorDrawable.setState(getDrawableState());
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw = 0;
        int dh = 0;
        if (knobBackground != null) {
            // The wanted size is the background's intrinsic size plus padding, resolved against
            // the parent's specs; without a background it is the padding alone.
            dw = knobBackground.getIntrinsicWidth();
            dh = knobBackground.getIntrinsicHeight();
        }

        dw += getPaddingLeft() + getPaddingRight();
        dh += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(resolveSize(dw, widthMeasureSpec),
                resolveSize(dh, heightMeasureSpec));
    }

    //////////////////////////////

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int availableWidth = w - (getPaddingLeft() + getPaddingRight());
        int availableHeight = h - (getPaddingTop() + getPaddingBottom());

        centerX = availableWidth / 2f;
        centerY = availableHeight / 2f;
        // Example: a 200 px content width at density 2 gives (int)(0.5 + 0.01 * 200 * 2) = 4 px.
        snapRadius = (int) (0.5f + 0.01f * availableWidth * UiUtils.density);
        
        if (knobBackground != null) {
            // Fits the background into the content box at its own aspect ratio and centers it
            // along the longer side.
            final float ratio = ((float) knobBackground.getIntrinsicWidth() / knobBackground.getIntrinsicHeight());

            int left, top, right, bottom;
            
            if (availableWidth > availableHeight) {
                // Example: 300x200 content with a square background gives width 200 and left (300
                // - 200) / 2 = 50, so the bounds are 50,0 to 250,200.
                right = left = (int) (availableHeight * ratio);
                left = (availableWidth - left) / 2;        
                right += left;
                
                bottom = top = 0;
                bottom = availableHeight;    

            } else {
                left = right = 0;
                right = availableWidth;
                
                bottom = top = (int) (availableWidth / ratio);
                top = (availableHeight - top) / 2;
                bottom += top;
            }
            
            // Ratio of drawn to intrinsic background width, used to scale the indicator and its
            // gap.
            float scaleFactor = (float)(right - left) / knobBackground.getIntrinsicWidth();
            Rect bgBounds = new Rect(left, top, right, bottom);
            knobBackground.setBounds(bgBounds);
            
            if (indicatorDrawable != null) {
                if (indicatorMode == 0) {
                    // Mode 0: the scaled indicator is centered horizontally with its bottom on the
                    // background's bottom.
                    right = (int) (indicatorDrawable.getIntrinsicWidth() * scaleFactor * indicatorScale);
                    bottom = (int) (indicatorDrawable.getIntrinsicHeight() * scaleFactor * indicatorScale);
                    left = bgBounds.centerX() - right / 2;
                    top = bgBounds.bottom - bottom;
                    right += left;
                    bottom += top;
                    indicatorDrawable.setBounds(left, top, right, bottom);

                } else if (indicatorMode == 1 || indicatorMode == 2) {
                    right = indicatorDrawable.getIntrinsicWidth();
                    bottom = indicatorDrawable.getIntrinsicHeight();

                    // space between the indicator and the bottom of the background
                    int indicatorSpaceHeight_0578;
                    // Example: scaleFactor 1 at density 2 gives round((12 - 7) * 2) = 10 px above
                    // the bottom.
                    indicatorSpaceHeight_0578 = Math.round((12 * scaleFactor - 7) * UiUtils.density);
                    
                    left = bgBounds.centerX() - right/2;
                    top = bgBounds.bottom - bottom - indicatorSpaceHeight_0578;
                    right += left;
                    bottom += top;
                    indicatorDrawable.setBounds(left, top, right, bottom);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // Bounds and center are in content coordinates, so the padding is applied once here.
        canvas.translate(getPaddingLeft(), getPaddingTop());

        float angle;
        // Example: with the default 30 to 330 range, secondaryValue 0.5 gives 30 + 0.5 * 300 =
        // 180, with the indicator pointing straight up.
        angle = minDegree + (secondaryValue) * (maxDegree - minDegree);

        if (knobBackground != null) {
            // Rotating by angle - minDegree leaves the background unrotated at value 0.
            if (indicatorMode == 2) {
                canvas.save();
                canvas.rotate(angle - minDegree, centerX, centerY); // the background rotates too
                knobBackground.draw(canvas);
                canvas.restore();

            } else {
                knobBackground.draw(canvas);
            }
        }

        if (indicatorDrawable != null) {
            canvas.rotate(angle, centerX, centerY);
            indicatorDrawable.draw(canvas);
        }

        canvas.restore();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        
        switch(keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
            // Up/down only adjust the value while the knob is pressed, which D-pad center toggles
            // in onKeyUp; each press moves 0.01 before clamping.
            if (isPressed()) {
                float t = value + 0.01f;
                applyValue(t, t, true);
                return handled;
            }
            break;

        case KeyEvent.KEYCODE_DPAD_DOWN:
            if (isPressed()) {
                float t = value - 0.01f;
                applyValue(t, t, true);
                return handled;
            }
            break;

        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Center down is consumed here; its action happens on key up.
            return handled;

        default:
            break;
        }

        handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch(keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            // While pressed, up/down key-ups are consumed, matching the key-down handling.
            if (isPressed()) {
                break;
            }
            handled = super.onKeyUp(keyCode, event);
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
            // Toggles adjust mode and redraws so the pressed drawable state shows.
            setPressed(!isPressed());
            invalidate();
            break;
        default:
            handled = super.onKeyUp(keyCode, event);
            break;
        }

        return handled;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        boolean handled = false;
        // Without both drawables or clickable, false is returned and the base class never sees the
        // event.
        if (knobBackground != null && indicatorDrawable != null && isClickable()) {
            int action = event.getAction();
            switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (isPressed()) {
                    // A vertical move counts only while the summed horizontal motion stays under
                    // 0.5; a y of -1 raises the value by 1/16 = 0.0625.
                    trackballDelta += event.getX();
                    if (Math.abs(trackballDelta) < 0.5f) {
                        float t = value - event.getY() / 16f;
                        applyValue(t, t, true);
                        handled = true;
                        break;
                    }
                }
                // too much horizontal movement, handled as a regular trackball event

            default:
                // Reached by non-move events and by moves not used above; both reset the
                // horizontal sum.
                trackballDelta = 0f;
                handled = super.onTrackballEvent(event);
            }

        }

        return handled;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        if (knobBackground != null && indicatorDrawable != null && isClickable()) {
            int action = event.getAction();
            // Touch position in the padded content coordinates that centerX and centerY use.
            final float touchX = event.getX() - getPaddingLeft();
            final float touchY = event.getY() - getPaddingTop();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Touches within snapRadius of the center don't start a drag, since tiny
                    // offsets there give large, jumpy angles.
                    if (distance(centerX, centerY, touchX, touchY) >= snapRadius) {
                        // keep the parent from intercepting the drag
                        getParent().requestDisallowInterceptTouchEvent(true);                        
                        setPressed(true);
                        dragging = true;
                        downOffset.x = touchX - centerX;
                        downOffset.y = touchY - centerY;
                        invalidate();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (dragging && distance(centerX, centerY, touchX, touchY) >= snapRadius) {
                        moveOffset.x = touchX - centerX;
                        moveOffset.y = touchY - centerY;

                        // signed angle between the previous and the current touch offset
                        final double angle = Math.atan2(downOffset.x * moveOffset.y - downOffset.y * moveOffset.x,
                                downOffset.x * moveOffset.x + downOffset.y * moveOffset.y);
                        // atan2 of the cross and dot products gives the signed angle between the
                        // previous and current offsets, from -180 to 180 degrees. Since screen y
                        // points down, a positive angle is a clockwise turn.
                        final float angleDegrees = (float) (57.29577951308232 * angle);
                        // Caps each event at 30 degrees, so a jump across the knob can't swing the
                        // value far.
                        float deltaDegrees = Math.min(Math.max(angleDegrees, -30f), 30f);

                        // Example: 15 degrees over the default 300 degree range adds 0.05.
                        float newValue = (value + ( deltaDegrees / (maxDegree - minDegree)));
                        float secondaryValue;

                        if (!(newValue <= 0) && !(newValue >= 1)) {
                            hapticEdgeHit = false;

                            if (snapEnabled) {
                                // Snap window of ±0.02: with snapPoint 0.5, a raw 0.51 is drawn at
                                // 0.5 while value stays 0.51.
                                if (newValue >= (snapPoint - 0.02f) && newValue <= (snapPoint + 0.02f)) {
                                    secondaryValue = snapPoint;

                                    if (!snapped) {
                                        if (DeviceQuirks.hapticFeedbackEnabled) {
                                            performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                                        }

                                        snapped = true;
                                    }
                                    
                                } else {
                                    if (snapped) {
                                        snapped = false;
                                    }
                                    
                                    secondaryValue = newValue;
                                }

                            } else {
                                secondaryValue = newValue;
                            }

                        } else {
                            if (!hapticEdgeHit) {
                                hapticEdgeHit = true;
                                if (DeviceQuirks.hapticFeedbackEnabled) {
                                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                                }

                            }

                            // Beyond an end, applyValue clamps both values to that end.
                            secondaryValue = newValue;
                        }

                        applyValue(newValue, secondaryValue, true);

                        // The next move is measured from this one, so the angles add up turn by
                        // turn.
                        downOffset.x = moveOffset.x;
                        downOffset.y = moveOffset.y;
                    }
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        setPressed(false); 
                        dragging = false;
                    }
                    invalidate();
                    break;

            }
            
            // Every event is consumed once the drawables are present and the view is clickable,
            // including downs near the center.
            handled = true;
        }

        return handled;
    }

    private static final float distance(float x1, float y1, float x2, float y2) {
        final float x = x2 - x1;
        final float y = y2 - y1;
        return (float) Math.sqrt(x*x + y*y);
    }

    /**
     * Holds only value; on restore, setValue makes secondaryValue equal to it.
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
         * The framework uses CREATOR to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.value = value;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the state written by onSaveInstanceState above; setValue notifies the listener
        // with userChange false when the value differs.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        setValue(ss.value);
    }

    public interface OnRoundKnobChangeListener {
        /**
         * userChange is true for touch, key and trackball changes and false for setValue and
         * restore.
         */
        void onValueChanged(RoundKnob knob, float value, boolean userChange);
    }
}
