/*
 * Draws a pressable control that shows a label string and a value string, with an optional
 * background drawable drawn scaled about its own center. The constructor reads styled attributes
 * into two paints, their text metrics, color holders, press scales and drawable insets. onMeasure
 * fills contentHeight and measuredTextWidth through updateContentHeight and measureMaxWidth, and
 * onSizeChanged then places the background from those fields, so measuring must happen first.
 * onDraw lays the value and label out by layoutMode and horizontal gravity. drawableStateChanged
 * feeds state into both color holders and the background, and a long press opens a value dialog
 * through showValueDialog.
 */
package com.lanvobex.widget.player;

import shared.AnimCancelable;
import shared.ThemeState;
import shared.AttrReader;
import shared.BaseKnobView;
import shared.Cache;
import common.ClickHelper;
import shared.ColorResolver;
import shared.ColorStateHolder;
import shared.DefaultPrefValues;
import shared.DialogClickListener;
import shared.DialogShowListener;
import shared.KnobAnimator;
import shared.ActivityHost;
import common.StyleableAttrs;
import shared.TextMetrics;
import shared.TextStyleConfig;
import shared.TextStyleUtils;
import shared.ValueDialogHost;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.DecelerateInterpolator;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.app.PseudoAlertDialog;

import java.util.Locale;

public class KnobLabelAndValue extends BaseKnobView {
	public static final int NONE = 0;

	static {
		new Cache(4);
	}

	public final Paint labelPaint = new Paint();
	public final Paint valuePaint = new Paint();
	public KnobAnimator animator;
	/**
	 * valueScale scales only the value text in onDraw, while scaleX and scaleY scale the
	 * background around its bounds center; 1 leaves either unscaled.
	 */
	public float valueScale = 1, scaleX = 1, scaleY = 1;

	public final TextMetrics labelMetrics = new TextMetrics();
	public final TextMetrics valueMetrics = new TextMetrics();

	/**
	 * Duration passed to the animator on each animateScale call.
	 */
	public final int animDuration;
	/**
	 * Targets used by animateScale on press; on release all three go back to 1.
	 */
	public final float pressScale, pressedScale, releaseScale;
	/**
	 * Insets around the text that are added to the measured size and that shift the drawing
	 * positions in onDraw and onSizeChanged.
	 */
	public final int drawableStart, drawableEnd, drawableTop, drawableBottom;

	public boolean drawableEnabled = true;
	public final Drawable background;
	/**
	 * Larger of the label and value text widths, written by measureMaxWidth; it centers text and
	 * sizes the background when layoutMode is not 1.
	 */
	public int measuredTextWidth;
	/**
	 * Width of the value text alone, used to center the label's scale pivot over the value when
	 * gravity is LEFT.
	 */
	public int maxValueWidth;
	/**
	 * Written by updateContentHeight during onMeasure and read by onSizeChanged to size the
	 * background when layoutMode is 1.
	 */
	public int contentHeight;

	public final ColorStateHolder labelColorState;
	public ColorStateHolder valueColorState;
	public ValueDialogHost valueProvider;
	public CharSequence defaultText;
	public String labelText = "";
	public String valueText;

	/**
	 * Mode 1 stacks the value above the label against the bottom edge; any other value centers the
	 * content vertically.
	 */
	public final int layoutMode;

	public int labelResId, valueResId;

	/** Drawing padding between value display and label display */
	public final int labelPadding;
	/**
	 * Full text heights from the higher of top or ascent down to the lower of descent or bottom;
	 * they are fixed once in the constructor.
	 */
	public final int labelBoxHeight, valueBoxHeight;
	public final int gravity;
	public final boolean labelHidden;
	/**
	 * Hiding the value removes it from measuring and drawing and turns off the long-press dialog.
	 */
	public boolean valueHidden;

	public KnobLabelAndValue(Context context) {
		this(context, null, 0, 0);
	}

