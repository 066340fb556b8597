/*
 * A checkable Button that keeps its own checked flag and adds state_checked to its drawable state,
 * so state-list drawables follow it. A button drawable is drawn over the normal button content, as
 * wide as the padded area and at its intrinsic height. It is placed by a gravity that defaults to
 * centre-horizontal and bottom. Both drawables get the view's state, visibility and invalidation
 * callbacks. A click toggles the state before the normal click handling runs. The checked state
 * survives save and restore through SavedState.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;

import com.lanvobex.audioplayer.R;

/**
 * A checkable button that draws a button drawable and an image drawable.
 */
@Deprecated
public class ToggleButton extends Button implements Checkable {
	
	
	//--------------------------------------------------------------------------
	private static final int[] CHECKED_STATE_SET = {
		android.R.attr.state_checked
	};

    /**
     * Returned by isChecked; shown code changes it only in setChecked.
     */
    private boolean checked;
	
	private OnCheckedChangeListener onCheckedChangeListener;
	
    private boolean notifying;
    
	private Drawable buttonDrawable;
	/**
	 * The last resource id given to setButtonDrawable(int), so passing the same nonzero id again
	 * skips reloading.
	 */
	private int buttonDrawableResId;
	
	private Drawable imageDrawable;
	
	/**
	 * Positions the button drawable inside the padded content rectangle; it is read from attribute
	 * index 4.
	 */
	private int gravity;
    /**
     * Both rectangles are reused on every draw, so onDraw allocates nothing.
     */
    private Rect drawBounds = new Rect();
    private Rect contentRect = new Rect();
    
    public interface OnCheckedChangeListener {
    }
    
    
    public ToggleButton(Context context) {
        this(context, null);
	}
    
