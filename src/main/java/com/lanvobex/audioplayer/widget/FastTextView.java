/*
 * Draws one line of text straight from a CharArrayBuffer's char array, using the Paint to measure
 * and draw so no String is built. Style attributes are read once at construction into textPaint.
 * setTextBuffer, onMeasure and onLayout each call layoutText, which uses breakText to count how
 * many chars fit in the width minus padding. When everything fits, onDraw uses the alignment taken
 * from gravity. Otherwise it draws left-aligned through a gradient shader that fades from the
 * current color to transparent over the last fadeWidth pixels. Drawable state changes recompute
 * the color and rebuild that shader so the fade keeps matching the text.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import unnamed.UiUtils;
import com.lanvobex.audioplayer.R;

/**
 * Single-line text view that draws text from a CharArrayBuffer without String creation.
 * Text that doesn't fit is faded out at the end.
 */
public class FastTextView extends View {
	/**
	 * Static, so every instance shares this one scratch object; it is only read right after
	 * getFontMetricsInt fills it in initAttributes.
	 */
	private static final Paint.FontMetricsInt fontMetricsInt = new Paint.FontMetricsInt();

	private CharArrayBuffer textBuffer;
	private int textLength;
	/**
	 * Number of chars breakText reported as fitting; 0 also means "not laid out yet", which
	 * onLayout uses as its trigger to call layoutText.
	 */
	private int fittedCount;
	/**
	 * When text overflows, this is the width of all but the last four fitted chars; onMeasure uses
	 * it for the wrap-content width.
	 */
	private float textWidth;
	private Paint textPaint;
	private int textHeight;

	private ColorStateList textColors;

	private int currentColor;

	private LinearGradient fadeShader;
	private int lastFadeColor;

	private float fadeWidth;
	private Matrix shaderMatrix;
	private Paint.FontMetrics fontMetrics;
	/**
	 * One-element out array that breakText fills with the width of the fitted chars.
	 */
	private float measuredWidths[];

	public FastTextView(Context context) {
		super(context);
		textPaint = new Paint();
		fontMetrics = new Paint.FontMetrics();
		measuredWidths = new float[1];
		initAttributes(context, null, 0);
	}