	public KnobLabelAndValue(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public KnobLabelAndValue(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public KnobLabelAndValue(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		// The integer indices read below are positions in StyleableAttrs.KNOB_ATTRS, so they must
		// stay in step with that array's order.
		final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.KNOB_ATTRS, defStyleAttr, defStyleRes);

		labelPadding = a.getDimensionPixelSize(10, 0);

		animDuration = a.getInteger(13, 250);
		pressScale = a.getFloat(12, 1.1f);
		pressedScale = a.getFloat(20, 1.1f);
		// Defaults to the pressedScale just read, so pressedScale must be read first.
		releaseScale = a.getFloat(21, pressedScale);

		// With NONE, the value style block is skipped, valuePaint keeps its defaults and
		// valueColorState stays null.
		final int appearance = a.getResourceId(11, NONE);

		background = a.getDrawable(15);
		drawableStart = a.getDimensionPixelOffset(16, 0);
		drawableEnd = a.getDimensionPixelOffset(17, 0);
		drawableTop = a.getDimensionPixelOffset(18, 0);
		drawableBottom = a.getDimensionPixelOffset(19, 0);

		labelHidden = a.getBoolean(22, false);

		if (background != null) {
			final Drawable page = background;
			// The callback lets the background's invalidations reach this view, and verifyDrawable
			// accepts it.
			page.setCallback(this);
			if (page instanceof RippleDrawable) {
				AUtils.forceSoftwareRipple((RippleDrawable) background);
			}
		}

		if (appearance != NONE) {
			final TextStyleConfig config = TextStyleUtils.defaultStyle;
			final TypedArray style = context.getTheme().obtainStyledAttributes(appearance, StyleableAttrs.TEXT_STYLE_ATTRS);
			ColorStateList valueColors = null;
			int valueTextSize = 20;
			int valueTypefaceIndex = -1;
			int valueWeightValue = 0;

			int valueFontSizeValueRes = 0;
			TypedValue valueFontFamilyValue = null;


			// Only attributes present in the style are visited; absent ones keep the defaults
			// above, such as the 20 px size.
			final int mCount = style.getIndexCount();
			for (int i=0; i<mCount; i++) {
				final int index = style.getIndex(i);

				if (index == 3) {
					// Below API 23 the color state list is resolved through ColorResolver.
					valueColors = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? style.getColorStateList(index) : ColorResolver.resolveColor(index, context, style);
				} else if (index == 0) {
					valueTextSize = style.getDimensionPixelSize(index, valueTextSize);
				} else if (index == 1) {
					valueTypefaceIndex = style.getInt(index, -1);
				} else if (index == 2) {
					valueWeightValue = style.getInt(index, -1);
				}
				else if (index == 5) {
					// The shared TypedValue is filled in place, and its string is copied into
					// valueMetrics.fontFamily further down in this constructor.
					valueFontFamilyValue = DefaultPrefValues.sharedValue; // reuse shared value
					style.getValue(index, valueFontFamilyValue);
				}
				else if (index == 4) {
					valueMetrics.allCaps = style.getBoolean(index, false);
				} else if (index == 6) {
					valueFontSizeValueRes = style.getResourceId(index, 0);
				}
			}

			// Compound assignment truncates to int: a size of 15 with scale 1.5 becomes 22. If the
			// scale lookup throws, the error is logged and the size stays unscaled.
			if (valueFontSizeValueRes != 0 ) {
				try {
					final float scale = ThemeState.fromContext(context).getScale(valueFontSizeValueRes, 0f);
					valueTextSize *= scale;
				} catch (Throwable t) {
					Log.e("TextWidgetUtils", "", t);
				}
			}

			valuePaint.setAntiAlias(true);
			valuePaint.setTextSize(valueTextSize);


			final Typeface typeface = TextStyleUtils.resolveTypeface(context, valuePaint, valueMetrics, valueFontFamilyValue, valueTypefaceIndex, valueWeightValue);
			valueMetrics.textSize = valueTextSize;
			valueMetrics.fontFamily = valueFontFamilyValue != null ? valueFontFamilyValue.string : null;
			valueMetrics.typeface = typeface;
			valueMetrics.style = typeface.getStyle();


			style.recycle();

			// Without a text color, valueColorState stays null and onDraw never sets valuePaint's
			// color.
			if (valueColors != null) {
				valueColorState = new ColorStateHolder(this, valueColors, null, null);
			}
		}

		layoutMode = a.getInt(6, 1);

		// labelMetrics must be filled by this point, because setLabelText's all-caps check and
		// labelBoxHeight read it below; the returned colors seed labelColorState.
		final ColorStateList labelColors = TextStyleUtils.resolveColorStates(context, context.getTheme(), a, labelPaint, labelMetrics, 0,
				1,
				3, 		2, 9,
				4, 	8, 14 );

		labelColorState = new ColorStateHolder(this, labelColors, null, null);
		
		labelPaint.setTextAlign(Paint.Align.CENTER);
		
		setLabelText(a.getText(7));

		// With top -24, ascent -20, descent 5 and bottom 6, the box is 24 + 6 = 30.
		labelBoxHeight = -Math.min(labelMetrics.ascent, labelMetrics.top)+Math.max(labelMetrics.descent, labelMetrics.bottom);
		valueBoxHeight = -Math.min(valueMetrics.ascent, valueMetrics.top)+Math.max(valueMetrics.descent, valueMetrics.bottom);

		labelResId = a.getResourceId(23, 0);
		valueResId = a.getResourceId(24, 0);

		// Only the horizontal bits of this gravity are used, in onDraw.
		gravity = a.getInteger(5, Gravity.CENTER_HORIZONTAL);

		a.recycle();
	}

	/**
	 * A string resource in labelResId wins over defaultText; when neither is set the result is
	 * null, which makes showValueDialog return false.
	 */
	public CharSequence getDisplayText() {
		if (labelResId != 0) {
			return getResources().getString(labelResId);
		}
		return defaultText;
	}

	/**
	 * An id of 0 clears the label to the empty string.
	 */
	public final void setLabelResId(int labelResId) {
		this.labelResId = labelResId;
		if (labelResId != 0) {
			final CharSequence text = getContext().getText(labelResId);
			setLabelText(text);
		} else setLabelText("");
	}

	/**
	 * Measures into the shared rect, overwriting it, and keeps the wider of label and value. A
	 * null valueText is measured as "100%", so space is reserved before a value arrives.
	 * maxValueWidth changes only while the value is shown.
	 */
	public final int measureMaxWidth() {
		int w = 0;
		final Rect rect = DefaultPrefValues.sharedRect;
		if (!labelHidden) {
			final String text = labelText;
			labelPaint.getTextBounds(text, 0, text.length(), rect);
			w = rect.width();
		}
		if (!valueHidden) {
			final String valueText = this.valueText;
			final String s = valueText != null ? valueText : "100%";
			valuePaint.getTextBounds(s, 0, s.length(), rect);
			int valueWidth = rect.width();
			maxValueWidth = valueWidth;
			w = Math.max(w, valueWidth);
		}
		return measuredTextWidth = w;
	}
	
	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		// The hotspot reaches the background only while drawableEnabled is set.
		if (drawableEnabled) {
			final Drawable d = background;
			if (d != null) d.setHotspot(x, y);
		}
	}

