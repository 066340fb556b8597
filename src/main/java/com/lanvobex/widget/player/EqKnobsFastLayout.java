/*
 * Shows one LinearKnob per equalizer band and keeps the knobs in step with the equalizer state and
 * message buses while the view is attached. When attached, it subscribes to one bus, looks up a
 * second bus for posting and reads a state bus. It then rebuilds the knobs from that state's
 * arrays and appends them after all other children, with firstKnobIndex marking where they start.
 * A user's knob move is posted on the second bus, and incoming messages rebuild, animate or enable
 * the knobs. An optional scrollable background drawable, sized to the scrolling size, is drawn
 * beneath the children.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastLayout;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.EqBackgroundDrawable;
import unnamed.MessageBus;
import unnamed.StateBus;
import unnamed.UiUtils;

public class EqKnobsFastLayout extends FastLayout implements LinearKnob.OnLinearKnobChangeListener, MessageBus.BusMessageListener {
	@NonNull
	private MessageBus knobBus = MessageBus.NOOP;
	@NonNull
	private MessageBus eqBus = MessageBus.NOOP;
	@NonNull
	private StateBus eqState = StateBus.NULL;

	private Drawable scrollableBackground;

	/** We assume to get all contained knobs at the end of this Layout */
	private int firstKnobIndex = -1;

	public EqKnobsFastLayout(Context context) {
		this(context, null);
	}

	public EqKnobsFastLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public EqKnobsFastLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		// Attribute index 0 of the styleable is read as the scrollable flag, defaulting to false
		// when absent.
		TypedArray tya = context.obtainStyledAttributes(attrs, R.styleable.m, defStyle, defStyleRes);
		final boolean scrollable = tya.getBoolean(0, false);
		tya.recycle();
		if (scrollable) {
			setScollableBackground(new EqBackgroundDrawable(context, attrs, defStyle, defStyleRes));
			// A ViewGroup skips onDraw by default; this turns it on so onDraw can paint the
			// background.
			setWillNotDraw(false);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Context ctx = getContext();

		knobBus = MessageBus.MessageBusHelper.subscribeBus(ctx, R.id.bus_primary, this);
		// This bus is only looked up, not subscribed to; it is where knob changes are posted.
		eqBus = MessageBus.MessageBusHelper.getBus(ctx, R.id.bus_secondary);

		eqState = StateBus.StateBusLookup.getBus(ctx, R.id.bus_primary);
		createKnobs(eqState);
		// Must follow createKnobs, because updateKnobs addresses knobs relative to the
		// firstKnobIndex that createKnobs sets.
		updateKnobs(eqState, false); ///TIP: initially there should be NO anim!
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unsubscribing must happen before knobBus is replaced by NOOP, or the listener would stay
		// registered on the real bus.
		knobBus.unsubscribe(this);
		knobBus = MessageBus.NOOP;
		eqBus = MessageBus.NOOP;
		eqState = StateBus.NULL;
		// Resetting to -1 makes setKnobsEnabled do nothing until knobs are rebuilt on the next
		// attach.
		firstKnobIndex = -1;

		super.onDetachedFromWindow();
	}

	/**
	 * Detaches the old drawable (hide, clear callback, unschedule) before attaching the new one;
	 * mutate keeps state changes from reaching other drawables sharing the same constant state.
	 */
	public void setScollableBackground(Drawable dr) {
		if (dr != scrollableBackground) {
			if (scrollableBackground != null) {
				if (isAttachedToWindow()) {
					scrollableBackground.setVisible(false, false);
				}
				scrollableBackground.setCallback(null);
				unscheduleDrawable(scrollableBackground);
			}
			scrollableBackground = dr;
			if (dr != null) {
				dr.setCallback(this);
				dr.mutate();
				if (dr.isStateful()) {
					dr.setState(getDrawableState());
				}
				if (isAttachedToWindow()) {
					dr.setVisible((getWindowVisibility() == VISIBLE) && isShown(), false);
				}
			}
			invalidate();
		}
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (scrollableBackground != null) {
			UiUtils.jumpToCurrentStateRecursive(scrollableBackground);
		}
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		boolean visible = (visibility == VISIBLE) && (getVisibility() == VISIBLE);
		if (scrollableBackground != null) {
			scrollableBackground.setVisible(visible, false);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting the background here lets its invalidate and scheduling callbacks reach this
		// view.
		return (who != null && who == scrollableBackground) || super.verifyDrawable(who);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		Drawable background = scrollableBackground;
		if (background != null && background.isStateful()) {
			background.setState(getDrawableState());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Rect r = UiUtils.sTmpRect;
		r.set(0, 0, w, h);
		// The background may be larger than the view, so drawing is clipped to the view's own
		// bounds.
		setClipBounds(r);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable background = scrollableBackground;
		if (background != null) {
			// Bounds use the scrolling sizes rather than the view size, so the background spans
			// the whole scrollable content.
			background.setBounds(0, 0, getHorizontalScrollingSize(), getVerticalScrollingSize());
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable bg = scrollableBackground;
		// Drawn before super.onDraw so it lies beneath everything else.
		if (bg != null) bg.draw(canvas);
		super.onDraw(canvas);
	}

	/** We expect all frequency knobs to be grouped at the tail end of this layout */
	private void createKnobs(@NonNull StateBus eqState) {
		// 1. Delete existing knobs:
		for (int i = getChildCount() - 1; i >= 0; i--) {
			// Walking backwards keeps removals from shifting unvisited indices; for children [A,
			// K1, K2], both knobs go and A stays, so firstKnobIndex becomes 1.
			View child = getChildAt(i);
			if (child instanceof LinearKnob) {
				removeViewAt(i);
			}
		}
		firstKnobIndex = getChildCount();

		// 2. Get initial values:
		int[] freqs = (int[])eqState.getStateValue(2131558674);
		float[] vals = (float[])eqState.getStateValue(2131558675);
		boolean enabled = eqState.hasState(2131558664);
		// TODO: what if freqs != null and vals == null?
		if (freqs != null && vals != null && freqs.length == vals.length) {
			Context ctx = getContext();
			for (int i = 0; i < freqs.length; i++) {
				int freq = freqs[i];

				LinearKnob knob = new LinearKnob(ctx, null, 2130773030, 0);
				String text;
				// Labels use integer division, e.g. 440 gives "440", 1000 gives "1K", 1500 gives
				// "1K" and 16000 gives "16K".
				if (freq < 1000) {
					text = Integer.toString(freq);
				} else {
					text = Integer.toString(freq / 1000) + "K";
				}
				knob.setText(text);
				knob.setIndex(i);
				knob.setOnLinearKnobChangeListener(this);
				knob.setEnabled(enabled);
				knob.setValue(vals[i]);
				// addViewInLayout skips a layout request per knob; the single requestLayout after
				// the loop covers them all.
				addViewInLayout(knob, -1, new FlexLayoutParams(ctx, null, 2130773030, 0), true);
			}
			requestLayout();
		}
	}

	/** {@link LinearKnob.OnLinearKnobChangeListener}
	 * Interception of user knob change, sending the change to library */
	@Override
	public final void onValueChanged(LinearKnob knob, float value) {
		int index = knob.getIndex();
		// The bus carries ints, so the float travels as its raw bits and the receiver rebuilds it
		// with Float.intBitsToFloat.
		eqBus.postNow(this, 2131558651, index, Float.floatToRawIntBits(value), null);
	}

	/** Assumption: we have exactly one LinearKnob for each freq, and they all start from {@link #firstKnobIndex} */
	private void updateKnobs(@NonNull StateBus eqState, boolean withAnim) {
		float[] vals = (float[])eqState.getStateValue(2131558675);
		boolean enabled = eqState.hasState(2131558664);
		int knobsCount = getChildCount() - firstKnobIndex;
		// Updates stop at the smaller of the value count and the knob count, so mismatched state
		// never indexes past the last child.
		if (vals != null) {
			for (int i = 0; i < vals.length; i++) {
				// protection for invalid UI state
				if (i >= knobsCount) break;
				View child = getChildAt(firstKnobIndex + i);
				if (child instanceof LinearKnob) {
					LinearKnob knob = (LinearKnob)child;
					knob.setEnabled(enabled);
					// withAnim is false after a rebuild, so knobs jump straight to their values.
					knob.setValueAnimate(vals[i], withAnim, false);
				}
			}
		}
	}

	/** Assumption: we have exactly one LinearKnob for each freq, and they all start from {@link #firstKnobIndex} */
	private void setKnobsEnabled(boolean enabled) {
		if (firstKnobIndex >= 0) {
			int knobsCount = getChildCount() - firstKnobIndex;
			for (int i = 0; i < knobsCount; i++) {
				View child = getChildAt(firstKnobIndex + i);
				if (child instanceof LinearKnob) {
					LinearKnob knob = (LinearKnob)child;
					knob.setEnabled(enabled);
				}
			}
		}
	}

	/** {@link MessageBus.BusMessageListener} */
	@Override
	public void onBusMsg(MessageBus bus, int msgId, final int arg1, final int arg2, Object obj) {
		switch (msgId) {
			case 2131558641:
				createKnobs(eqState);
				updateKnobs(eqState, false);
				break;
			case 2131558642:
				// Any incoming value of this message disables every knob regardless of arguments.
				setKnobsEnabled(false); // simply disabling ALL knobs
				break;
			case 2131558643:
				updateKnobs(eqState, true);
				break;
			case R.id.msg_state_changed:
				switch (arg1) {
					case 2131558664:
						// Only arg2 equal to 1 enables the knobs; any other value disables them.
						setKnobsEnabled(arg2 == 1);
						break;
					default:
						break;
				}
				break;
			case 2131558648:
				final float value = Float.intBitsToFloat(arg2);
				// arg1 is the band index relative to firstKnobIndex; getChildAt returns null for
				// an index out of range, so a bad index is ignored.
				View view = getChildAt(firstKnobIndex + arg1);
				// A knob the user is pressing is left alone, so an incoming value does not move it
				// under the touch.
				if (view instanceof LinearKnob && !view.isPressed()) {
					LinearKnob knob = (LinearKnob) view;
					knob.setValueAnimate(value, true, false);
				}
				break;
			default: {
				break;
			}
		}
	}
}
