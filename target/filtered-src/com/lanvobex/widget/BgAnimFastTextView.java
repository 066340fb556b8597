package com.lanvobex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.FrameAnimator;
import unnamed.UiUtils;

@Deprecated
public class BgAnimFastTextView extends FastTextView {

	private TextAnimator animator;

	private int animDuration;

	public BgAnimFastTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public BgAnimFastTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineBackground, defStyle, defStyleRes);

		// Only the duration is read here: index 2, default 150 ms.
		animDuration = a.getInteger(2, 150);

		a.recycle();
	}

	@Override
	protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.start();
        }
		super.onDetachedFromWindow();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		if (visibility != VISIBLE && animator != null) {
			// TODO are we in UI thread here?
			animator.start();
		}
	}

	@Override
	protected final void layoutVertically(int width, int a, int b) {
		super.layoutVertically(width, a, b);

		Drawable bg = lineBackground;
		// Animates only with a positive duration, at least one line and a background; bounds
		// follow the first line only.
		if (animDuration > 0 && lineCount > 0 && bg != null && lines != null) {
			FastTextView.TextLine fl = lines[0];
			// Adding 0.5f rounds non-negative coordinates to the nearest pixel.
			int top = (int)(fl.top + 0.5f);
			int bottom = (int)(fl.bottom + 0.5f) + getPaddingTop();
			bottom += getPaddingBottom();
			if (isAttachedToWindow() && getVisibility() == VISIBLE) {
                TextAnimator a1;
                if (animator != null) {
                    animator.cancel();
                    a1 = animator;
                } else {
                    a1 = animator = new TextAnimator();
                }
                // Starts from the current bounds, so a cancelled animation continues from where it
                // stopped.
                a1.fromLeft = bg.getBounds().left;
                a1.fromRight = bg.getBounds().right;
                a1.toLeft = fl.left;
                // A right edge, not a width: the line's right plus both horizontal paddings.
                a1.toWidth = fl.right + getPaddingLeft() + getPaddingRight();
                a1.top = top;
                a1.bottom = bottom;

                a1.startDelayed(animDuration);
            } else {
                // When detached or not visible, the bounds jump straight to the target.
                bg.setBounds((int)(fl.left + 0.5f), top, (int)(fl.right + 0.5f) + getPaddingLeft() + getPaddingRight(), bottom);
            }
        }
	}

	@Override
	protected final void drawLineDrawable(@NonNull Canvas canvas, FastTextView.TextLine fl, @NonNull Drawable bg, int left, int top) {
		bg.draw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable lb = lineBackground;
		if (lb != null) {
			// Everything drawn after this, including the text, is clipped to the background's
			// current bounds.
			canvas.clipRect(lb.getBounds());
		}
		super.onDraw(canvas);
	}

	public final class TextAnimator extends FrameAnimator {

        float fromLeft;
        float fromRight;

        float toLeft;
        float toWidth;

        int top;
        int bottom;

        protected TextAnimator() {
        }

        @Override
        protected final void onUpdate(double t) {
            Drawable bg = lineBackground;
            if (bg != null) {
                float left = UiUtils.lerp((float)t, fromLeft, toLeft);
                float right = UiUtils.lerp((float)t, fromRight, toWidth);
                bg.setBounds((int)(left + 0.5f), top, (int)(right + 0.5f), bottom);
                BgAnimFastTextView.this.invalidate();
            }
        }

    }
}