	@Override
	public void drawableStateChanged() {
		super.drawableStateChanged();
		final int[] drawableState = getDrawableState();

		// The first refresh in onAttachedToWindow runs before attached is set, so it treats the
		// view as unfocused.
		final boolean focused = attached && hasWindowFocus();
		boolean change = false;
		// change collects whether any color holder or the background reported a new state, so the
		// view redraws only then.
		change = labelColorState != null && labelColorState.updateState(drawableState, 0, focused);
		if (valueColorState != null) change |= valueColorState.updateState(drawableState, 0, focused);

		if (drawableEnabled) {
			final Drawable d = background;
			if (d != null) change |= d.setState(drawableState);
		}

		if (change) {
			invalidate();
		}
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if (background != null) AUtils.jumpLayersToCurrentState(background);
		if (labelColorState != null) labelColorState.jumpTo(true, true);
		if (valueColorState != null) valueColorState.jumpTo(true, true);
	}

	/**
	 * Does nothing while detached. It reuses one animator and cancels a running run before setting
	 * new targets; press aims at the three press scales and release aims back at 1.
	 */
	public final void animateScale(boolean down) {
		if (!isAttachedToWindow()) return;
		final KnobAnimator anim = animator;
		if (anim == null) {
			animator = new KnobAnimator(this);
		} else {
			anim.cancel();
		}
		animator.valueScaleTo = valueScale;
		animator.pressScaleTo = down ? pressScale : 1f;
		animator.scaleXTo = scaleX;
		animator.pressedScaleTo = down ? pressedScale : 1f;
		animator.scaleYTo = scaleY;
		animator.releaseScaleTo = down ? releaseScale : 1f;
		animator.interpolator = new DecelerateInterpolator(1f);
		animator.start(animDuration);
	}