	public FastTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint = new Paint();
		fontMetrics = new Paint.FontMetrics();
		measuredWidths = new float[1];
		initAttributes(context, attrs, 0);
	}

	public FastTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		textPaint = new Paint();
		fontMetrics = new Paint.FontMetrics();
		measuredWidths = new float[1];
		initAttributes(context, attrs, defStyleAttr);
	}


	/**
	 * Reads the text appearance first, then lets the view's own attributes override it; the
	 * numeric indexes are positions in the styleable arrays. For example, an appearance size of
	 * 14px and a view size of 18px gives 18px.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FastTextView, defStyleAttr, 0);

		int textSize = 20;
		ColorStateList textColor = null;
		String fontFamily = null;
		int typefaceIndex = -1;
		int styleIndex = -1;

		Resources.Theme theme = context.getTheme();

		TypedArray appearance = null;
		// Index 0 of the FastTextView styleable holds the text appearance resource; -1 means none
		// is set.
		int ap = a.getResourceId(0, -1); // text appearance

		if (ap != -1) {
			appearance = theme.obtainStyledAttributes(ap, R.styleable.TextAppearance);

		}
		if (appearance != null) {
			int n = appearance.getIndexCount();
			for (int i = 0; i < n; i++) {
				int attr = appearance.getIndex(i);

				switch (attr) {
					case 0: // text size
						textSize = appearance.getDimensionPixelSize(attr, textSize);
						break;

					case 1: // typeface
						typefaceIndex = appearance.getInt(attr, -1);
						break;
					case 2: // text style
						styleIndex = appearance.getInt(attr, -1);
						break;
					case 3: // text color
						textColor = appearance.getColorStateList(attr);
						break;
					case 4: // font family
						fontFamily = appearance.getString(attr);
						break;
				}
			}
			appearance.recycle();
		}

		// View-level attributes are read after the appearance so they take precedence over it.
		textSize = a.getDimensionPixelSize(1, textSize); // text size

		ColorStateList allColors = a.getColorStateList(4); // text color
		if (allColors != null) {
			textColor = allColors;
		}

		styleIndex = a.getInteger(3, styleIndex); // text style

		typefaceIndex = a.getInteger(2, typefaceIndex); // typeface

		String familyName = a.getString(7); // font family
		if (familyName != null) {
			fontFamily = familyName;
		}

		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);

		// Falls back to opaque black when neither the appearance nor the view supplies a color.
		if (textColor == null) {
			textColor = ColorStateList.valueOf(0xFF000000);
		}
		if (textColor == null) {
			throw new NullPointerException();
		}

		this.textColors = textColor;
		updateTextColor();

		Typeface tf = null;
		// A named font family wins over typefaceIndex; the index switch runs only when no family
		// typeface was created.
		if (fontFamily != null) {
			tf = Typeface.create(fontFamily, styleIndex);
		}
		if (tf != null) {
			setTypefaceIfChanged(tf);
		} else {
			switch (typefaceIndex) {
				case 1:
					tf = Typeface.SANS_SERIF;
					break;

				case 2:
					tf = Typeface.SERIF;
					break;

				case 3:
					tf = Typeface.MONOSPACE;
					break;
			}

			Typeface base = tf;
			try {
				if (base == null) base = Typeface.defaultFromStyle(styleIndex);
				else base = Typeface.create(base, styleIndex);
			} catch (Throwable e) {
				// Falls back to Typeface.DEFAULT if creating the styled typeface throws.
				base = Typeface.DEFAULT;
			}

			if (styleIndex > 0) {
				setTypefaceIfChanged(base);

				// emulate the style parts the typeface doesn't provide
				int typefaceStyle = base != null ? base.getStyle() : 0;
				// Bits that were requested but that the typeface lacks. For example, BOLD_ITALIC
				// (3) on a typeface whose style is BOLD (1) gives need = 2, so only the -0.25 skew
				// is applied.
				int need = styleIndex & ~typefaceStyle;
				textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
				textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
			} else {
				textPaint.setFakeBoldText(false);
				textPaint.setTextSkewX(0);
				setTypefaceIfChanged(base);
			}
		}

		Paint.Align align = Paint.Align.LEFT;
		int gravity = a.getInteger(5, Gravity.LEFT); // gravity
		// Only the horizontal gravity bits matter; anything other than center_horizontal or right
		// keeps LEFT.
		switch (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
			case Gravity.CENTER_HORIZONTAL:
				align = Paint.Align.CENTER;
				break;
			case Gravity.RIGHT:
				align = Paint.Align.RIGHT;
				break;
		}
		textPaint.setTextAlign(align);

		a.recycle();

		// The fade zone is 30 density-scaled pixels wide.
		fadeWidth = UiUtils.density * 30;
		shaderMatrix = new Matrix();

		textPaint.getFontMetricsInt(fontMetricsInt);
		// Uses the outer font bounds, top and bottom, as the wrap-content height.
		textHeight = Math.abs(fontMetricsInt.top) + Math.abs(fontMetricsInt.bottom);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false; // view contents have no overlapping
	}


	/**
	 * Set text from a CharArrayBuffer. The buffer is referenced, not copied.
	 * 
	 * @param textBuffer
	 */
	public void setTextBuffer(CharArrayBuffer textBuffer) {
		// The buffer is kept only when it has data and a positive sizeCopied; otherwise the text
		// is cleared.
		if (textBuffer != null && textBuffer.data != null && textBuffer.data.length > 0 && textBuffer.sizeCopied > 0) {
			this.textBuffer = textBuffer;

			textLength = textBuffer.data.length > textBuffer.sizeCopied ? textBuffer.sizeCopied : textBuffer.data.length;

			int width = getWidth();
			// Before the first layout the width is 0, so setting fittedCount to 0 defers fitting
			// to onLayout.
			if (width != 0) {
				layoutText(width);
			} else {
				fittedCount = 0;
			}
		} else {
			this.textBuffer = null;
			fittedCount = 0;
		}

		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;

		// Lays out only when nothing is fitted, since setTextBuffer and onMeasure have already
		// fitted the text.
		if (fittedCount == 0) {
			layoutText(width);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		// EXACTLY uses the given size. Any other mode fits the text into widthSize and wraps the
		// measured text width plus padding.
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
			layoutText(width);
		} else {
			layoutText(widthSize);
			width = (int) (textWidth + 0.5f);
			width += getPaddingLeft() + getPaddingRight();
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = textHeight + getPaddingTop() + getPaddingBottom();
		}

		setMeasuredDimension(width, height);
	}

	private void layoutText(int width) {
		int leftPadding = getPaddingLeft();
		int rightPadding = getPaddingRight();

		// The available width, clamped at 0 when the padding exceeds the view width.
		int textWidthLimit = width - leftPadding - rightPadding < 0 ? 0 : width - leftPadding - rightPadding;

		if (textBuffer == null || textBuffer.data == null || textBuffer.sizeCopied <= 0 || textBuffer.data.length == 0) {
			fittedCount = 0;
			measuredWidths[0] = 0;
			textWidth = 0;
		} else {
			fittedCount = textPaint.breakText(textBuffer.data, 0, textBuffer.sizeCopied, textWidthLimit, measuredWidths);
			if (fittedCount < textBuffer.sizeCopied) {
				// On overflow, the width leaves out the last four fitted chars. For example, if 30
				// of 50 chars fit, the width of the first 26 is used; if 4 or fewer fit, it is 0.
				int measureCount = fittedCount - 4;
				if (measureCount > 0) {
					textWidth = textPaint.measureText(textBuffer.data, 0, measureCount);
				} else {
					textWidth = 0;
				}
				// Creates the fade shader on the first overflow; after that only color changes
				// recreate it.
				updateFadeShader(true);
			} else {
				textWidth = measuredWidths[0];
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long ns = System.nanoTime();

		if (textBuffer != null) {
			// Centers the span from ascent to bottom vertically. For example, height 40, ascent
			// -15 and bottom 5 give (40 + 15 - 5) / 2 = 25.
			final float baseline = (getMeasuredHeight() + (-fontMetrics.ascent - fontMetrics.bottom)) * 0.5f;

			if (fittedCount == textBuffer.sizeCopied) {
				textPaint.setShader(null);

				float x;
				// x is the anchor that matches the Paint alignment: the right edge inside padding,
				// the middle of the padded area, or the left padding.
				switch (textPaint.getTextAlign()) {
					case RIGHT:
						x = getWidth() - getPaddingRight();
						break;
					case CENTER:
						x = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f + getPaddingLeft();
						break;
					case LEFT:
					default:
						x = getPaddingLeft();
						break;
				}
				canvas.drawText(textBuffer.data, 0, fittedCount, x, baseline, textPaint);
			} else {
				// text doesn't fit: draw left aligned with a fade at the end
				Paint.Align textAlign = textPaint.getTextAlign();
				float x = getPaddingLeft();

				// Alignment is forced to LEFT so the text starts at the left padding and its tail
				// falls under the fade; the original alignment is restored after drawing.
				textPaint.setTextAlign(Paint.Align.LEFT);

				// Shader coordinates are in canvas space, so shifting by scroll and by the right
				// edge minus fadeWidth starts the gradient just inside the right padding. CLAMP
				// keeps the full color to its left and full transparency past its end.
				final int fadeXOffset = getScrollX() + getWidth() - getPaddingRight() - (int) fadeWidth;
				final int fadeYOffset = getScrollY() + getPaddingTop();
				textPaint.setShader(fadeShader);
				shaderMatrix.setTranslate(fadeXOffset, fadeYOffset);
				if (fadeShader != null) {
					fadeShader.setLocalMatrix(shaderMatrix);
				}

				canvas.drawText(textBuffer.data, 0, fittedCount, x, baseline, textPaint);

				textPaint.setTextAlign(textAlign);
			}
		}
	}

	private void updateFadeShader(boolean createShaderIfNeeded) {
		// The shader is built when requested and absent, or when one exists with a stale color.
		// updateTextColor passes false, so no shader is made until text overflows.
		if (fadeShader == null && createShaderIfNeeded || fadeShader != null && lastFadeColor != currentColor) {
			lastFadeColor = currentColor;
			fadeShader = new LinearGradient(0, 0, fadeWidth, 0, lastFadeColor, 0, Shader.TileMode.CLAMP);
		}
	}

	private boolean updateTextColor() {
		boolean colorChanged = false;

		// Picks the color for the current drawable state, or 0 when no state matches.
		int color = textColors.getColorForState(getDrawableState(), 0);
		if (color != currentColor) {
			currentColor = color;
			textPaint.setColor(currentColor);
			updateFadeShader(false);
			colorChanged = true;
		}

		return colorChanged;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful color lists can change with the drawable state.
		if (textColors != null && textColors.isStateful()) {
			if (updateTextColor()) {
				invalidate();
			}
		}
	}

	private void setTypefaceIfChanged(Typeface tf) {
		// Compares by reference; font metrics are refreshed only on an actual change, since onDraw
		// reads them for the baseline.
		if (textPaint.getTypeface() != tf) {
			textPaint.setTypeface(tf);
			textPaint.getFontMetrics(fontMetrics);
		}
	}
}
