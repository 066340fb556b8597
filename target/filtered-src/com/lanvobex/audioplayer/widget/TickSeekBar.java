package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.Nullable;

/**
 * SeekBar that draws its tick mark drawable at every step except the current progress: {@link #setTickMark(Drawable)} {@link #getTickMark()}
 */
public class TickSeekBar extends SeekBar {
    @Nullable private Drawable tickMark;

    public TickSeekBar(Context context) {
        this(context, null, android.R.attr.seekBarStyle);
    }

    public TickSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public TickSeekBar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public TickSeekBar(Context context, AttributeSet attrs, int defStyle, int styleResId) {
    	super(context, attrs, defStyle, styleResId);

    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TickSeekBar, defStyle, styleResId);
    	setTickMark(a.getDrawable(0));
    	a.recycle();
    }

    @Override
    public void setTickMark(Drawable tickMark) {
        // Clears the old drawable's callback so it stops invalidating this view.
        if (this.tickMark != null) {
            this.tickMark.setCallback(null);
        }

        this.tickMark = tickMark;

        if (tickMark != null) {
            tickMark.setCallback(this);
            if (tickMark.isStateful()) {
                // Brings a stateful drawable up to this view's state at once.
                tickMark.setState(getDrawableState());
            }
        }

        invalidate();
    }

    @Override
    public Drawable getTickMark() {
        return tickMark;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Lets the tick drawable invalidate and animate through this view.
        return who == tickMark || super.verifyDrawable(who);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (tickMark != null) tickMark.jumpToCurrentState();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        Drawable progressDrawable = tickMark;

        if ((progressDrawable != null) && progressDrawable.isStateful()) {
            boolean changed = progressDrawable.setState(getDrawableState());
            if (changed) {
            	invalidateDrawable(progressDrawable);
            }
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

    	Drawable tick = tickMark;
    	if(tick == null) {
    		return;
    	}

    	int max = getMax();
    	// With max 0 or 1 no ticks are drawn.
    	if(max <= 1) {
    		return;
    	}

		int w = tick.getIntrinsicWidth();
		int h = tick.getIntrinsicHeight();
		// A negative intrinsic size means none; the tick then gets a 2x2 box centred on its point.
		int halfW = w >= 0 ? w / 2 : 1;
		int halfH = h >= 0 ? h / 2 : 1;
		tick.setBounds(-halfW, -halfH, halfW, halfH);

		// Ticks run from the left padding at equal steps. Example: width 200, padding 10 each
		// side, max 9 gives 180 / 9 = 20 px, so ten ticks from 0 to 180.
		float gap = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / max;
		int save = canvas.save();
		canvas.translate(getPaddingLeft(), getHeight() / 2);
		int curProgress = getProgress();
		for (int i = 0; i <= max; i++) {
			// No tick is drawn at the current progress.
			if (i != curProgress) {
				tick.draw(canvas);
			}
			canvas.translate(gap, 0);
		}

		// Undoes the translations made in the loop.
		canvas.restoreToCount(save);
    }
}