	/**
	 * attached gates focus in drawableStateChanged; focusInitialized lets only the first
	 * window-focus callback jump the drawables.
	 */
	public boolean attached, focusInitialized;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		refreshDrawableState();
		attached = true;
	}

	@Override
	public void onDetachedFromWindow() {
		attached = false;
		final AnimCancelable anim = animator;
		// The animation is cancelled on detach, so it cannot keep running on a detached view.
		if (anim != null) anim.cancel();
		super.onDetachedFromWindow();
	}

	
	@Override
	public void onDraw(Canvas canvas) {
		final Drawable background = this.background;
		float centerXForValue, centerXForLabel, bottomValue, topLabel;

		if (background != null) {
			// The background gets its own save and restore, so its scaling does not reach the
			// text.
			canvas.save();
			final Rect bounds = background.getBounds();
			canvas.scale(scaleX, scaleY, bounds.exactCenterX(), bounds.exactCenterY());
			background.draw(canvas); 
			canvas.restore();
		}

		// This save wraps the value's translate and scale, and the restore before the label keeps
		// the label unscaled.
		canvas.save();

		if (valueText != null && valueColorState != null) {
			valuePaint.setColor(valueColorState.color);
		}

		final int gravity = this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		final int drawableBottom = this.drawableBottom;

		if (layoutMode == 1) {

			switch(gravity) {
			default:
			case Gravity.CENTER:
			case Gravity.CENTER_HORIZONTAL:
				valuePaint.setTextAlign(Paint.Align.CENTER);
				// With width 200, paddings of 10, drawableStart 4 and drawableEnd 6, half the
				// content width is 85, so the center x is 10 + 85 + 4 = 99.
				final int panelContentWidth = Math.round((getWidth()-getPaddingLeft()-getPaddingRight() - drawableStart - drawableEnd)/2f);
				centerXForValue = centerXForLabel = getPaddingLeft() + panelContentWidth + drawableStart;
				break;

			case Gravity.LEFT: {
				valuePaint.setTextAlign(Paint.Align.LEFT);
				final int x = getPaddingLeft() + drawableStart;
				// With x 14 and maxValueWidth 40, this gives 34, used as the value's scale pivot;
				// the label itself is later drawn left-aligned at x.
				centerXForLabel = Math.round(x+maxValueWidth/2f);
				centerXForValue = x;
				break;
			}
			}

			// Both baselines start at the bottom of the content area.
			bottomValue = topLabel = getHeight()-getPaddingBottom()-drawableBottom;

			if (this.valueText != null && !valueHidden) {
				bottomValue -= valueMetrics.bottom;
				canvas.translate(0, bottomValue);
				// After the translate, y 0 is the value baseline, so scaling pivots on the
				// baseline.
				canvas.scale(valueScale, valueScale, centerXForLabel, 0);
				canvas.drawText(this.valueText, centerXForValue, 0, valuePaint);
				// With height 100, bottom padding 8, drawableBottom 2 and valueMetrics.bottom 6,
				// the value baseline is 84; a valueBoxHeight of 30 and labelPadding 4 put the
				// label baseline at 50.
				topLabel = bottomValue - valueBoxHeight;
				if (!labelHidden) topLabel -= labelPadding;
			} else {
				// Without a value, the label baseline is raised by its own bottom metric.
				topLabel -= labelMetrics.bottom;
			}
		} else {
			float centerVerticalOffset;
			// Text is centered over measuredTextWidth from the left content edge, and the vertical
			// center of the content area is the reference.
			final int centerX = Math.round(measuredTextWidth/2f)+getPaddingLeft() + drawableStart;
			centerVerticalOffset = (getHeight()-getPaddingTop()-getPaddingBottom()-drawableTop-drawableBottom)/2f+getPaddingTop()+drawableTop;
			centerXForLabel = centerX;

			if (!labelHidden && !valueHidden) {
				// The value baseline sits below the center and the label baseline above it, split
				// by half of labelPadding on each side.
				bottomValue = Math.round(valueBoxHeight+centerVerticalOffset-(-valueMetrics.ascent)/2f+labelPadding/2f);
				topLabel = Math.round(centerVerticalOffset-labelMetrics.descent/2f-labelPadding/2f);
			} else {
				// When only one text is shown it is centered on its own; if both are hidden,
				// nothing is drawn.
				topLabel = bottomValue = 0;
				if (!labelHidden) {
					topLabel = Math.round((labelBoxHeight+labelMetrics.descent+labelMetrics.ascent)/2f+centerVerticalOffset);
				} else {
					bottomValue = Math.round(centerVerticalOffset+(valueBoxHeight+valueMetrics.descent+valueMetrics.ascent)/2);
				}
			}
			if (!valueHidden && this.valueText != null) {
				canvas.translate(0, bottomValue);
				// The scale pivots on the value's bottom metric line, relative to its baseline.
				canvas.scale(valueScale, valueScale, centerX, -valueMetrics.bottom);
				valuePaint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(this.valueText, centerX, 0, valuePaint);
			}
		}
		if (labelHidden) return;
		final Paint p = labelPaint;
		if (labelColorState != null) p.setColor(labelColorState.color);

		// Undoes the value's translate and scale before the label is drawn.
		canvas.restore();

		if (layoutMode == 1) {
			switch(gravity) {
			default:
			case Gravity.CENTER:
			case Gravity.CENTER_HORIZONTAL:
				p.setTextAlign(Paint.Align.CENTER);
				break;
			case Gravity.LEFT:
				p.setTextAlign(Paint.Align.LEFT);
				// The LEFT case replaces the value-centered pivot with the plain left edge, since
				// the label is left-aligned here.
				final int x = getPaddingLeft() + drawableStart;
				centerXForLabel = x;
				break;
			}
		} else {
			p.setTextAlign(Paint.Align.CENTER);
		}
		canvas.drawText(labelText, centerXForLabel, topLabel, p);
	}

	public final int updateContentHeight() {
		// labelPadding counts only when both texts are shown: label 30, value 24 and padding 4
		// give 58.
		int cv = labelHidden ? 0 : labelBoxHeight + ((valueHidden) ? 0 : labelPadding);
		if (!valueHidden) cv += valueBoxHeight;
		return contentHeight = cv;
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		// The class name is set only on API 23 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			info.setClassName(getAccessibilityClassName());
		}

		// Accessibility reads the label text, not the value.
		info.setText(labelText);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Content size plus view padding. Background padding and drawable insets are added only
		// when a background exists, and resolveSize then applies the parent's spec.
		int w = getPaddingLeft() + getPaddingRight(), h = getPaddingTop() + getPaddingBottom();

		h += updateContentHeight();
		measureMaxWidth();
		w += measuredTextWidth;
		
		final Drawable background = this.background;
		if (background != null) {
			final Rect r = DefaultPrefValues.sharedRect;
			background.getPadding(r);
			w += r.left + drawableStart + r.right + drawableEnd;
			h += r.top + drawableTop + r.bottom + drawableBottom;
		}
		setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final Drawable background = this.background;
		if (background != null) {
			final Rect r = DefaultPrefValues.sharedRect;
			background.getPadding(r);
			// In mode 1 the background spans the width inside padding and rises from the bottom by
			// contentHeight plus its top padding and vertical insets. Otherwise it runs from top
			// to bottom and is as wide as measuredTextWidth plus insets.
			if (layoutMode == 1) {
				final int l = this.getPaddingLeft() + r.left;
				final int wc = w - r.right - this.getPaddingRight();
				final int h1 = h-r.bottom-this.getPaddingBottom();
				background.setBounds(l, h1-contentHeight - r.top - drawableTop - drawableBottom, wc, h1);
			} else {
				final int l = this.getPaddingLeft() + r.left;
				final int t = this.getPaddingTop() + r.top;
				background.setBounds(l, t, l + measuredTextWidth + r.right + drawableStart + drawableEnd, h-r.bottom-this.getPaddingBottom());
			}
		}
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// The background counts as visible only when both the changed view's new visibility and
		// this view's own visibility are VISIBLE; false means no restart.
		final boolean shown = (visibility == View.VISIBLE) && (getVisibility() == View.VISIBLE);

		final Drawable background = this.background;
		if (background != null) background.setVisible(shown, false);
		jumpDrawablesToCurrentState();
	}

	@Override
	public final void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// on the first call, bring the drawables to their current state
		if (!focusInitialized) {
			focusInitialized = true;
			jumpDrawablesToCurrentState();
		}
	}

	public final void setLabelText(CharSequence text) {
		// Null becomes the empty string, and all-caps uses the default locale. A layout is
		// requested because the label width feeds measureMaxWidth.
		if (text != null) this.labelText = text.toString();
		else this.labelText = "";
		if (labelMetrics.allCaps) labelText = labelText.toUpperCase(Locale.getDefault());
		requestLayout();
		invalidate();
	}

	@Override
	public final boolean performClick() {
		// View.performClick plays the click sound itself when listeners exist, so here it plays
		// only for enabled views without one.
		if (!interactionDisabled && !this.hasOnClickListeners()) {
			playSoundEffect(SoundEffectConstants.CLICK);
		}
		final boolean ret = super.performClick();
		// A true result from ClickHelper is returned even when super reported no listener.
		if (ClickHelper.handleClick(this)) return true;
		return ret;
	}

	@Override
	public final boolean performLongClick() {
		// Haptic feedback and the dialog are skipped when interaction is disabled or the value is
		// hidden.
		if (interactionDisabled || valueHidden) return false;
		AttrReader.performHaptic(this, HapticFeedbackConstants.LONG_PRESS);

		final boolean ret = super.performLongClick();
		// The valueResId string becomes the dialog's description; without it the description is
		// null.
		String labelStr = valueResId != 0 ? getResources().getString(valueResId) : null;

		// The dialog takes priority, and ClickHelper's long-click handling runs only when no
		// dialog can open.
		if (showValueDialog(getContext(), valueProvider, getDisplayText(), labelStr, valueText)) return true;

		if (ClickHelper.handleLongClick(this)) return true;
		return ret;
	}

	/**
	 * Shows the value edit dialog. Returns false if there is no value provider or no title.
	 */
	public static boolean showValueDialog(Context context, ValueDialogHost valueProvider, CharSequence title, String descr, String fallbackValue) {
		if (valueProvider == null || title == null) return false;
		String value = valueProvider.getValueForDialog(fallbackValue);
		// A null value from the provider becomes empty text in the dialog.
		if (value == null) value = "";

		final Activity activity = AUtils.findActivityOrNull(context);
		// The dialog opens only for an ActivityHost activity, but the method still returns true
		// otherwise, so the long press is treated as handled.
		if (activity instanceof ActivityHost) {
			new PseudoAlertDialog.Builder( (ActivityHost) activity )
					.setTitle(title)
					.setView(R.layout.merge_edit_text_with_label)
					.setOnShowListener(new DialogShowListener(descr, value))
					.setPositiveButton(R.string.OK, new DialogClickListener(4, valueProvider))
					.setNegativeButton(R.string.cancel, null)
					.setPreferGravity(Gravity.CENTER_VERTICAL)
					.show();
		}

		return true;
	}

	@Override
	public boolean verifyDrawable(Drawable who) {
		// Accepts the background so its invalidations are honored.
		return (who != null && who == background) || super.verifyDrawable(who);
	}
}