    public ToggleButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
	}
    
    public ToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Indexes read below are 0 checked, 1 button drawable, 2 image drawable and 4 gravity,
        // with defStyle as the default style attribute.
        TypedArray a =
            context.obtainStyledAttributes(attrs, R.styleable.ToggleButton, defStyle, 0);
        
        Drawable d = a.getDrawable(1);
		if (d != null) {
			setButtonDrawable(d);
		}
		
		d = a.getDrawable(2);
		if (d != null) {
			setImageDrawable(d);
		}
        
        gravity = a.getInteger(4, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        
        // This runs after both drawables are set, so the refresh it triggers reaches them; a false
        // value is no change and does nothing.
        setChecked(a.getBoolean(0, false));

        a.recycle();
	}	

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		// With neither drawable there is nothing to update, so the invalidate is skipped too.
		if (buttonDrawable == null && imageDrawable == null) {
			return;
		}

		// Set the state of the Drawable
		// Drawable may be null when checked state is set from XML, from the constructor
		int[] myDrawableState = getDrawableState();
		if (buttonDrawable != null) {
			buttonDrawable.setState(myDrawableState);
		}
		if (imageDrawable != null) {
			imageDrawable.setState(myDrawableState);
		}

		// Redraws so the drawables' new state images appear.
		invalidate();
	}
	
    @Override
	public boolean isChecked() {
		return checked;
	}

	public void noop() {
	}
    
	@Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (buttonDrawable != null) {
        	buttonDrawable.jumpToCurrentState();
        }   
        if (imageDrawable != null) {
        	imageDrawable.jumpToCurrentState();
        }   
    }
	
	@Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so that merging state_checked fits in the array super
        // returns.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		final int right = getWidth() - getPaddingRight();
		final int left = getPaddingLeft();
		final int bottom = getHeight() - getPaddingBottom();
		final int top = getPaddingTop();
			

		contentRect.set(left, top, right, bottom);
		Drawable drawable = buttonDrawable;
		if (drawable != null) {
			int height = drawable.getIntrinsicHeight();
			
			// For example, content of 0,0 to 100,60 with a 20 px drawable and BOTTOM gravity gives
			// bounds of 0,40 to 100,60.
			Gravity.apply(gravity, contentRect.width(), height, contentRect, drawBounds);
			drawable.setBounds(drawBounds);
			drawable.draw(canvas);		
		}
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable p) {
		// The cast requires the Parcelable built by onSaveInstanceState; any other type throws
		// ClassCastException.
		ToggleButton.SavedState ss = (ToggleButton.SavedState) p;

		super.onRestoreInstanceState(ss.getSuperState());
		setChecked(ss.checked);
		requestLayout();
	}

    @Override
	public Parcelable onSaveInstanceState() {
		// Force our ancestor class to save its state
		setFreezesText(true);
		Parcelable superState = super.onSaveInstanceState();
		// The super state is wrapped so that both it and the checked flag travel in one
		// Parcelable.
		ToggleButton.SavedState ss = new ToggleButton.SavedState(superState);

		ss.checked = isChecked();
		return ss;
	}
    
    @Override
    public boolean performClick() {
    	// Toggling first means click listeners called by super already see the new checked state.
    	toggle();
    	return super.performClick();
    }
	
	public void setButtonDrawable(int resId) {
        // An id of 0 is always processed; it resolves to a null drawable, which leaves the current
        // drawable in place.
        if (resId != 0 && resId == buttonDrawableResId) {
        	return;        
        }

        buttonDrawableResId = resId;
		Drawable d = null;
		if (buttonDrawableResId != 0) {
			d = getResources().getDrawable(buttonDrawableResId);
		}
		setButtonDrawable(d);
    }
	
	public void setButtonDrawable(Drawable d) {
        // A null drawable changes nothing but still refreshes the drawable state below.
        if (d != null) {
            if (buttonDrawable != null) {
            	// Clearing the callback and unscheduling stop the old drawable from invalidating
            	// or animating this view.
            	buttonDrawable.setCallback(null);
                unscheduleDrawable(buttonDrawable);
            }
            d.setCallback(this);
            d.setState(getDrawableState());
            d.setVisible(getVisibility() == VISIBLE, false);
            buttonDrawable = d;
            buttonDrawable.setState(null);
            // Both setters set the minimum height, so whichever drawable was set last decides it.
            setMinHeight(buttonDrawable.getIntrinsicHeight());         
        }
        // refreshDrawableState leads to drawableStateChanged, which pushes the current state onto
        // the drawables.
        refreshDrawableState();
	}
	
	@Override
	public void setChecked(boolean checked) {
        // Setting the same value again is a no-op with no state refresh.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            
            if (notifying) {
                return;
            }
            
            notifying = true;
            notifying = false;
        }
	}
	
	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawables(left, top, right, bottom);
	}
	
	public void setImageDrawable(Drawable d) {
        if (d != null) {
            if (imageDrawable != null) {
            	imageDrawable.setCallback(null);
                unscheduleDrawable(imageDrawable);
            }
            d.setCallback(this);
            d.setState(getDrawableState());
            d.setVisible(getVisibility() == VISIBLE, false);
            imageDrawable = d;
            imageDrawable.setState(null);
            setMinHeight(imageDrawable.getIntrinsicHeight());
        }
        refreshDrawableState();
	}
	
	
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
	    onCheckedChangeListener = listener;
	}
    
	 /**
     * <p>Inverts the checked state of the button.</p>
     */
    @Override
	public void toggle() {
        setChecked(!checked);
    }

    @Override
	protected boolean verifyDrawable(Drawable who) {
        // Accepting both drawables lets their invalidations and scheduled animation frames act on
        // this view.
        return super.verifyDrawable(who) || who == buttonDrawable || who == imageDrawable;
    }
	
	
    /**
     * Carries the checked flag next to the TextView state from super.
     */
    static class SavedState extends View.BaseSavedState {
    	boolean checked;

    	/**
    	 * Constructor called from {@link ToggleButton#onSaveInstanceState()}
    	 */
    	SavedState(Parcelable superState) {
    		super(superState);
    	}

    	/**
    	 * Constructor called from {@link #CREATOR}
    	 */
    	SavedState(Parcel in) {
    		super(in);
    		// The read must come right after super's data, in the same order as writeToParcel;
    		// readValue returns the boxed Boolean written there.
    		checked = (Boolean)in.readValue(null);
    	}

    	@Override
    	public void writeToParcel(Parcel out, int flags) {
    		super.writeToParcel(out, flags);
    		out.writeValue(checked);
    	}

    	@Override
    	public String toString() {
    		return "CompoundButton.SavedState{"
    		+ Integer.toHexString(System.identityHashCode(this))
    		+ " checked=" + checked + "}";
    	}

    	public void noop() {
		}

		/**
		 * Parcel uses this to rebuild SavedState instances on restore.
		 */
		public static final Parcelable.Creator CREATOR =
    		new Parcelable.Creator() {
    		@Override
    		public final Object createFromParcel(Parcel in) {
    			return new ToggleButton.SavedState(in);
    		}

    		public void noop() {
    		}

    		@Override
    		public final Object[] newArray(int size) {
    			return new ToggleButton.SavedState[size];
    		}
    	};
    }	
    
}
