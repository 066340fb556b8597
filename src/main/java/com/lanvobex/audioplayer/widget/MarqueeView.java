/*
 * Scrolls its single TextView child sideways in a loop when the text is wider than this frame:
 * wait a pause, slide left by the overflow, hold for the pause, slide back, repeat. onLayout
 * captures the child, attaches a MarqueeTextWatcher and builds both TranslateAnimations through
 * prepareAnimations. Listeners chain scroll to return and return to the next scheduled scroll. The
 * stopped flag, checked in those listeners, and the single reused restartRunnable let stop() cut
 * the chain at any step.
 */
package com.lanvobex.audioplayer.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import unnamed.UiUtils;

public class MarqueeView extends FrameLayout {
	
	TextView textView;
	TranslateAnimation scrollAnimation = null;
	TranslateAnimation returnAnimation = null;
	boolean running;
	boolean scrollable = false;
	
	private Paint paint;
	private float scrollDistance;
	private int speed = 35; // dp / sec
	/**
	 * Milliseconds; used as the delay before each scroll and as the return animation's start
	 * offset.
	 */
	private int pauseBetweenAnimations = 3000;
	private boolean autoStart = false;
	private Interpolator interpolator = new LinearInterpolator();
	
	/**
	 * Set by stop(), cleared by start(); listeners check it before chaining the next animation.
	 */
	boolean stopped = false;
	private Runnable restartRunnable;
	private Animation.AnimationListener scrollListener;
	private Animation.AnimationListener cycleListener;
	
	public MarqueeView(Context context) {
		super(context);
		initPaint();
	}
	
	public MarqueeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
		loadAttributes(attrs);
	}
	
	@TargetApi(11)
	public MarqueeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint();
		loadAttributes(attrs);
	}
	
	private void initPaint() {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.ROUND);
		
		interpolator = new LinearInterpolator();
	}
	
	private void loadAttributes(AttributeSet attrs) {
		if(getContext() != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.bt);
			
			if(a != null) {
				speed = a.getInteger(0, 35);
				pauseBetweenAnimations = a.getInteger(1, 3000);
				autoStart = a.getBoolean(2, false);
				
				a.recycle();
			}
		}
	}
	
	final void fitTextToWidth() {
		// Compared first so an unchanged width does not request another layout.
		if(textView.getWidth() != getMeasuredWidth()) {
			ViewGroup.LayoutParams params = textView.getLayoutParams();
			params.width = getMeasuredWidth();
			textView.setLayoutParams(params);
		}
	}
	
	public final void stop() {
		stopped = true;
		// One runnable instance is reused, so this removes every pending scroll.
		if(restartRunnable != null) removeCallbacks(restartRunnable);
		if(scrollAnimation != null) scrollAnimation.reset();
		if(returnAnimation != null) returnAnimation.reset();
		if(textView != null) {
			textView.clearAnimation();
			// Clears any leftover translation so the text sits back at the start.
			textView.setTranslationX(0);
		}
		running = false;
		invalidate();
	}
	
	public final void start() {
		// Guarded so repeated calls do not queue extra scrolls.
		if(!running) {
			if(scrollable) {
				scheduleScroll();
			}
			stopped = false;
			running = true;
		}
	}
	
	final void prepareAnimations() {
		paint.setTextSize(textView.getTextSize());
		paint.setTypeface(textView.getTypeface());
		final float realTextWidth = paint.measureText(textView.getText().toString());
		scrollable = realTextWidth > getMeasuredWidth();
		
		// Example: text 300 px in a 200 px view gives scrollable and a distance of 105.
		scrollDistance = Math.abs(realTextWidth - getMeasuredWidth()) + 5f;  // add an extra 5 px
		
		if(scrollable) {
			// At 35 dp/s and density 2 the speed is 70 px/s, so 105 px takes 1500 ms.
			final int duration = (int) ((scrollDistance / ((speed * UiUtils.density)) * 1000) + 0.5f);
			
			scrollAnimation = new TranslateAnimation(0f, -scrollDistance, 0f, 0f);
			scrollAnimation.setDuration(duration);
			scrollAnimation.setInterpolator(interpolator);
			// Fill-after holds the text at its scrolled position during the pause before the
			// return.
			scrollAnimation.setFillAfter(true);
			
			returnAnimation = new TranslateAnimation(-scrollDistance, 0f, 0f, 0f);
			returnAnimation.setDuration(duration);
			returnAnimation.setStartOffset(pauseBetweenAnimations);
			returnAnimation.setInterpolator(interpolator);
			returnAnimation.setFillAfter(true);
			// Listeners are created once and reused by every rebuilt animation.
			if(scrollListener == null) {
				scrollListener = new Animation.AnimationListener() {
					@Override public final void onAnimationStart(Animation animation) {
						final ViewGroup.LayoutParams params = textView.getLayoutParams();
						// Widens the child to 2000 px so its text lays out past this view's width
						// while sliding; cycleListener narrows it again.
						params.width = 2000; // XXX hack
						textView.setLayoutParams(params);
					}
					@Override public final void onAnimationRepeat(Animation animation) {}
					@Override public final void onAnimationEnd(Animation animation) {
						if(!stopped) { 
							textView.startAnimation(returnAnimation);
						}
					}
				};
			}
			scrollAnimation.setAnimationListener(scrollListener);
			
			if(cycleListener == null) {
				cycleListener = new Animation.AnimationListener() {
					@Override public final void onAnimationStart(Animation animation) {}
					@Override public final void onAnimationRepeat(Animation animation) {}
					@Override public final void onAnimationEnd(Animation animation) {
						// contract the text view back to the view's width
						fitTextToWidth();
						if(!stopped) scheduleScroll();
					}
				};
			}
			returnAnimation.setAnimationListener(cycleListener);
		}
	}
	
	final void scheduleScroll() {
		// Nothing is scheduled until prepareAnimations has built a scroll.
		if(scrollAnimation != null) {
			if(restartRunnable == null) {
				restartRunnable = new Runnable() {
					@Override public final void run() {
						// Reads the field when it runs, so the most recently built animation is
						// used. Text that fits after a relayout waits another pause instead.
						if(scrollable) textView.startAnimation(scrollAnimation); else scheduleScroll();
					}
				};
			}
			postDelayed(restartRunnable, pauseBetweenAnimations);
		}
	}
	
	@Override protected void onDetachedFromWindow() {
		stop();
		
		super.onDetachedFromWindow();
	}
	
	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Checked on every layout, not only the first.
		if(getChildCount() == 0 || getChildCount() > 1) throw new RuntimeException("MarqueeView must have exactly one child element."); 
		if(changed) {
			// The child is captured and the watcher attached only once, so edits are not handled
			// twice.
			if(textView == null) {
				getContext();
				textView = (TextView) getChildAt(0);
				
				textView.addTextChangedListener(new MarqueeTextWatcher(this));
			}
			
			prepareAnimations();
			
			if(autoStart) {
				start();
			}
		}
	}
	
	/**
	 * Takes effect on the next scheduled scroll; the return offset changes only when animations
	 * are rebuilt.
	 */
	public void setPauseBetweenAnimations(int newLength) {
		pauseBetweenAnimations = newLength;
	}
	
	/**
	 * Used only by animations built after this call.
	 */
	public void setInterpolator(Interpolator newInterpolator) {
		interpolator = newInterpolator;
	}
	
	/**
	 * Changes the duration only when prepareAnimations next runs.
	 */
	public void setSpeed(int newSpeed) {
		speed = newSpeed;
	}
}
