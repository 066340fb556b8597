/*
 * Lays out and draws plain text from a reusable char buffer without Android's text layout classes:
 * it wraps lines at spaces, can end the last allowed line with an ellipsis, and can place one
 * extra drawable beside, above or behind the text. The setText methods fill the buffer, mark the
 * layout stale and request layout; onMeasure measures each char with the paint, breaks the text
 * into reusable TextLine records and sizes the view; layoutVertically then aligns those lines and
 * fixes the text top, which onDraw uses when it translates the canvas and draws the drawable, the
 * line backgrounds, the text runs and the ellipsis. Scene callbacks work in order: onInflated
 * captures per-scene overrides, onStateChanged prepares targets, onParamsAnim feeds a progress
 * that onDraw uses to cross-fade, and onPositionChanged commits or reverts and clears that state.
 * The alpha given to the View is the product of an enabled/disabled factor and the alpha set by
 * callers.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lanvobex.audioplayer.R;

import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.BufferUtils;
import unnamed.ClickActions;
import unnamed.ColorStateLists;
import unnamed.FrameAnimator;
import unnamed.Scene;
import unnamed.TextStyleLoader;
import unnamed.UiUtils;

public class FastTextView extends NonOverlappingView implements ClickActions.Clickable, Scene.ParamsAnimListener, Scene.InflateListener {

	/**
	 * Sentinel used in scene parameters to mean "this scene keeps whatever the view already has";
	 * it is compared by identity, so it must never be attached to the view as a real drawable.
	 */
	private static final Drawable noDrawable = UiUtils.NO_OP_DRAWABLE;

	/** Widths of the ellipsis char and of a space */
	private static final float[] ellipsisWidths = new float[2];

	@NonNull
	private final Paint textPaint = new Paint();
	/**
	 * Set by onSizeChanged and consumed by onDraw, which then resizes the scene background once to
	 * the new view size.
	 */
	private boolean sizeChanged;

	@Nullable
	private CharArrayBuffer textBuffer;
	private int currentTextColor;

	/**
	 * Number of valid entries at the start of lines; entries past it may still hold data from an
	 * earlier, longer layout.
	 */
	protected int lineCount;
	@Nullable
	protected TextLine[] lines;
	@Nullable
	private float[] charWidths;
	@NonNull
	private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();

	private int textGravity;
	private int minWidth;
	private int minHeight;

	@Nullable
	private Locale locale;

	private boolean allCaps;

	/**
	 * Integer.MAX_VALUE means unlimited; 1 switches the layout to single-line mode, where line
	 * feeds are drawn as spaces. A scene may replace it until onPositionChanged.
	 */
	private int maxLines;
	private int drawablePadding;
	private int drawablePaddingStart;
	private boolean noWrap;
	@Nullable
	protected Drawable drawable;

	@Nullable
	protected Drawable background;
	private int drawableResId;
	/**
	 * -1 means the drawable's intrinsic width is used; the same applies to drawableHeightAttr.
	 */
	private int drawableWidthAttr = -1;
	private int drawableWidth;
	private int drawableHeightAttr = -1;
	private int drawableHeight;
	/**
	 * -1 - drawable placed by text gravity inside the content bounds
	 * 0 - left of the text, 1 - above the text, 2 - right of the text
	 */
	private int drawableGravity = -1;
	private int drawableOffsetX; // horizontal space taken by the drawable (offset for text location)
	private int drawableOffsetY; // vertical space taken by a drawable above the text
	@Nullable
	protected Drawable lineBackground;

	@Nullable
	private Drawable.ConstantState lineBackgroundState;

	private boolean ellipsize;

	/**
	 * Size of the laid-out text alone, without padding or drawable, rounded to whole pixels.
	 */
	private int contentWidth, contentHeight;

	/**
	 * Top of the text block in view coordinates, set by layoutVertically and read by onDraw.
	 */
	private int textY;

	/**
	 * Font height from fontMetrics.top to fontMetrics.bottom, rounded to whole pixels.
	 */
	private int lineHeight;

	/**
	 * Extra gap added before every line but the first; it can be negative when the spacing
	 * multiplier is below 1.
	 */
	private int lineSpacing;

	private float spaceWidth;

	private float ellipsisWidth;

	/**
	 * Size from the last full measure, used by the fast path in onMeasure to skip line breaking.
	 */
	private int measuredWidth, measuredHeight;

	/**
	 * Hash of the drawable's ConstantState, or 0 when it has none; onStateChanged compares it with
	 * a scene's hash to tell whether the scene brings a different drawable.
	 */
	protected int drawableStateHash;

	/**
	 * Cleared whenever text or gravity changes, so the next onMeasure cannot take its cached fast
	 * path.
	 */
	private boolean layoutValid;

	/**
	 * While true, invalidateDrawable ignores callbacks, so changes to bounds, alpha or state made
	 * during drawing or scene setup do not trigger another invalidate.
	 */
	protected boolean updatingState;

	/**
	 * Set by a full measure and cleared by onLayout or onDraw, so a fresh layout is redrawn once.
	 */
	private boolean needsInvalidate;

	private boolean suppressRequestLayout;

	/**
	 * Enabled/disabled factor (1 or disabledAlpha, or a value between them while fading),
	 * multiplied with alphaValue before reaching the View.
	 */
	protected float alpha = 1f;

	/**
	 * Alpha requested through setAlpha, clamped to 0..1; getAlpha returns this and not the
	 * combined value.
	 */
	protected float alphaValue;

	/**
	 * Has no initializer, so a true value written by setAlpha while the superclass constructor
	 * runs is not reset afterwards.
	 */
	private boolean alphaInitialized;

	@Nullable
	private ColorStateList textColors;

	protected float disabledAlpha = .7f;

	@Nullable
	private AlphaFader fadeAnimator;

	@Nullable
	protected ColorStateList drawableTint;

	@Nullable
	private Drawable drawableTinted;

	/**
	 * When set and the height is not exact, empty text with no drawable measures to zero content
	 * height.
	 */
	private boolean goneWhenEmpty;

	public FastTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		System.nanoTime();

		textPaint.setTextAlign(Paint.Align.LEFT);

		Resources.Theme theme = context.getTheme();
		// Reads the text appearance first: it fills textPaint and fontMetrics, which lineHeight,
		// lineSpacing and measureEllipsis below depend on, and returns the text color list, if
		// any.
		TypedArray styledAttrs = theme.obtainStyledAttributes(attrs, R.styleable.aB, defStyleAttr, defStyleRes);
		ColorStateList textColors = TextStyleLoader.readTextAppearance(context, textPaint, fontMetrics, theme, styledAttrs);

		styledAttrs.recycle();

		TypedArray a = theme.obtainStyledAttributes(attrs, R.styleable.s, defStyleAttr, defStyleRes);

		textGravity = a.getInteger(R.styleable.s_gravity, Gravity.TOP | Gravity.LEFT);
		String text = a.getString(R.styleable.s_text);

		lineBackground = a.getDrawable(R.styleable.s_lineBackground);
		if (lineBackground != null) {
			lineBackgroundState = lineBackground.getConstantState();
		}

		// singleLine overrides any maxLines value.
		if (a.getBoolean(R.styleable.s_singleLine, false)) {
			maxLines = 1;
		} else {
			maxLines = a.getInt(R.styleable.s_maxLines, Integer.MAX_VALUE);
		}
		drawablePadding = a.getDimensionPixelSize(R.styleable.s_drawablePadding, 0);
		drawablePaddingStart = a.getDimensionPixelSize(R.styleable.s_drawablePaddingStart, 0);
		drawableWidthAttr = a.getDimensionPixelSize(R.styleable.s_drawableWidth, -1);
		drawableHeightAttr = a.getDimensionPixelSize(R.styleable.s_drawableHeight, -1);

		// From API 23 the TypedArray resolves theme-aware color lists itself; earlier versions go
		// through the helper.
		drawableTint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? a.getColorStateList(R.styleable.s_drawableTint)
				: ColorStateLists.getColorStateList(context, a, R.styleable.s_drawableTint);

		Drawable drawable = a.getDrawable(R.styleable.s_drawable); // drawableTint should be set before calling this method

		if (drawable != null) {
			// drawableTint is already read, so setDrawableInternal tints the drawable here;
			// layoutValid is still false, so no layout is requested during construction.
			setDrawableInternal(drawable);
		}
		noWrap = a.getBoolean(R.styleable.s_noWrap, false);

		// By default the drawable sits left of the text, or is placed by text gravity when noWrap
		// is set.
		drawableGravity = a.getInteger(R.styleable.s_drawableGravity, noWrap ? -1 : 0);

		ellipsize = a.getInteger(R.styleable.s_ellipsize, 0) == 3; // end only
		allCaps = a.getInteger(R.styleable.s_textAllCaps, 0) == 3;
		minWidth = a.getDimensionPixelSize(R.styleable.s_minWidth, 0);
		minHeight = a.getDimensionPixelSize(R.styleable.s_minHeight, 0);
		disabledAlpha = a.getFloat(R.styleable.s_disabledAlpha, .7f);

		float spacingMult = a.getFloat(R.styleable.s_lineSpacingMultiplier, 1.0f);
		int spacingAdd = a.getDimensionPixelSize(R.styleable.s_lineSpacingExtra, 0);

		// setEnabled(false) passes alphaValue to setAlpha when the view is not shown, so
		// alphaValue gets its default of 1 first instead of passing 0.
		if (!a.getBoolean(R.styleable.s_enabled, true)) {
			if (!alphaInitialized) {
				alphaValue = 1f;
			}
			setEnabled(false);
		}
		goneWhenEmpty = a.getBoolean(R.styleable.s_goneWhenEmpty, false);

		a.recycle();

		// Falls back to opaque black when the appearance gave no color.
		if (textColors == null) {
			textColors = ColorStateList.valueOf(0xFF000000);
		}
		if (textColors == null) throw new NullPointerException();

		this.textColors = textColors;

		updateTextColor();

		if (allCaps) {
			locale = Locale.getDefault();
		}
		// fontMetrics.top is negative, so this is the full height. Example: top -20.5 and bottom
		// 5.3 give 25.8, so lineHeight is 26; a multiplier of 1.2 adds (int)(25.8 * 0.2 + 0.5) = 5
		// plus lineSpacingExtra.
		float fontHeight = -fontMetrics.top + fontMetrics.bottom;
		lineHeight = (int) (0.5f + fontHeight);
		lineSpacing = (int) (fontHeight * (spacingMult - 1.0f) + 0.5f) + spacingAdd;

		// Must run after the text appearance is applied, so the widths match the final typeface
		// and size.
		measureEllipsis();

		// Runs after allCaps and locale are set, so attribute text is upper-cased as well.
		if (text != null) {
			setText(text);
		}

		// setAlpha(float) may already have been called during construction
		if (alphaInitialized) {
			// Both factors are known now, so the combined alpha is pushed straight to the View.
			setRawAlpha(alphaValue * alpha);
		} else {
			alphaValue = 1f;
			alphaInitialized = true;
		}
	}

	public FastTextView(Context context) {
		this(context, null, 0, 0);
	}

	public FastTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	/**
	 * Measures the ellipsis and a space in one call; the loop adds only index 0, so ellipsisWidth
	 * is the ellipsis glyph alone, and because it uses += it expects a zero field, as on its
	 * single call from the constructor. spaceWidth replaces line feeds in single-line mode.
	 */
	private void measureEllipsis() {
		textPaint.getTextWidths("\u2026 ", 0, 2, ellipsisWidths);
		for (int i = 0; i < 1; i++) {
			ellipsisWidth += ellipsisWidths[i];
		}
		spaceWidth = ellipsisWidths[1];
	}

	@Override
	public String toString() {
		return super.toString() + " text=" + getText();
	}

	@Override
	public void requestLayout() {
		if (suppressRequestLayout) return; // set while the background is swapped on scene switch

		super.requestLayout();
	}

	/**
	 * Keeps its own reference because onDraw and the scene callbacks fade this drawable's alpha.
	 */
	@Override
	public void setBackground(Drawable background) {
		super.setBackgroundDrawable(background);
		this.background = background;
	}

	public int getDrawablePadding() {
		return drawablePadding;
	}

	public int getDrawablePaddingStart() {
		return drawablePaddingStart;
	}

	/**
	 * Clearing layoutValid forces a full line layout even when the next measure spec matches the
	 * cached one.
	 */
	public void setTextGravity(int gravity) {
		textGravity = gravity;
		layoutValid = false;
		requestLayout();
		invalidate();
	}

	public int getTextGravity() {
		return textGravity;
	}

	@Nullable
	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(@Nullable Drawable drawable) {
		setDrawableInternal(drawable);
		// Clearing the id makes a later setDrawable(int) with the previous id load it again
		// instead of returning early.
		drawableResId = 0;
	}

	/**
	 * Swaps the drawable: it detaches the old one, records the new one's constant-state hash,
	 * matches its visibility, and applies drawableTint after mutate() so the tint does not reach
	 * other drawables sharing the same state. Sizes are always refreshed; bounds and a new layout
	 * are requested only once a layout exists.
	 */
	private void setDrawableInternal(@Nullable Drawable drawable) {
		Drawable old = this.drawable;
		if (drawable != old) {
			if (old != null) {
				old.setCallback(null);
				unscheduleDrawable(old);
			}

			this.drawable = drawable;

			if (drawable != null) {
				Drawable.ConstantState cs = drawable.getConstantState();
				drawableStateHash = (cs != null) ? cs.hashCode() : 0;
				drawable.setCallback(this);
				drawable.setVisible(getVisibility() == VISIBLE, false);
				ColorStateList drawableTint = this.drawableTint;
				if (drawableTint != null) {
					drawable.mutate();
					drawable.setTintList(drawableTint);
				}
				if (drawable.isStateful()) {
					drawable.setState(getDrawableState());
				}
			}

			measureDrawable();

			if (layoutValid) {
				applyDrawableBounds();
				requestLayout();
				invalidate();
			}
		}
	}

	public void setDrawable(int drawableResId) {
		int old = this.drawableResId;
		// Returns early on the same id, so the resource is not reloaded; 0 removes the drawable.
		if (old != drawableResId) {
			if (drawableResId != 0) {
				Drawable drawable = getContext().getDrawable(drawableResId);
				setDrawableInternal(drawable);
			} else {
				setDrawableInternal(null);
			}
			this.drawableResId = drawableResId;
		}
	}

	public void setDrawable(int drawableResId, int level) {
		int old = this.drawableResId;
		if (old != drawableResId) {
			if (drawableResId != 0) {
				Drawable drawable = getContext().getDrawable(drawableResId);
				setDrawableInternal(drawable);
			} else {
				setDrawableInternal(null);
			}
			this.drawableResId = drawableResId;
		}
		// Unlike setDrawable(int), the level is applied even when the id is unchanged; jumping to
		// the current state first keeps state animations from playing.
		Drawable drawable = this.drawable;
		if (drawable != null) {
			UiUtils.jumpToCurrentStateRecursive(drawable);
			drawable.setLevel(level);

			Drawable tinted = drawableTinted;
			if (tinted != null) {
				UiUtils.jumpToCurrentStateRecursive(tinted);
				tinted.setLevel(level);
			}
			requestLayout();
			invalidate();
		}
	}

	/**
	 * Cross-fades from the current drawable to a newly loaded one over anim milliseconds, starting
	 * from a transparent color when there was none. It always replaces the drawable, even for the
	 * current id; a failed load removes it.
	 */
	public void setDrawableWithAnim(int drawableResId, int level, int anim) {
		if (drawableResId != 0) {
			Context ctx = getContext();
			Drawable drawable = ctx.getDrawable(drawableResId);
			if (drawable != null) {
				Drawable from = this.drawable;
				if (from != null) {
					UiUtils.jumpToCurrentStateRecursive(from);
					if (from instanceof TransitionDrawable) {
						TransitionDrawable td = (TransitionDrawable)from;
						int n = td.getNumberOfLayers();
						// Taking the last layer of a running transition keeps repeated calls at
						// two layers instead of nesting transitions.
						if (n > 0) from = td.getDrawable(n - 1);
					}
				} else {
					from = new ColorDrawable(0);
				}
				drawable.setLevel(level);
				TransitionDrawable td = new TransitionDrawable(new Drawable[] { from, drawable });
				td.setCrossFadeEnabled(true);
				setDrawableInternal(td);
				td.startTransition(anim);
			} else {
				setDrawableInternal(null);
			}
		} else {
			setDrawableInternal(null);
		}
		this.drawableResId = drawableResId;
	}

	public int getDrawableResId() {
		return drawableResId;
	}

	public void setDrawableLevelWithAnim(int level, int duration, int fadeDuration) {
		Drawable drawable = this.drawable;
		if (drawable != null) {
			// For containers such as level lists, these fade durations make the level change fade
			// between children.
			if (drawable instanceof DrawableContainer) {
				DrawableContainer c = (DrawableContainer)drawable;
				c.setEnterFadeDuration(duration);
				c.setExitFadeDuration(fadeDuration);
			}
			drawable.setLevel(level);
			// A scene's tinted copy follows the same level, so both layers match during a
			// cross-fade.
			Drawable tinted = drawableTinted;
			if (tinted != null) {
				tinted.setLevel(level);
			}
		}
	}

	public void setText(int resId) {
		setText(getResources().getString(resId));
	}

	public void setText(@Nullable CharSequence text) {
		if (text != null) {
			setText(text.toString());
		} else {
			setText((String)null);
		}
	}

	/**
	 * Null becomes an empty string; the existing buffer is refilled when there is one, and layout
	 * is always requested.
	 */
	public void setText(@Nullable String text) {
		if (text == null) {
			text = "";
		} else if (allCaps) {
			text = text.toUpperCase(locale);
		}
		if (textBuffer != null) {
			BufferUtils.fill(text, textBuffer);
		} else {
			textBuffer = BufferUtils.wrap(text);
		}
		setTextBuffer(textBuffer, true);
	}

	public void setText(@Nullable String text, boolean requestLayout) {
		if (text != null && allCaps) {
			text = text.toUpperCase(locale);
		}
		// The current length is read before the buffer is refilled; a change of length always
		// requests layout, while the same length without requestLayout only redraws, so lines keep
		// their previous starts and lengths until the next measure pass.
		int newLen = (text == null) ? 0 : text.length();
		int curLen = 0;
		CharArrayBuffer buf = textBuffer;
		if (buf != null) {
			curLen = buf.sizeCopied;
			if (text != null) BufferUtils.fill(text, buf);
			else buf = null;
		} else if (text != null) {
			buf = BufferUtils.wrap(text);
		}
		setTextBuffer(buf, requestLayout || curLen != newLen);
	}

	@Nullable
	public String getText() {
		return BufferUtils.asString(textBuffer);
	}

	/**
	 * @param textBuffer - a null or empty buffer shows no text.
	 * @param requestLayout
	 */
	public void setTextBuffer(@Nullable CharArrayBuffer textBuffer, boolean requestLayout) {
		if (textBuffer != null) {
			// By operator precedence, either a null array or an empty array with no copied chars
			// counts as no text.
			if ((textBuffer.data == null) || textBuffer.data.length == 0 && textBuffer.sizeCopied <= 0) {
				textBuffer = null;
			}
		}
		this.textBuffer = textBuffer;

		layoutValid = false;
		if (requestLayout) {
			requestLayout();
		}
		invalidate();
	}

	/**
	 * Leaves one empty line so onDraw always has a valid first entry; content height is zero when
	 * the flag is true, otherwise one line high.
	 */
	private void resetLines(boolean setContentWidth) {
		addLine(0, 0);
		lineCount = 1;
		contentWidth = 0;
		contentHeight = setContentWidth ? 0 : lineHeight;
	}

	/**
	 * Returns the line at index, growing the array first: from null to max(4, index + 1),
	 * otherwise by doubling but to at least index + 1 (length 4 and index 4 give 8). The top,
	 * bottom and baseline are always set; the baseline sits fontMetrics.bottom above the bottom,
	 * so top 31, lineHeight 26 and bottom metric 5.3 give 51.7.
	 */
	private TextLine obtainLine(int index, float top) {
		int minSize = (index) + 1;
		TextLine[] arr = this.lines;
		TextLine[] lines;
		if (arr == null || arr.length < minSize) {
			int newSize;
			if (arr == null) {
				newSize = Math.max(4, minSize);
			} else {
				newSize = arr.length * 2;
				if (newSize < minSize) {
					newSize = minSize;
				}
			}
			TextLine[] newArray = new TextLine[newSize];
			if (arr != null) {
				int toCopy = arr.length < newSize ? arr.length : newSize;
				System.arraycopy(arr, 0, newArray, 0, toCopy);
			}
			this.lines = lines = newArray;
		} else {
			lines = arr;
		}
		TextLine line = lines[index];
		if (line == null) {
			line = lines[index] = new TextLine();
		}
		line.top = top;
		line.bottom = lineHeight + top;
		line.baseline = lineHeight + top - fontMetrics.bottom;
		return line;
	}

	/**
	 * Same as obtainLine but also clears the horizontal fields, producing an empty line of zero
	 * width.
	 */
	private TextLine addLine(int index, float top) {
		TextLine line = obtainLine(index, top);
		line.start = 0;
		line.length = 0;
		line.left = 0.0f;
		line.right = 0.0f;
		line.hasEllipsis = false;
		return line;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredContentHeight = MeasureSpec.getSize(heightMeasureSpec);

		int minWidth = this.minWidth;
		if (modeHeight == MeasureSpec.UNSPECIFIED) {
			measuredContentHeight = Integer.MAX_VALUE;
		} else if (measuredWidth < minWidth) {
			measuredWidth = minWidth;
		}
		int minHeight = this.minHeight;
		if (modeWidth == MeasureSpec.UNSPECIFIED) {
			measuredWidth = Integer.MAX_VALUE;
		} else if (measuredContentHeight < minHeight) {
			measuredContentHeight = minHeight;
		}

		// Fast path: when nothing has changed and both dimensions are exact and equal to the last
		// ones, the existing lines and sizes are reused.
		if (layoutValid && modeWidth == MeasureSpec.EXACTLY && measuredWidth == this.measuredWidth && modeHeight == MeasureSpec.EXACTLY
				&& measuredContentHeight == this.measuredHeight) {
			setMeasuredDimension(this.measuredWidth, this.measuredHeight);
			return;
		}

		int viewPaddingLeft = getPaddingLeft();
		int viewPaddingRight = getPaddingRight();

		int maxLayoutWidth = measuredWidth - viewPaddingLeft - viewPaddingRight;

		int paddingBottom = getPaddingBottom();
		int paddingTop = getPaddingTop();

		Drawable drawable = this.drawable;
		int dw = drawableWidth;
		int drawableOffset;
		if (drawable != null) {
			// The drawable's full horizontal footprint; only gravity 0 removes it from the width
			// available to text.
			drawableOffset = drawablePaddingStart + dw + drawablePadding;
			if (drawableGravity == 0) {
				maxLayoutWidth -= drawableOffset;
			}
		} else {
			drawableOffset = 0;
		}

		needsInvalidate = true;
		layoutValid = true;

		CharArrayBuffer buffer = textBuffer;
		// Lines are built only when wrapping is allowed, there is text, and at least one pixel of
		// width is left.
		if (!noWrap && buffer != null && !BufferUtils.isEmpty(buffer) && maxLayoutWidth > 0) {
			int len = buffer.sizeCopied;

			float[] oldWidths = charWidths;
			float[] charsWidth;
			// Reuses the cached width array when it is large enough; otherwise it grows to the
			// text length, keeping earlier values.
			if (oldWidths != null && oldWidths.length >= len) {
				charsWidth = oldWidths;
			} else {
				charsWidth = new float[len];
				if (oldWidths != null) {
					System.arraycopy(oldWidths, 0, charsWidth, 0, oldWidths.length < len ? oldWidths.length : len);
				}
				charWidths = charsWidth;
			}

			char[] data = buffer.data;
			int charsWidthLen = textPaint.getTextWidths(data, 0, buffer.sizeCopied, charsWidth);
			// Trims the buffer length to the count the paint reports, so the loop below stays
			// within the measured widths.
			if (charsWidthLen >= 0 && charsWidthLen != buffer.sizeCopied) buffer.sizeCopied = charsWidthLen;

			int actualMaxLines = maxLines;
			boolean singleLine = actualMaxLines == 1;

			int lineStartIndex = 0;
			int lineIndex = 0;
			float y = 0;
			float maxLineWidth = 0;
			// Index of the first space after the latest word on the current line, or -1; lineWidth
			// then holds the width before that space, the break candidate.
			int spaceIndex = -1;
			float lineWidth = 0; // also x of the last word break
			boolean wordAfterSpace = false; // non-space seen since the last recorded space
			// Becomes false when a line starts with a space and true again at the next non-space;
			// while false an overflow does not break at the recorded space.
			boolean canBreakAtSpace = true;
			int index = 0;
			int lineLen = 0;
			float lineX = 0.0f;

			while (index < charsWidthLen) {
				char ch = data[index];
				float chw = charsWidth[index];

				boolean breakSymbolFound = false;
				// In single-line mode a line feed is drawn as a space of the measured space width;
				// otherwise it ends the line.
				if (ch == '\n') {
					if (singleLine) {
						chw = spaceWidth;
						ch = ' ';
					} else {
						breakSymbolFound = true;
					}
				}

				if (lineLen == 0 && lineIndex > 0) {
					// skip leading blanks of a wrapped line
					while (index < charsWidthLen && (Character.isSpace(ch) || singleLine && ch == '\n')) {
						index++;
						if (index < charsWidthLen) {
							ch = data[index];
							chw = charsWidth[index];
						}
						lineStartIndex = index;
					}
					if (index == charsWidthLen) { // the rest is blank
						addLine(lineIndex, y);
						lineIndex++;
						y += lineHeight;
						break;
					}
				}

				lineX += chw;
				lineLen++;
				boolean overflow = lineX > maxLayoutWidth;

				// Ordinary char that still fits and is not the last: only record break candidates.
				// In "ab  cd" index 2 is recorded; index 3 is not, because no word has come since.
				if (!overflow && !breakSymbolFound && index != charsWidthLen - 1) {
					if (!singleLine) {
						if (Character.isSpace(ch)) {
							if (lineLen == 1) {
								canBreakAtSpace = false;
							}
							if (spaceIndex == -1 || wordAfterSpace) {
								wordAfterSpace = false;
								lineWidth = lineX - chw;
								spaceIndex = index;
							}
						} else {
							wordAfterSpace = true;
							canBreakAtSpace = true;
						}
					}
					index++;
					continue;
				}

				int nextStart;
				// Line feed: the line ends before it and the next line starts after it, with the
				// width clamped to the available width.
				if (breakSymbolFound) {
					lineLen--; // line feed is not drawn
					nextStart = index + 1;
					if (chw > 0.0f) {
						lineX -= chw;
						if (lineX > maxLayoutWidth) {
							lineWidth = maxLayoutWidth;
						} else {
							lineWidth = lineX;
						}
					} else {
						lineWidth = lineX;
					}
				} else if (overflow && lineLen == 1) {
					lineWidth = maxLayoutWidth;
					nextStart = index + 1;
					if (Character.isHighSurrogate(ch) && index < charsWidthLen - 1) {
						nextStart++;
						index++;
						lineLen++;
					}
				} else if (overflow) {
					if (Character.isSpace(ch)) {
						lineWidth = lineX - chw;
						nextStart = index;
					} else {
						nextStart = spaceIndex;
					}
					if (nextStart != -1 && canBreakAtSpace) {
						lineLen = nextStart - lineStartIndex;
						index = nextStart - 1;
					} else if (lineX > maxLayoutWidth) {
						lineLen--;
						lineWidth = lineX - chw;
						nextStart = index;
						index--; // current char goes to the next line
					} else {
						lineWidth = lineX;
						nextStart = index + 1;
					}
				} else {
					lineWidth = lineX;
					nextStart = index;
				}

				if (lineIndex > 0) {
					y += lineSpacing;
				}
				TextLine textLine = obtainLine(lineIndex, y);
				textLine.start = lineStartIndex;
				textLine.length = lineLen;
				textLine.left = 0.0f;
				textLine.right = lineWidth;
				textLine.lineWidth = lineWidth;
				textLine.hasEllipsis = false;

				// y now points at the bottom of the line just added.
				y = lineHeight + y;

				if (lineWidth > maxLineWidth) {
					maxLineWidth = lineWidth;
				}

				lineIndex++;
				// More lines are allowed: reset the per-line state and continue after the break.
				if (lineIndex < actualMaxLines) {
					if (breakSymbolFound && index == charsWidthLen - 1) { // trailing line feed produces an empty last line
						addLine(lineIndex, y);
						y = lineHeight + y;
						lineIndex++;
						if (lineIndex >= actualMaxLines) {
							break;
						}
					}
					lineWidth = 0.0f;
					canBreakAtSpace = true;
					spaceIndex = -1;
					wordAfterSpace = false;
					lineLen = 0;
					lineStartIndex = nextStart;
					lineX = 0.0f;
					index++;
					continue;
				}

				// The line limit is reached and text remains, so an ellipsis is added: after the
				// line if it fits, at zero length if the width cannot hold even the ellipsis, else
				// after trimming chars from the end.
				if (ellipsize && index < (charsWidthLen - 1)) {
					textLine.hasEllipsis = true;

					if (lineWidth <= maxLayoutWidth - ellipsisWidth) {
						textLine.ellipsisLeft = lineWidth;
					} else if (maxLayoutWidth <= ellipsisWidth) {
						textLine.length = 0;
						textLine.ellipsisLeft = 0;
					} else {
						float ellipsisLeft = maxLayoutWidth - lineWidth;
						for (; index >= textLine.start; index--) {
							ellipsisLeft += charsWidth[index];
							if (ellipsisLeft >= ellipsisWidth) {
								break;
							}
						}
						textLine.length = index - textLine.start;
						textLine.ellipsisLeft = maxLayoutWidth - ellipsisLeft;
					}
					float rightEllipsis = textLine.ellipsisLeft + ellipsisWidth;

					if (rightEllipsis > maxLayoutWidth) {
						rightEllipsis = maxLayoutWidth;
					}
					textLine.right = rightEllipsis;
					textLine.lineWidth = rightEllipsis;
				}
				break;
			}

			// Zero lines only if the loop never completed one; that case falls back to a single
			// empty line.
			if (lineIndex > 0) {
				lineCount = lineIndex;
				contentWidth = (int) (0.5f + maxLineWidth);
				contentHeight = (int) (0.5f + y);
			} else {
				resetLines(false);
			}
		} else {
			resetLines(noWrap || goneWhenEmpty);
		}

		int layoutWidth;
		int layoutHeight;
		int layoutHeightOffset;
		if (drawable != null) {
			int dh = drawableHeight;
			// Gravity -1 overlaps the text, so the larger size in each dimension is used; 0 and 2
			// add the drawable's horizontal footprint; 1 adds its vertical footprint above the
			// text.
			switch (drawableGravity) {
				case -1:
					drawableOffset = 0;
					layoutHeightOffset = 0;
					layoutWidth = Math.max(contentWidth, dw);
					layoutHeight = Math.max(contentHeight, dh);
					break;
				case 0:
				case 2:
					layoutHeight = Math.max(contentHeight, dh);
					layoutWidth = contentWidth + drawableOffset;
					layoutHeightOffset = 0;
					break;
				case 1:
					drawableOffset = 0;
					layoutHeightOffset = drawablePadding + dh + drawablePaddingStart;
					layoutHeight = contentHeight + layoutHeightOffset;
					layoutWidth = Math.max(contentWidth, dw);
					break;
				default:
					throw new AssertionError(drawableGravity);
			}
		} else {
			layoutWidth = contentWidth;
			layoutHeight = contentHeight;
			layoutHeightOffset = 0;
		}
		drawableOffsetX = drawableOffset;
		drawableOffsetY = layoutHeightOffset;

		// A width that is not exact shrinks to the content only when the content fits; otherwise
		// the spec size stays.
		if (modeWidth != MeasureSpec.EXACTLY) {
			int w = layoutWidth + viewPaddingLeft + viewPaddingRight;
			if (w <= measuredWidth) { // only if can fit
				measuredWidth = w;
			}
		}

		if (modeHeight != MeasureSpec.EXACTLY) {
			// With no text and no drawable, goneWhenEmpty measures zero height even with padding;
			// minHeight below can still raise it.
			if (layoutHeight == 0 && goneWhenEmpty) {
				measuredContentHeight = 0;
			} else {
				measuredContentHeight = layoutHeight + paddingTop + paddingBottom;
			}
		}

		if (measuredWidth < minWidth) {
			measuredWidth = minWidth;
		}
		if (measuredContentHeight < minHeight) {
			measuredContentHeight = minHeight;
		}
		this.measuredWidth = measuredWidth;
		this.measuredHeight = measuredContentHeight;
		setMeasuredDimension(measuredWidth, measuredContentHeight);

		// Runs after the measured size is final, since alignment depends on it.
		layoutVertically(measuredWidth, measuredContentHeight, layoutHeightOffset);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		sizeChanged = true;
		applyDrawableBounds();
	}

	/**
	 * Only for gravity -1: places the drawable in the padded box using text gravity. Example: a
	 * 24x24 drawable centered in a 100x40 box gets the bounds (38, 8, 62, 32) plus the top-left
	 * padding. The temporary rects are shared statics.
	 */
	private void applyDrawableBounds() {
		Drawable d = drawable;
		if (drawableGravity == -1 && d != null) {
			updatingState = true;

			Rect outRect = UiUtils.sTmpRect;
			Rect inRect = UiUtils.sTmpRect2;
			getDrawingRect(outRect);
			outRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			Gravity.apply(textGravity, drawableWidth, drawableHeight, outRect, 0, 0, inRect);
			d.setBounds(inRect);
			Drawable tinted = drawableTinted;
			if (tinted != null) {
				tinted.setBounds(inRect);
			}
			updatingState = false;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (needsInvalidate) {
			invalidate();
			needsInvalidate = false;
		}
		if (changed) {
			measureDrawable();
		}
	}

	/**
	 * The attribute sizes win over intrinsic sizes; for every gravity but -1 the bounds sit at the
	 * origin, because onDraw translates the canvas to the drawable's place.
	 */
	private void measureDrawable() {
		Drawable d = drawable;
		if (d != null) {
			int dw = drawableWidth = (drawableWidthAttr == -1) ? d.getIntrinsicWidth() : drawableWidthAttr;
			int dh = drawableHeight = (drawableHeightAttr == -1) ? d.getIntrinsicHeight() : drawableHeightAttr;

			if (drawableGravity != -1) {
				updatingState = true;
				d.setBounds(0, 0, dw, dh);
				Drawable tinted = drawableTinted;
				if (tinted != null) {
					tinted.setBounds(d.getBounds());
				}
				updatingState = false;
			}
		}
	}

	/**
	 * Aligns lines horizontally within the width left after padding and drawableOffsetX (LEFT
	 * keeps the left of 0 from layout), moves each ellipsis to its line's end, then sets textY.
	 * With center gravity, height 100, padding 10 and 10 and content 30 give 10 + (100 - 10 - 10 -
	 * 30) / 2 = 35.
	 */
	protected void layoutVertically(int measuredWidth, int measuredHeight, int offset) {
		// With no size yet, the line positions and textY are left unchanged.
		if ((measuredWidth <= 0) || (measuredHeight <= 0)) return;

		int horizontalGravity = textGravity & Gravity.HORIZONTAL_GRAVITY_MASK;

		if (horizontalGravity != Gravity.LEFT) {
			int lineCount = this.lineCount;
			TextLine[] lines = this.lines;

			float horizontalDimensionRemaining = measuredWidth - getPaddingRight() - getPaddingLeft() - drawableOffsetX;
			if (lines != null) {
				TextLine line;
				if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
					for (int i = 0; i < lineCount; i++) {
						line = lines[i];
						line.left = (horizontalDimensionRemaining - line.lineWidth) / 2f;
						line.right = line.left + line.lineWidth;

						if (line.hasEllipsis) {
							line.ellipsisLeft = line.right - ellipsisWidth;
							if (line.ellipsisLeft < 0) {
								line.ellipsisLeft = 0;
							}
						}
					}
				} else if (horizontalGravity == Gravity.RIGHT) {
					for (int i = 0; i < lineCount; i++) {
						line = lines[i];
						line.left = horizontalDimensionRemaining - line.lineWidth;
						line.right = horizontalDimensionRemaining;

						if (line.hasEllipsis) {
							line.ellipsisLeft = line.right - ellipsisWidth;
							if (line.ellipsisLeft < 0) {
								line.ellipsisLeft = 0;
							}
						}
					}
				}
			}
		}
		int verticalGravity = textGravity & Gravity.VERTICAL_GRAVITY_MASK;

		// Removes the space of a drawable placed above the text before aligning vertically.
		measuredHeight -= offset;
		int textY;

		switch (verticalGravity) {
			case Gravity.CENTER_VERTICAL:
				textY = getPaddingTop();
				textY += ((measuredHeight - textY - getPaddingBottom() - contentHeight) / 2);
				break;

			case Gravity.BOTTOM:
				textY = (measuredHeight) - contentHeight - getPaddingBottom();
				break;

			default:
				textY = getPaddingTop();
				break;
		}
		this.textY = textY;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		needsInvalidate = false;

		TextLine[] lines = this.lines;
		if (lines == null) return;

		int lineCount = this.lineCount;
		if (lineCount == 0) return;

		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		int height = getHeight();
		int width = getWidth();

		canvas.save();

		PerViewParams params = sceneParams;
		Drawable lineBackground = this.lineBackground;

		int invAlpha = 255;
		int alpha = 0;

		if (params != null) {
			// Progress maps to the incoming alpha and its complement for the outgoing one;
			// progress 0.3 gives 77 and 178.
			alpha = (int)((255 * sceneProgress) + .5f);
			invAlpha = 255 - alpha;

			Drawable sceneBackground = this.sceneBackground;

			Drawable background = this.background;

			// The sentinel means the scene keeps the background, so it is kept opaque.
			if (sceneBackground == noDrawable) {
				if (background != null && background.getAlpha() != 255) {
					updatingState = true;
					background.setAlpha(255);
					updatingState = false;
				}
			} else {
				if (sceneBackground != null) {
					updatingState = true;
					sceneBackground.setAlpha(alpha);
					// Scene background bounds are refreshed only after a size change.
					if (sizeChanged) {
						sizeChanged = false;
						sceneBackground.setBounds(0, 0, width, height);
					}
					updatingState = false;

					sceneBackground.draw(canvas);
				}
				if (background != null) {
					updatingState = true;
					background.setAlpha(invAlpha);
					updatingState = false;
				}
			}
		}

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int shiftX, shiftY;

		Drawable drawable = this.drawable;
		if (drawable != null) {
			switch (drawableGravity) {
				case -1:
					shiftX = 0;
					// Bounds of a gravity -1 drawable are already in view coordinates, so only the
					// text shift is needed.
					shiftY = textY - paddingTop;
					break;
				case 0: { // drawable left of the text, centered vertically
					int offsetY = (height - drawableHeight) / 2;

					// Height 48 and a drawable height of 24 give an offset of 12, so the drawable
					// is vertically centered.
					canvas.translate(drawablePaddingStart, offsetY);

					// Brings the origin to the text start and to textY, with padding left for the
					// later translate(paddingLeft, paddingTop).
					shiftX = drawableOffsetX - drawablePaddingStart;
					shiftY = textY - offsetY - paddingTop;
					break;
				}
				case 1: { // drawable above the text, centered horizontally
					int offsetX = (width - drawableWidth) / 2;
					canvas.translate(offsetX, drawablePaddingStart);

					shiftX = -offsetX;
					shiftY = drawableHeight + drawablePadding + textY - paddingTop;
					break;
				}
				case 2: { // drawable right of the text, centered vertically
					int offsetY = (height - drawableHeight) / 2;
					int offsetX = width - drawableWidth - drawablePaddingStart;
					canvas.translate(offsetX, offsetY);

					shiftX = -offsetX;
					shiftY = textY - offsetY - paddingTop;
					break;
				}
				default:
					throw new AssertionError();
			}

			// During a scene change the tinted copy fades in over the current drawable, which
			// fades out; both are drawn.
			if (params != null) {
				Drawable tintedDrawable = drawableTinted;
				if (tintedDrawable != null) {
					updatingState = true;
					tintedDrawable.setAlpha(alpha);
					drawable.setAlpha(invAlpha);
					updatingState = false;
					tintedDrawable.draw(canvas);
				}
			}
			drawable.draw(canvas);
		} else {
			shiftX = 0;
			shiftY = textY - paddingTop;
		}

		canvas.translate(shiftX, shiftY);

		int paddingsWidth = paddingLeft + paddingRight;
		int paddingsHeight = paddingTop + paddingBottom;

		// Covers the bounds and alpha changes of line backgrounds below, so their callbacks do not
		// invalidate during drawing.
		updatingState = true;
		if (params != null) {
			Drawable sceneLineBackground = params.lineBackground;

			// The same constant state means no fade, so the current line background stays fully
			// opaque.
			if (params.backgroundState == lineBackgroundState) {
				invAlpha = 255;
			} else if (sceneLineBackground != null) {
				sceneLineBackground.setAlpha(alpha);

				TextLine line;
				for (int i = 0; i < lineCount; i++) {
					line = lines[i];
					if (line.length > 0 || line.hasEllipsis) {
						drawLineDrawable(canvas, lines[i], sceneLineBackground, paddingsWidth, paddingsHeight);
					}
				}
			}
			if (lineBackground != null) {
				lineBackground.setAlpha(invAlpha);
			}
		}

		if (lineBackground != null) {
			TextLine line;
			for (int i = 0; i < lineCount; i++) {
				line = lines[i];
				if (line.length > 0 || line.hasEllipsis) {
					drawLineDrawable(canvas, line, lineBackground, paddingsWidth, paddingsHeight);
				}
			}
		}

		CharArrayBuffer textBuffer = this.textBuffer;
		if (textBuffer != null && textBuffer.sizeCopied > 0) {
			Paint textPaint = this.textPaint;

			if (params != null && params.textColors != null) {
				// Blends each channel with integer math: from 0xFF000000 to 0xFFFFFFFF at alpha
				// 128 gives 255 * 128 / 255 = 128 per color channel, so 0xFF808080.
				int color1 = fromTextColor;
				int color2 = toTextColor;

				if (color1 != color2) {
					int b1 = color1 & 0xff;
					int g1 = (color1 >>> 8) & 0xff;
					int r1 = (color1 >>> 16) & 0xff;
					int a1 = (color1 >>> 24) & 0xff;

					int b2 = color2 & 0xff;
					int g2 = (color2 >>> 8) & 0xff;
					int r2 = (color2 >>> 16) & 0xff;
					int a2 = (color2 >>> 24) & 0xff;

					r1 = r1 + ((r2 - r1) * alpha / 255);
					g1 = g1 + ((g2 - g1) * alpha / 255);
					b1 = b1 + ((b2 - b1) * alpha / 255);
					a1 = a1 + ((a2 - a1) * alpha / 255);

					textPaint.setColor(((a1 & 0xff) << 24) | ((r1 & 0xff) << 16) | ((g1 & 0xff) << 8) | (b1 & 0xff));
				}
			}

			// Line coordinates are relative to the padded box.
			canvas.translate(paddingLeft, paddingTop);

			for (int i = 0; i < lineCount; i++) {
				TextLine line = lines[i];
				// Lines trimmed to zero length by the ellipsis, or left empty, draw no text.
				if (line.length > 0) {
					canvas.drawText(textBuffer.data, line.start, line.length, line.left, line.baseline, textPaint);
				}
				if (line.hasEllipsis) {
					canvas.drawText("\u2026", 0, 1, line.ellipsisLeft, line.baseline, textPaint);
				}
			}
		}
		canvas.restore();

		updatingState = false;
	}

	/**
	 * The box starts at the line's left edge and is widened by the total padding, so after the
	 * padding translate the text sits inside it with padding on every side.
	 */
	protected void drawLineDrawable(@NonNull Canvas canvas, TextLine line, @NonNull Drawable backgroundTint, int paddingsWidth, int paddingsHeight) {
		backgroundTint.setBounds((int)(line.left + 0.5f), (int)(line.top + 0.5f), (int)(line.right + 0.5f) + paddingsWidth,
				(int)(line.bottom + 0.5f) + paddingsHeight);
		backgroundTint.draw(canvas);
	}

	/**
	 * Picks the color for the current drawable state (0 when nothing matches) and returns true
	 * only when the paint color changed.
	 */
	private boolean updateTextColor() {
		boolean changed = false;
		ColorStateList textColors = this.textColors;
		if (textColors != null) {
			int[] state = getDrawableState();

			int value = textColors.getColorForState(state, 0);
			if (value != currentTextColor) {
				currentTextColor = value;
				Paint textPaint = this.textPaint;
				textPaint.setColor(currentTextColor);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// Skipped while the view itself changes drawables, so no extra invalidate is queued.
		if (!updatingState) {
			super.invalidateDrawable(who);
		}
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);

		// A drawable counts as visible only when both the changed view and this view are visible.
		visibility = (visibility == VISIBLE && getVisibility() == VISIBLE) ? VISIBLE : GONE;
		Drawable d = drawable;
		if (d != null) {
			d.setVisible(visibility == VISIBLE, false);
		}

		d = drawableTinted;
		if (d != null) {
			d.setVisible(visibility == VISIBLE, false);
		}

		d = sceneBackground;
		if (d != null) {
			d.setVisible(visibility == VISIBLE, false);
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// The sentinel is never accepted as one of this view's drawables.
		return (who != noDrawable &&
				(who == drawable || who == drawableTinted || who == sceneBackground)) ||
				super.verifyDrawable(who);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();

		ColorStateList textColors = this.textColors;
		// The text color is recomputed only for stateful lists, and a redraw is requested only
		// when it changed.
		if (textColors != null && textColors.isStateful()) {
			if (updateTextColor()) {
				invalidate();
			}
		}
		Drawable d = drawable;
		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
		}

		d = sceneBackground;
		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
		}
		d = drawableTinted;
		if (d != null && d.isStateful()) {
			d.setState(getDrawableState());
		}
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		Drawable d = drawable;
		if (d != null) d.setHotspot(x, y);
	}

	@Override
	public void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		Drawable d = drawable;
		if (d != null) UiUtils.jumpToCurrentStateRecursive(d);
		d = drawableTinted;
		if (d != null) UiUtils.jumpToCurrentStateRecursive(d);

		d = sceneBackground;
		if (d != null && d != noDrawable) {
			UiUtils.jumpToCurrentStateRecursive(d);
		}
	}

	/**
	 * Non-null between onStateChanged and onPositionChanged; onDraw cross-fades only while it is
	 * set.
	 */
	@Nullable
	private PerViewParams sceneParams;
	@Nullable
	private Drawable sceneBackground;
	/**
	 * Scene progress clamped to 0..1 by onParamsAnim.
	 */
	private float sceneProgress;
	/**
	 * maxLines before the scene changed it, restored when the change is not committed.
	 */
	private int savedMaxLines;
	/**
	 * Paint color at the start of an animated change and target color; onDraw blends between them.
	 */
	private int fromTextColor;
	private int toTextColor;

	@Override
	public final void onInflated(SceneParams.CapturedSceneParams def,
								 AttributeSet as, int styleRes, SceneParams.CapturedSceneParams ref) {
		Context ctx = getContext();

		TypedArray a = ctx.obtainStyledAttributes(as, R.styleable.t, 0, styleRes);

		SceneParams.CapturedSceneParams zeroSceneParams = def.getZeroSceneParams();

		if (zeroSceneParams.perViewParams == null) {
			PerViewParams defParams = new PerViewParams();

			defParams.lineBackground = lineBackground;
			defParams.backgroundState = lineBackgroundState;
			defParams.textColors = textColors;
			defParams.maxLines = maxLines;
			defParams.background = background;
			defParams.drawableTint = drawableTint;
			defParams.drawable = drawable;
			defParams.drawableStateHash = drawableStateHash;

			zeroSceneParams.perViewParams = defParams;
		}

		// Starts as a copy of the reference scene, so unset attributes inherit.
		PerViewParams params = new PerViewParams();

		if (ref != null) {
			PerViewParams refParams = (PerViewParams)ref.perViewParams;
			if (refParams != null) {
				params.lineBackground = refParams.lineBackground;
				params.backgroundState = refParams.backgroundState;
				params.textColors = refParams.textColors;
				params.maxLines = refParams.maxLines;
				params.background = refParams.background;
				params.drawableTint = refParams.drawableTint;
				params.drawable = refParams.drawable;
				params.drawableStateHash = refParams.drawableStateHash;
			}
		}
		def.perViewParams = params;

		if (a.hasValue(R.styleable.t_lineBackground)) {
			params.lineBackground = a.getDrawable(R.styleable.t_lineBackground);
			if (params.lineBackground != null) {
				params.backgroundState = params.lineBackground.getConstantState();
			}
		}

		if (a.hasValue(R.styleable.t_textColor)) {
			params.textColors = a.getColorStateList(R.styleable.t_textColor);

			params.textColors = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? a.getColorStateList(R.styleable.t_textColor) :
				ColorStateLists.getColorStateList(ctx, a, R.styleable.t_textColor);
		}

		// Without the attribute, the inherited value stays (-1 when nothing set one).
		params.maxLines = a.getInteger(R.styleable.t_maxLines, params.maxLines);

		// an explicit @null or 0 value removes the drawable, a missing attribute keeps the inherited one
		int type = a.getType(R.styleable.t_background);

		if (type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT &&
				a.getInteger(R.styleable.t_background, 0) == 0) {

			params.background = null;
		} else if (type != TypedValue.TYPE_NULL) {
			params.background = a.getDrawable(R.styleable.t_background);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && a.hasValueOrEmpty(R.styleable.t_background)) {
				params.background = null;

			} else {
				if (params.background == null) {
					params.background = noDrawable;
				}
			}
		}

		type = a.getType(R.styleable.t_drawable);

		if (type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT &&
				a.getInteger(R.styleable.t_drawable, 0) == 0) {

			params.drawable = null;
		} else if (type != TypedValue.TYPE_NULL) {
			Drawable d = a.getDrawable(R.styleable.t_drawable);
			params.drawable = d;
			if (d != null) {
				Drawable.ConstantState cs = d.getConstantState();
				// Recorded for onStateChanged to tell whether the scene drawable differs from the
				// current one.
				params.drawableStateHash = (cs != null) ? cs.hashCode() : 0;
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && a.hasValueOrEmpty(R.styleable.t_drawable)) {
				params.drawable = null;
			} else {
				if (params.drawable == null) {
					params.drawable = noDrawable;
				}
			}
		}

		if (a.hasValue(R.styleable.t_drawableTint)) {
			params.drawableTint = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? a.getColorStateList(R.styleable.t_drawableTint) :
				ColorStateLists.getColorStateList(ctx, a, R.styleable.t_drawableTint);
		}
		a.recycle();
	}

	@Override
	public void onStateChanged(SceneParams.CapturedSceneParams params, int state, boolean instant) {
		PerViewParams viewParams = (PerViewParams)params.perViewParams;
		if (viewParams == null) return;

		updatingState = true;

		sceneParams = viewParams;

		int[] drawableState = getDrawableState();

		// Only animated changes with a scene color record the colors to blend.
		if (!instant && viewParams.textColors != null) {
			fromTextColor = textPaint.getColor();
			toTextColor = viewParams.textColors.getColorForState(getDrawableState(), 0);
		}

		// Mutated because onDraw changes the alphas of these backgrounds.
		Drawable lineBackground = this.lineBackground;
		if (lineBackground != null) {
			lineBackground.mutate();
		}

		Drawable sceneLineBackground = viewParams.lineBackground;
		if (sceneLineBackground != null) {
			sceneLineBackground.mutate();
		}

		Drawable background = this.background;
		Drawable tintedBackground = viewParams.background;
		// A scene background is used only if it differs by identity and by constant state;
		// otherwise the sentinel marks it as unchanged.
		if (tintedBackground != noDrawable && tintedBackground != background && (tintedBackground == null || background == null
				|| tintedBackground.getConstantState() != background.getConstantState())) {

			sceneBackground = tintedBackground;
			if (tintedBackground != null) {
				tintedBackground.mutate();
				tintedBackground.setState(drawableState);
				UiUtils.jumpToCurrentStateRecursive(tintedBackground);

				tintedBackground.setCallback(this);
			}
		} else {
			tintedBackground = noDrawable;
			sceneBackground = tintedBackground;
		}

		if (background != null) {
			if (background.getAlpha() != 255) {
				background.mutate().setAlpha(255);
			} else {
				if (tintedBackground != noDrawable) {
					background.mutate();
				}
			}
		}

		// prepare tint, removed in onPositionChanged
		Drawable tinted = drawableTinted;
		if (tinted != null) {
			tinted.setCallback(null);
			tinted = null;
		}

		Drawable old1 = drawable;
		if (old1 != null) {
			Drawable newTinted = viewParams.drawable;

			// The scene keeps the current drawable: a copy is built only when the scene tint
			// differs from the current tint.
			if (newTinted == noDrawable || newTinted == null) {
				ColorStateList tint = viewParams.drawableTint;
				if (tint != null && tint != drawableTint) {

					if (instant) {
						tinted = old1.mutate();
					} else {
						Drawable d = old1.getConstantState().newDrawable(getResources()).mutate();
						old1.mutate();
						tinted = d;
					}
					tinted.setBounds(old1.getBounds());
					tinted.setTintList(tint);
					tinted.setState(drawableState);
					UiUtils.jumpToCurrentStateRecursive(tinted);

					tinted.setCallback(this);
				}
			} else {
				// The scene brings its own drawable, tinted by the scene tint or else the current
				// one.
				ColorStateList tint;
				if (viewParams.drawableTint != null) {
					tint = viewParams.drawableTint;
				} else {
					tint = drawableTint;
				}
				// Nothing is built when both the tint and the drawable hash match the current
				// ones.
				if (tint != drawableTint || drawableStateHash != viewParams.drawableStateHash) {
					int hash;
					if (tint != null) {
						if (instant) {
							newTinted.mutate();
							tinted = newTinted;
						} else {
							tinted = (old1 == newTinted) ?
									newTinted.getConstantState().newDrawable(getResources()).mutate() : newTinted;
						}
						tinted.setTintList(tint);
						// -1 makes the comparison below treat a tinted result as a change.
						hash = -1;
					} else {
						hash = viewParams.drawableStateHash;
						tinted = newTinted;
					}

					// A matching hash with no tint means the same drawable, so no incoming layer
					// is needed.
					if (hash != drawableStateHash) {
						tinted.setState(drawableState);
						UiUtils.jumpToCurrentStateRecursive(tinted);
						tinted.setBounds(old1.getBounds());
						tinted.setCallback(this);

						old1.mutate();
					} else {
						tinted = null;
					}
				} else {
					tinted = null;
				}
			}
		}
		drawableTinted = tinted;

		sceneProgress = 0;
		savedMaxLines = maxLines;

		int maxLines = viewParams.maxLines;
		// -1 means the scene sets no line limit.
		if (maxLines != -1) {
			this.maxLines = maxLines;
		}
		updatingState = false;
	}

	@Override
	public final void onParamsAnim(float pos) {
		if (sceneParams != null) {
			if (pos > 1) {
				pos = 1;
			} else if (pos < 0) {
				pos = 0;
			}
			sceneProgress = pos;
			invalidate();
		}
	}

	@Override
	public void onPositionChanged(SceneParams.CapturedSceneParams params, boolean instant, int viewState, int childState) {
		PerViewParams viewParams = sceneParams;
		if (viewParams == null) return;

		updatingState = true;

		Drawable tinted = drawableTinted;
		Drawable oldDrawable = drawable;

		Drawable oldBackground = sceneBackground;

		if (instant) {
			Drawable lineBackground = viewParams.lineBackground;
			this.lineBackground = lineBackground;
			lineBackgroundState = viewParams.backgroundState;
			if (lineBackground != null) {
				lineBackground.setAlpha(255);
			}

			if (viewParams.textColors != null) {
				textColors = viewParams.textColors;

				updateTextColor();
			}

			if (oldDrawable != null) {
				Drawable activeDrawable;
				// The tinted copy becomes the drawable, and the old one is detached.
				if (tinted != null && tinted != noDrawable && tinted != oldDrawable) {
					oldDrawable.setCallback(null);
					activeDrawable = tinted;
					tinted.setAlpha(255);
					drawable = tinted;
					drawableStateHash = viewParams.drawableStateHash;
				} else {
					activeDrawable = oldDrawable;
				}
				activeDrawable.setAlpha(255);
			}
			drawableTint = viewParams.drawableTint;

			if (oldBackground != noDrawable) {
				// Swapping the background would request layout and reset padding, so layout
				// requests are suppressed and the padding is restored.
				suppressRequestLayout = true;
				int l = getPaddingLeft(), t = getPaddingTop(), b = getPaddingBottom(), r = getPaddingRight();
				super.setBackground(oldBackground);
				background = oldBackground;
				setPadding(l, t, r, b);
				suppressRequestLayout = false;

				if (oldBackground != null) {
					if (oldBackground.getAlpha() != 255) {
						oldBackground.setAlpha(255);
					}
				}
			}
		} else {
			maxLines = savedMaxLines;
			if (tinted != null && tinted != drawable) {
				tinted.setCallback(null);
			}
			if (background != null) {
				background.setAlpha(255);
			}
			if (oldDrawable != null) {
				oldDrawable.setAlpha(255);
			}

			if (lineBackground != null) {
				lineBackground.setAlpha(255);
			}

			if (oldBackground != null && oldBackground != noDrawable) {
				oldBackground.setCallback(null);
			}
			// Returns the paint to the color recorded when the change started.
			textPaint.setColor(fromTextColor);
		}
		updatingState = false;
		drawableTinted = null;
		sceneBackground = null;
		sceneParams = null;
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (!enabled) {
			setPressed(false);
		}

		final float alphaTo = enabled ? 1f : disabledAlpha;

		AlphaFader fader = fadeAnimator;
		if (this.alpha != alphaTo) {
			if (isShown()) { // not animated while the view is not shown
				if (fader == null) {
					fader = fadeAnimator = new AlphaFader();
				} else {
					fader.cancel();
				}
				fader.endAlpha = alphaTo;
				fader.startAlpha = this.alpha;
				fader.delta = alphaTo - this.alpha;

				fader.startWithDirection(250L, true);
			} else {
				this.alpha = alphaTo;
				// setAlpha recomputes the combined alpha from both factors.
				setAlpha(alphaValue); // same as in frame animator
			}
		} else {
			if (fader != null) {
				fader.cancel();
			}
		}
		super.setEnabled(enabled);
	}

	@Override
	public void setEnabled(boolean enabled, boolean animate) {
		if (animate) {
			setEnabled(enabled);
		} else {
			alpha = enabled ? 1f : disabledAlpha;
			setAlpha(alphaValue);// same as in frame animator
		}
		super.setEnabled(enabled);
	}

	/**
	 * Interpolates the enabled factor; onEnd sets endAlpha whatever the finished flag.
	 */
	public final class AlphaFader extends FrameAnimator {

		public double delta;
		public double startAlpha;
		public float endAlpha;

		protected AlphaFader() {
		}

		@Override
		protected final void onUpdate(double progress) {
			alpha = (float)(startAlpha + delta * (progress));
			setAlpha(alphaValue);
		}

		@Override
		protected final void onEnd(boolean finished) {
			super.onEnd(finished);
			alpha = endAlpha;
			setAlpha(alphaValue);
		}
	}

	@Override
	public float getAlpha() {
		return alphaValue;
	}

	/**
	 * Clamps to 0..1; before initialization it only records the value and marks alpha as
	 * initialized, so nothing reaches the View yet.
	 */
	@Override
	public void setAlpha(float alpha) {
		alphaValue = UiUtils.clampFloat(alpha, 0, 1);

		if (alphaInitialized) {
			super.setAlpha(this.alpha * alphaValue);
		} else {
			alphaInitialized = true;
		}
	}

	/**
	 * Ignores this.alpha
	 */
	public void setRawAlpha(float alpha) {
		// Used by the constructor to push the already combined alpha.
		super.setAlpha(alpha);
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);

		CharSequence text = getTextForAccessibility();

		info.setText(text);
		if (!UiUtils.isNullOrEmpty(text)) {
			info.addAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
			info.addAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY);
			info.setMovementGranularities(AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE);
		}

		// Reported as multi-line for any limit above 1, including unlimited.
		if (maxLines > 1) {
			info.setMultiLine(true);
		}
	}

	@Override
	public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent(event);

		CharSequence text = getTextForAccessibility();
		if (text != null) {
			event.getText().add(text);
		}
	}

	@Nullable
	public CharSequence getTextForAccessibility() {
		CharArrayBuffer textBuffer = this.textBuffer;
		if (textBuffer != null && textBuffer.sizeCopied > 0) {
			return getText();
		}
		return null;
	}

	// ======

	static final class PerViewParams {
		/**
		 * Constant state of the scene line background; onDraw skips the fade when it matches the
		 * current one.
		 */
		public Drawable.ConstantState backgroundState;
		/**
		 * The sentinel keeps the current drawable, null removes it; the same holds for background.
		 */
		public Drawable drawable;
		public ColorStateList textColors;
		public ColorStateList drawableTint;
		public Drawable lineBackground;
		public Drawable background;
		public int drawableStateHash;
		/**
		 * -1 means the scene sets no line limit.
		 */
		public int maxLines = -1;

		@Override
		public final String toString() {
			return super.toString() + " lineBackground=" + lineBackground + " textColor=" + textColors + " drawableTint=" + drawableTint + " maxLines=" + maxLines
					+ " background=" + background + " drawable=" + drawable;
		}
	}

	// ======

	public static final class TextLine {
		/**
		 * Horizontal extent within the padded text box; right includes an ellipsis when present.
		 */
		float left;
		float top;

		float right;
		float bottom;

		/**
		 * Text baseline, fontMetrics.bottom above the line's bottom.
		 */
		float baseline;

		/**
		 * Range of chars in the text buffer drawn on this line.
		 */
		int start, length;
		float lineWidth;

		boolean hasEllipsis;
		/**
		 * X of the ellipsis glyph, used only when hasEllipsis is set.
		 */
		float ellipsisLeft;

		protected TextLine() {
		}

		@Override
		public final String toString() {
			return "LayoutLine@" + hashCode() + " l=" + left + " t=" + top + " r=" + right + " b=" + bottom + " w=" + (right - left) + " h=" + (bottom - top) +
					" baseline=" + baseline + " start=" + start + " len=" + length + " lineWidth=" + lineWidth + " ellipsis=" + hasEllipsis + " ellipsisLeft="
					+ ellipsisLeft;
		}
	}

}
