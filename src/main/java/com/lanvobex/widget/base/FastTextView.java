/*
 * Lays out and draws text by hand: the character buffer is broken into reusable TextLine records,
 * which are measured, aligned and painted with optional per-line backgrounds, an ellipsis and an
 * icon in one of four placements. Text enters through setText, setTextBuilder or updateText, all
 * of which end in setTextBuffer; that resets the cached layout and then either requests a layout
 * or lays out at once. onMeasure runs layoutText and then alignText, and onDraw only paints what
 * those two left in lines, textY and iconSpace. Scene styling runs parseStyle to build a
 * FastTextStyle per state, applyStyle to stage the incoming drawables and colors, setProgress to
 * drive the cross-fade that onDraw paints, and endStyle to commit or roll back. The visible alpha
 * is viewAlpha times enabledAlpha, and the static scratch buffers are shared by every instance.
 */
package com.lanvobex.widget.base;

import common.StyleAttrs;
import common.EnabledAnimatable;
import common.IconHolder;
import common.Rects;
import common.ProgressListener;
import common.FastTextStyle;
import common.TextLine;
import common.MarkerDrawable;
import common.PropertyTween;
import common.MathHelper;
import common.PermissionCounter;
import common.CharBuffers;
import common.SceneStyleable;
import common.MessageUtils;
import common.TouchDispatcher;
import common.Drawables;
import common.FadeDrawable;
import common.EmptyAware;
import common.ViewAction;
import common.BusState;
import common.TextValueHolder;
import common.TextMetrics;
import common.TextAppearances;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.utils.Utils;

import java.util.Locale;

public class FastTextView extends NonOverlappingView implements SceneStyleable, TouchDispatcher, TextValueHolder, EnabledAnimatable, IconHolder, EmptyAware, ProgressListener {
	/**
	 * Gates applyApi31Fix on icons; it only takes effect when the api31IconFix attribute is also
	 * set.
	 */
	public static final boolean IS_API_31 = Build.VERSION.SDK_INT>=31;
	/**
	 * Scratch for measureEllipsis: slot 0 receives the ellipsis width and slot 1 the space width.
	 * It is static, so it is shared by every instance and assumes measuring happens on one thread.
	 */
	public static final float[] sWidths = new float[2];

	/**
	 * Scratch rectangle that receives the bounds of a capital letter when onMeasure computes the
	 * ascent and descent trims.
	 */
	public static final Rect sBounds = new Rect();
	
	/**
	 * Marker meaning "this state keeps the current drawable". It is compared by identity in
	 * applyStyle, endStyle, onDraw and verifyDrawable, and is never drawn.
	 */
	public static final MarkerDrawable UNCHANGED = Drawables.MARKER;

	/**
	 * Rounds the line's float edges to the nearest pixel by adding 0.5 and truncating, then widens
	 * the right and bottom edges by the padding totals the caller passes in. Example: left 3.4 and
	 * right 40.6 with ipadd 16 give bounds from 3 to 57.
	 */
	public static void drawSegmentBackground(Canvas canvas, TextLine l, Drawable icon, int ipadd, int v_padd) {
		icon.setBounds((int)(l.left + 0.5f), (int)(l.top + 0.5f), (int)(l.right + 0.5f) + ipadd, (int)(l.bottom + 0.5f) + v_padd);
		icon.draw(canvas);
	}
	
	/**
	 * Any view that is neither a FastTextView nor a TextView makes this cast throw
	 * ClassCastException.
	 */
	public static void setViewText(View v, String text) {
		if(v instanceof FastTextView) ((FastTextView)v).setText(text);
		else ((TextView)v).setText(text);
	}
	
	//////////////////////////////////////////////////////////////////////
	
	public final int fontHeight;
	/**
	 * Distance added between the tops of consecutive lines, on top of fontHeight, for every line
	 * after the first.
	 */
	public final int lineSpacing;
	public Drawable textBackground;//background drawn behind each text line
	public Drawable background;//background

	/**
	 * Compared by identity with the style's textBackgroundState, both to mark a transition as
	 * styled and to decide whether onDraw cross-fades the line backgrounds.
	 */
	public Drawable.ConstantState textBackgroundState;

	/**
	 * Incoming view background during a transition. It is UNCHANGED when the style keeps the
	 * current background, null when the style clears it, and otherwise it is faded in by onDraw.
	 */
	public Drawable stateBackground;//state background

	/**
	 * Incoming icon painted with the progress alpha during a transition, while the current icon
	 * fades out; null when the style has no icon change.
	 */
	public Drawable stateIcon;//icon state overlay

	public int textColor;//text color
	/**
	 * Start color of the text fade; toColor is its end. Both are captured in applyStyle and
	 * interpolated in onDraw.
	 */
	public int fromColor;//anim color
	public int toColor;
	/**
	 * Hash of the icon's ConstantState, or 0 when it has none. applyStyle compares it with the
	 * style's iconHash to tell whether the state icon differs from the current one.
	 */
	public int iconHash;//icon state hash

	public Drawable icon;//icon

	public FastTextStyle style;

	/**
	 * Icon height from fixedIconHeight, or the intrinsic height when that is -1; set by
	 * measureIcon.
	 */
	public int iconHeight;

	public int iconWidth;

	public final Paint paint = new Paint();
	public int gravity;
	/**
	 * Top of the text block in view coordinates, chosen by alignText from the vertical gravity.
	 */
	public int textY;//text_y
	/**
	 * Ellipsize mode saved by applyStyle; endStyle restores it when the style is not kept.
	 */
	public int savedEllipsize;
	/**
	 * Only the value 3 makes layoutText ellipsize the last allowed line.
	 */
	public int ellipsize;
	public int maxLines;
	public int savedMaxLines;
	/**
	 * Set whenever text or measurement changes. onLayout turns it into one invalidate, and onDraw
	 * clears it.
	 */
	public boolean needInvalidate;

	/**
	 * Horizontal room reserved before the text: iconMargin + iconWidth + iconPadding for left or
	 * right icons, and 0 otherwise. It is written by onMeasure.
	 */
	public int iconSpace;//icon+text padding

	public ColorStateList textColors;

	/**
	 * Vertical room above the text taken by a top icon; zero for the other placements.
	 */
	public int iconOffsetY;//icon+text y offset
	/**
	 * Gap between the font's bottom metric and the capital letter's bottom (descentTrim), and
	 * between the font's top and the capital letter's top (ascentTrim). Both stay 0 unless
	 * textBoundsState has been enabled.
	 */
	public int descentTrim;
	public int ascentTrim;
	/**
	 * 0 means trimming is off, -1 means trimming is requested and the next onMeasure will measure
	 * it, and 1 means the trims are measured.
	 */
	public int textBoundsState;
	public final TextMetrics metrics = new TextMetrics();
	/**
	 * Number of widths cached in charWidths; -1 forces layoutText to measure again. setTextBuffer
	 * resets it on every text change.
	 */
	public int measuredCharCount;
	/**
	 * Number of valid entries in lines. 0 means nothing is laid out, which disables the onMeasure
	 * shortcut and makes onDraw return early.
	 */
	public int lineCount;
	public int textWidth;
	public int textHeight;
	/**
	 * Size from the last full onMeasure. forceLayout zeroes it so that the next measure cannot
	 * take the shortcut.
	 */
	public int measuredH, measuredW;

	/**
	 * Pool of TextLine objects reused across layouts and grown by obtainLine; entries at or past
	 * lineCount hold stale data.
	 */
	public TextLine[] lines;

	/**
	 * When non-null, every text setter converts the text to upper case before storing it.
	 */
	public Locale upperCaseLocale;

	/**
	 * Per-character advance widths. The array grows to the text length and never shrinks.
	 */
	public float[] charWidths;

	public int iconMargin;

	public final int iconPadding;

	/**
	 * -1 places the icon by the text gravity, 0 on the left, 1 centered on top, 2 on the right.
	 * Any other value makes onMeasure and onDraw throw AssertionError.
	 */
	public final int iconGravity;
	public final boolean iconOnly;
	/**
	 * When true, width never causes a line break and newlines are measured as spaces.
	 */
	public final boolean noWrap;
	/**
	 * -1 means the icon's intrinsic size is used for that dimension.
	 */
	public final int fixedIconHeight;
	public final int fixedIconWidth;
	/**
	 * Width added beside a left or right icon when the measured text width is 0.
	 */
	public final int emptyTextWidth;
	
	public final int minHeight;
	public final int minWidth;
	
	/**
	 * Width of the ellipsis glyph, truncated to int. 0 means it has not been measured yet.
	 */
	public int ellipsisWidth;
	public float spaceWidth;
	public PropertyTween enableAnimator;
	/**
	 * 1 when enabled and disabledAlpha when disabled; animated by enableAnimator and multiplied
	 * into the real alpha.
	 */
	public float enabledAlpha;
	public final float disabledAlpha;
	/**
	 * When true, an empty or icon-only layout measures a text height of 0, and onMeasure gives
	 * height 0 when nothing else adds to it.
	 */
	public final boolean collapseEmpty;
	/**
	 * When true, textEmpty depends on the text alone; otherwise an icon counts as content.
	 */
	public final boolean emptyIgnoresIcon;
	/**
	 * The first setAlpha call only records viewAlpha and sets this flag. That call may happen
	 * inside the superclass constructor, in which case the constructor's last step applies the
	 * stored value.
	 */
	public boolean alphaInitialized;
	public final boolean centerEllipsis;
	
	public final float outlineOffset;
	public final boolean iconAffectsHeight;
	/**
	 * Hairline, non-antialiased paint used to outline the icon bounds and each text line; it
	 * exists only when a nonzero outline color is configured.
	 */
	public Paint outlinePaint;
	/**
	 * Alpha requested by callers, which getAlpha returns. The view's real alpha is viewAlpha *
	 * enabledAlpha.
	 */
	public float viewAlpha;
	public ColorStateList iconTint;
	public PorterDuff.Mode iconTintMode;
	public final boolean api31IconFix;
	
	public final boolean immediateLayout;
	public final boolean deferLayout;
	
	/**
	 * Text width budget from the last onMeasure, reused when text is laid out outside a measure
	 * pass.
	 */
	public int availableWidth;//available width
	/**
	 * 0 when idle. applyStyle sets 1 for the duration of a style pass, and setTextBuffer sets 2
	 * when it laid out early under deferLayout. endStyle posts a follow-up ViewAction for state 2
	 * and then resets this to 0.
	 */
	public int layoutState;
	/**
	 * While true, requestLayout is swallowed so that the background swap in endStyle does not
	 * trigger a new layout.
	 */
	public boolean inSetBackground;//recursive layout from setBackground
	/**
	 * Set by applyStyle when anything actually changes, so that setProgress repaints only in that
	 * case.
	 */
	public boolean invalidateOnProgress;//need invalidate

	public boolean textEmpty;

	public boolean stateBackgroundBoundsDirty;
	/**
	 * While true, invalidateDrawable drops drawable callbacks. It brackets alpha, state and bounds
	 * changes made during drawing and styling.
	 */
	public boolean ignoreInvalidate;
	/**
	 * Last loaded icon resource id, which lets setIconResource and setIconRes skip reloading;
	 * setIcon resets it to 0.
	 */
	public int iconResId;

	/**
	 * The data array may be longer than sizeCopied, and only sizeCopied characters are text.
	 */
	public CharArrayBuffer text;

	/**
	 * Transition progress clamped to 0..1; onDraw maps it to the fade alpha.
	 */
	public float progress;//state transition progress

	public FastTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}
	
	public FastTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		
		// -1 forces the first layoutText to measure character widths.
		measuredCharCount = -1;
		enabledAlpha = 1;
		
		paint.setTextAlign(Paint.Align.LEFT);
		
		Resources.Theme theme = context.getTheme();
		TypedArray styled = theme.obtainStyledAttributes(attrs, StyleAttrs.fastTextView, defStyle, defStyleRes);
		// Loads text size, typeface and font metrics into paint and metrics, and returns the color
		// list applied below.
		ColorStateList textColor = TextAppearances.load(context, theme, styled, paint, metrics, 2, 3, 5, 4, 20, 6, 19, 33);
		// The default 0x33 is Gravity.TOP | Gravity.LEFT.
		gravity = styled.getInteger(8, 0x33);
		String text = styled.getString(11);

		this.textBackground = styled.getDrawable(21);
		// The constant state is cached so that later style comparisons can use identity instead of
		// comparing drawables.
		if(this.textBackground!=null) this.textBackgroundState = this.textBackground.getConstantState();
		boolean singleLine = styled.getBoolean(13, false);
		// singleLine forces maxLines to 1; otherwise the attribute applies, with no limit by
		// default.
		if(singleLine) maxLines = 1;
		else maxLines = styled.getInt(12, Integer.MAX_VALUE);
		this.noWrap = styled.getBoolean(32, false);
		
		this.iconPadding = styled.getDimensionPixelSize(15, 0);
		this.iconMargin = styled.getDimensionPixelSize(23, 0);
        this.emptyTextWidth = styled.getDimensionPixelSize(31, 0);

        this.fixedIconWidth = styled.getDimensionPixelSize(26, -1);
        this.fixedIconHeight = styled.getDimensionPixelSize(27, -1);
        this.api31IconFix = styled.getBoolean(40, false);
        
        // The icon tint has to be read before the icon below, because setIconDrawable applies
        // iconTint and iconTintMode to the icon it receives.
        if(Build.VERSION.SDK_INT>=23) this.iconTint = styled.getColorStateList(25);
        else this.iconTint = PermissionCounter.getColorStateListCompat(context, styled, 25);
        if(this.iconTint!=null) this.iconTintMode = AUtils.parseTintMode(styled.getInteger(36, 0), PorterDuff.Mode.SRC_IN);
        
        Drawable icon = styled.getDrawable(16);
        if(icon!=null) this.setIconDrawable(icon);
        
        this.iconOnly = styled.getBoolean(22, false);
        // An icon-only view defaults to placement by text gravity (-1); otherwise the icon goes on
        // the left (0).
        this.iconGravity = styled.getInteger(24, this.iconOnly?-1:0);
        
        this.ellipsize = styled.getInteger(7, 0);
        
        // Upper-casing is enabled when the loaded appearance reports a fallback or the caps
        // attribute equals 3; the locale is captured after recycling the typed array.
        boolean needLocale = metrics.hasFallback || styled.getInteger(14, 0) == 3;
        
        this.minWidth = styled.getDimensionPixelSize(9, 0);
        this.minHeight = styled.getDimensionPixelSize(10, 0);
        
        this.disabledAlpha = styled.getFloat(1, 0.7f);
        float ls_mult = styled.getFloat(18, 1);
        int extra = styled.getDimensionPixelSize(17, 0);
        
        boolean enabled = styled.getBoolean(0, true);
        // A disabled view calls setAlpha through setEnabled. Without this, viewAlpha would still
        // be 0 there and the view would start fully transparent.
        if(!enabled && !alphaInitialized) viewAlpha = 1;
        if(!enabled) this.setEnabled(false);//false == default
        this.collapseEmpty = styled.getBoolean(28, false);
        
        this.emptyIgnoresIcon = styled.getBoolean(39, false);
        this.centerEllipsis = styled.getBoolean(30, true);
        
        //outline
        this.outlineOffset = styled.getDimensionPixelOffset(35, 0);
        // A true attribute requests the capital-letter trim, which onMeasure then computes once.
        this.textBoundsState = styled.getBoolean(37, false)?-1:0;
        int outlineColor = styled.getInt(34, 0);
        // A zero outline color means no outline paint, so both outline passes in drawing are
        // skipped.
        if(outlineColor!=0) {
        	outlinePaint = new Paint();
        	outlinePaint.setColor(outlineColor);
        	outlinePaint.setStyle(Paint.Style.STROKE);
        	outlinePaint.setStrokeWidth(0);
        	outlinePaint.setAntiAlias(false);
        }
        this.iconAffectsHeight = styled.getBoolean(38, true);
        
        this.deferLayout = styled.getBoolean(41, false);
        this.immediateLayout = styled.getBoolean(42, false);
        
        // Every attribute must be read before the typed array is recycled.
        styled.recycle();

        textColors = textColor;
        // Applies the color for the current drawable state to paint.
        updateTextColor();
        
        if(needLocale) this.upperCaseLocale = Locale.getDefault();
        
        // Font height is the distance from the top metric to the bottom metric; metrics.top is
        // negative, hence the minus sign.
        float font_height = -metrics.top + metrics.bottom;
        fontHeight = (int)Math.ceil(font_height);
        // Derived from the line-spacing multiplier and the font height, with the extra pixels
        // added after rounding.
        lineSpacing = (int)MathHelper.mulAdd(ls_mult, 1f, font_height, .5f) + extra;
        // Set after upperCaseLocale so that XML text is upper-cased too.
        if(text!=null) setText(text);
        
        // If setAlpha ran during the superclass constructor, its value is applied now; otherwise
        // alpha starts at 1 and later setAlpha calls take effect.
        if(alphaInitialized) {
        	setRealAlpha(viewAlpha * enabledAlpha);
        } else {
	        viewAlpha=1;
	        alphaInitialized=true;
        }
	}

	/** Measures the ellipsis and space widths once */
	public final void measureEllipsis() {
		// One getTextWidths call fills both slots. The loop runs once and adds the ellipsis width,
		// leaving i at 1 for the space. If the ellipsis width truncates to 0, the measurement
		// repeats on every call.
		if(ellipsisWidth==0) {
			Paint p = paint;
			int i = 0;
			float[] widths = sWidths;
			p.getTextWidths("… ", 0, 2, widths);
			for(; i<1; i++) {
				ellipsisWidth = (int)(ellipsisWidth + widths[i]);
			}
			spaceWidth = widths[i];//space
		}
	}
	
	/** layoutBehavior: 0 - request layout, 1 - lay out text right away */
	public void setTextBuffer(CharArrayBuffer text, int layoutBehavior) {
		// A null buffer, a zero sizeCopied, or a null or empty data array all collapse to null, so
		// the rest of the class only checks for null.
		if(text!=null) {
			int cnt = text.sizeCopied;
			if(cnt>0) {
				char[] data = text.data;
				if(data==null || data.length==0) text = null;//empty string is treated like null
			} else text = null;
		}
		
		this.text = text;
		
		// Zeroing lineCount stops onMeasure from reusing the old layout and onDraw from drawing
		// old lines over new text.
		lineCount = 0;//prevent 1rst layout creating with wrong text
		measuredCharCount = -1;

        // With no text, the view is empty unless an icon counts as content.
        textEmpty = text == null && (emptyIgnoresIcon || icon == null);

        needInvalidate = true;
		
		if(layoutBehavior==0) {
			// Inside a style pass with deferLayout, the text is laid out and aligned at once using
			// the last measured size. layoutState 2 makes endStyle post a follow-up once the pass
			// ends.
			if(deferLayout && layoutState != 0) {//lay out now and request the real layout later
				layoutText(availableWidth);
				alignText(measuredW, measuredH);
				invalidate();
				requestLayout();

                layoutState = 2;
				return;
			}
			requestLayout();
			
			// With immediateLayout, an attached view whose root has no layout pending is relaid
			// and repainted right away, so the new text shows before the requested layout runs.
			if(immediateLayout && isAttachedToWindow() && !getRootView().isLayoutRequested()) {
				layoutText(availableWidth);
				alignText(measuredW, measuredH);
				invalidate();
			}
		} else if(layoutBehavior==1) {
			layoutText(availableWidth);
			alignText(measuredW, measuredH);
			invalidate();
		}
	}

	@Override public final void setProgress(BusState bus, float progress) {
		// Progress is ignored outside a style pass; values outside 0..1 are clamped.
		if(style!=null) {
			if(progress>1f) progress = 1;
			else if(progress<0f) progress = 0;

			this.progress = progress;
			if(invalidateOnProgress) invalidate();
		}
	}

    @Override
    public boolean isTextEmpty() {
        return textEmpty;
    }

    /**
     * Resolves the color for the current drawable state, with 0 when no entry matches. It updates
     * paint only when the color changed, and the return value tells callers whether to repaint.
     */
    public final boolean updateTextColor() {
		ColorStateList textColor = textColors;
		if(textColor!=null) {
			int col = textColor.getColorForState(getDrawableState(), 0);
			if(col!=this.textColor) {
				this.textColor = col;
				paint.setColor(col);
				return true;//true if style changed
			}
		}
		return false;
	}

	@Override public void applyStyle(BusState bus, final int flags, boolean immediate) {
		// layoutState is set before the null check, so even a pass with no style marks the view as
		// being styled until endStyle.
		FastTextStyle state = (FastTextStyle)bus.style;

        layoutState = 1;

		if(state==null) return;
		// The setState, setAlpha and setCallback calls below would otherwise invalidate the view
		// repeatedly.
		ignoreInvalidate = true;//avoid invalidates from drawable.setState/setAlpha below
		style = state;
		int[] drawableState = getDrawableState();
		boolean styled;

		// An animated pass captures the start and end colors; the text counts as styled only when
		// they differ. An immediate pass skips the color fade.
		if(!immediate && state.textColor!=null) {
			fromColor = paint.getColor();
			int newColor = toColor = state.textColor.getColorForState(getDrawableState(), 0);
			styled = fromColor!=newColor;
		} else styled = false;
		
		// Mutating both text backgrounds lets onDraw give each its own alpha during the fade
		// without changing the shared constant state.
		Drawable textBg = this.textBackground;
		if(textBg!=null) textBg.mutate();

        textBg = state.textBackground;
        if(textBg!=null) textBg.mutate();

        if(textBackgroundState!=state.textBackgroundState) {
			styled = true;
		}
		
		Drawable bg = background;
		Drawable it = state.background;
		Drawable unchanged = UNCHANGED;
		// The state background is staged only when it is not the marker and differs from the
		// current one by identity, by null-ness or by constant state. Example: both null gives it
		// == bg, so the fast path is taken.
		if(it!=unchanged && it!=bg && (it==null || bg==null || it.getConstantState()!=bg.getConstantState())) {
			stateBackground = it;
			if(it!=null) {
				it.mutate();//configure for animation
				it.setState(drawableState);
				AUtils.jumpToCurrentState(it);
				it.setCallback(this);
				stateBackgroundBoundsDirty = true;//onDraw() updates the bounds
			}
			styled = true;
		} else {//use fast way
			stateBackground = unchanged;
			it = unchanged;
		}

		// Restores full alpha left over from an earlier fade, or mutates the current background so
		// that onDraw can fade it out against a staged one.
		if(bg!=null) {
			if(bg.getAlpha()!=255) bg.mutate().setAlpha(255);
			else if(it!=Drawables.MARKER) bg.mutate();
		}
		
		Drawable state_icon = stateIcon;
		Drawable new_state_icon = null;
		// Any overlay left from a previous pass is detached before a new one is chosen.
		if(state_icon!=null) {
			state_icon.setCallback(null);
			state_icon = null;
		}
		Drawable icon = this.icon;
		Drawable icon2 = state.icon;
		if(icon!=null) {
			PorterDuff.Mode mode = iconTintMode;
			// The style brings its own icon. A replacement is set up only when the effective tint
			// or the icon hash differs from the current one.
			if(icon2!=Drawables.MARKER && icon2!=null) {
				ColorStateList tint = state.iconTint;
				if(tint == null) tint = iconTint;
				if(tint!=iconTint || iconHash!=state.iconHash) {
					int state_icons_hash;
					if(tint!=null) {
						if(immediate) {
							icon2.mutate();
						} else if(icon2==icon) {
							icon2 = icon2.getConstantState().newDrawable(getResources()).mutate();
						}
						icon2.setTintList(tint);
						if(mode != null) {
							icon2.setTintMode(mode);
						}
						// A tinted icon uses hash -1, which never equals a real icon hash, so it
						// always becomes the overlay.
						state_icons_hash = -1;
					} else {
						state_icons_hash = state.iconHash;
					}
					
					// An untinted state icon whose hash matches the current icon is not staged,
					// but the pass still counts as styled.
					if(state_icons_hash != iconHash) {
						icon2.setState(drawableState);
						AUtils.jumpToCurrentState(icon2);
						icon2.setBounds(icon.getBounds());
						icon2.setCallback(this);
						icon.mutate();
						new_state_icon = icon2;
					}
					styled = true;
				}
				state_icon = new_state_icon;
			} else {
				ColorStateList tint = state.iconTint;
				if(tint!=null && tint!=iconTint) {
					if(immediate) {
						state_icon = icon.mutate();
					} else {
						state_icon = icon.getConstantState().newDrawable(getResources()).mutate();
						icon.mutate();
					}
					state_icon.setBounds(icon.getBounds());
					state_icon.setTintList(state.iconTint);
					if(mode != null) {
						state_icon.setTintMode(mode);
					}
					state_icon.setState(drawableState);
					AUtils.jumpToCurrentState(state_icon);
					state_icon.setCallback(this);
					styled = true;
				}
			}
		}
		stateIcon = state_icon;
		
		// Each pass starts its fade from 0.
		progress = 0;
		
		// The current line limit is saved so that endStyle can restore it when the style is not
		// kept; -1 in the style means no change.
		this.savedMaxLines=maxLines;
		
		int state_max_lines = state.maxLines;
		if(state_max_lines!=-1) {
			maxLines = state_max_lines;
		}

		int state_gravity = state.gravity;
		// Gravity 0 in the style means it keeps the current gravity.
		if(state_gravity!=0) {
			gravity = state_gravity;
		}
		
		int p = this.savedEllipsize = this.ellipsize;
		int state_ellipse = state.ellipsize;
		// The state ellipsize applies only when it is set (-1 means no change), the bus layout
		// flags' low three bits equal 1, and it differs from the current mode.
		if(state_ellipse!=-1 && (bus.layoutFlags & 7) == 1 && p != state_ellipse) {
			this.ellipsize = state_ellipse;
		}
		
		ignoreInvalidate = false;
		// setProgress repaints only when something visible changes.
		invalidateOnProgress = styled;
	}

	@Override public void setEnabledAnimated(boolean enabled, boolean first_time) {
		// The first call goes through setEnabled, which may animate. Later calls set enabledAlpha
		// directly and apply it at once.
		if(first_time) this.setEnabled(enabled);
		else {
			this.enabledAlpha = enabled?1:disabledAlpha;
			setAlpha(viewAlpha);
		}
		
		super.setEnabled(enabled);
	}

	@Override
	public final void setTextValue(CharSequence text) {
		// Null clears the text through setText.
		if(text!=null) setText(text.toString());
		else setText((String)null);
	}

	@Override public final void parseStyle(BusState bus, int state, AttributeSet attrs, int defStyle, int defStyleRes, BusState parent_bus) {
		Context context = getContext();
		TypedArray styled = context.obtainStyledAttributes(attrs, StyleAttrs.fastTextViewState, defStyle, defStyleRes);

		BusState init_bus = bus.initial;
		FastTextStyle state_style = (FastTextStyle) init_bus.style;
		// On the first parse, the initial bus gets a style seeded from the view's current values,
		// so that returning to the initial state restores them.
		if(state_style==null) {//initial style from the current view values
			state_style = new FastTextStyle();
			state_style.textBackground = textBackground;
			state_style.textBackgroundState = textBackgroundState;
			state_style.textColor = textColors;
			state_style.maxLines = this.maxLines;
			state_style.background = this.background;
			state_style.iconTint = this.iconTint;
			state_style.icon = icon;
			state_style.iconHash = iconHash;
			state_style.ellipsize = this.ellipsize;
			state_style.gravity = this.gravity;
			init_bus.style = state_style;
		}
		// Flagged states, and any state other than the zero scene, get a fresh style copied from
		// the parent bus style when one exists. Otherwise the initial style is edited in place.
		if(bus.flags!=0 || state!=com.lanvobex.audioplayer.R.id._tag_scene_zero) {
			state_style = new FastTextStyle();
			if(parent_bus!=null) {
				FastTextStyle parent_state = (FastTextStyle)parent_bus.style;
				if(parent_state!=null) {//copy of style inherited from parent
					state_style.textBackground = parent_state.textBackground;
					state_style.textBackgroundState = parent_state.textBackgroundState;
					state_style.textColor = parent_state.textColor;
					state_style.maxLines = parent_state.maxLines;
					state_style.background = parent_state.background;
					state_style.iconTint = parent_state.iconTint;
					state_style.icon = parent_state.icon;
					state_style.iconHash = parent_state.iconHash;
					state_style.ellipsize = parent_state.ellipsize;
					state_style.gravity = parent_state.gravity;
				}
			}
		}
		bus.style = state_style;
		
		// Each attribute overrides the inherited value only when it is present; getInteger falls
		// back to the inherited value.
		if(styled.hasValue(6)) {
			Drawable sz = styled.getDrawable(6);
			state_style.textBackground = sz;
			if(sz!=null) state_style.textBackgroundState = sz.getConstantState();
		}
		if(styled.hasValue(0))
			state_style.textColor = Build.VERSION.SDK_INT>=23?styled.getColorStateList(0):PermissionCounter.getColorStateListCompat(context, styled, 0);
		
		state_style.maxLines = styled.getInteger(4, state_style.maxLines);
		state_style.ellipsize = styled.getInteger(1, state_style.ellipsize);
		state_style.gravity = styled.getInteger(2, state_style.gravity);
		
		int icon_res_id = styled.getType(3);
		MarkerDrawable unchanged = UNCHANGED;
		
		// An integer-typed value of 0 (a transparent color) clears the background. Any other typed
		// value loads a drawable. On API 22+, an explicit clear also nulls it. With no value and
		// no inherited background, the marker keeps the current one.
		if(icon_res_id>=TypedValue.TYPE_FIRST_INT && icon_res_id<=TypedValue.TYPE_LAST_INT && styled.getInteger(3, 0)==0) {//[16, 31], 0-transparent color
			state_style.background = null;
		} else if(icon_res_id!=0) {
			state_style.background = styled.getDrawable(3);
		} else if(Build.VERSION.SDK_INT>=22 && MessageUtils.isBackgroundCleared(styled)) {
			state_style.background = null;
		} else if(state_style.background==null) {
			state_style.background = unchanged;
		}
		
		int icon2_res_id = styled.getType(5);
		// The icon uses the same rules as the background. A loaded icon also records the hash of
		// its constant state, which applyStyle compares with iconHash.
		if(icon2_res_id>=TypedValue.TYPE_FIRST_INT && icon2_res_id<=TypedValue.TYPE_LAST_INT && styled.getInteger(5, 0)==0) {//[16, 31], 0-transparent color
			state_style.icon = null;
		} else if(icon2_res_id!=0) {
			Drawable d = styled.getDrawable(5);
			state_style.icon = d;
			
			if(d!=null) {
				if(IS_API_31 && api31IconFix) AUtils.applyApi31Fix(d);
				Drawable.ConstantState d_cs = d.getConstantState();
				state_style.iconHash = d_cs!=null?d_cs.hashCode():0;
			}
		} else if(Build.VERSION.SDK_INT>=22 && MessageUtils.isIconCleared(styled)) {
			state_style.icon = null;
		} else if(state_style.icon==null) {
			state_style.icon = unchanged;
		}
		
        if(styled.hasValue(7)) {
            state_style.iconTint = Build.VERSION.SDK_INT>=23?styled.getColorStateList(7):PermissionCounter.getColorStateListCompat(context, styled, 7);
        }

		styled.recycle();
	}

	///////////////////////////////////////

	public final int getTextLeft() {
		// The text's left edge lies past the left padding, plus iconSpace when an icon is set.
		if(icon!=null) return getPaddingLeft() + iconSpace;
		return getPaddingLeft();
	}

	public final TextLine obtainLine(int lines, int y) {
		// Ensures the pool can hold index `lines`. It starts at 2, doubles when doubling is
		// enough, and otherwise grows to the exact size; old entries are copied and reused.
		// Example: length 4 needing 5 grows to 8, and needing 9 grows to 9.
		int lines_need = lines+1;
		TextLine[] lines_araq = this.lines;
		if(lines_araq==null || lines_araq.length<lines_need) {
			if(lines_araq==null) {
				if(lines_need<2) lines_need=2;
			} else {
				int double_size = lines_araq.length *2;
				if(double_size>=lines_need) lines_need=double_size;
			}
			TextLine[] new_araq = new TextLine[lines_need];
			if(lines_araq!=null) System.arraycopy(lines_araq, 0, new_araq, 0, lines_araq.length);
			this.lines = new_araq;
			lines_araq = new_araq;
		}
		TextLine txt = lines_araq[lines];
		if(txt==null) {
			txt = new TextLine();
			lines_araq[lines] = txt;
		}
		// Metrics top -20 and bottom 5 give fontHeight 25; at y 0 the baseline is 20, and bottom
		// is 25 minus both trims.
		txt.top = y;
		int bottom = y + fontHeight;
		txt.baseline = bottom - metrics.bottom;
		txt.bottom = bottom - descentTrim - ascentTrim;
		return txt;
	}

	@Override public void endStyle(BusState bus, boolean keep, int state, int flags) {
		FastTextStyle style = this.style;
		// A layout done early under deferLayout during this pass is followed up by a posted
		// ViewAction.
		if(layoutState == 2) {
			post(new ViewAction(28, this));
		}
		layoutState = 0;
		if(style==null) return;
		ignoreInvalidate = true;
		Drawable state_icon = stateIcon;
		Drawable icon = this.icon;
		Drawable stateBg = stateBackground;
		MarkerDrawable unchanged = UNCHANGED;
		// keep commits the staged style into the view's own fields, restoring full alpha on
		// everything that faded.
		if(keep) {
			int state_ellipse = style.ellipsize;
			if(state_ellipse!=-1 && this.ellipsize!=state_ellipse) {
				this.ellipsize = state_ellipse;
			}
			Drawable textBg = style.textBackground;
			this.textBackground = textBg;
			textBackgroundState = style.textBackgroundState;
			if(textBg!=null) textBg.setAlpha(255);
			ColorStateList colors = style.textColor;
			if(colors!=null) {
				textColors = colors;
				updateTextColor();
			}
			if(icon!=null) {
				// A distinct overlay replaces the icon and takes over its hash. Otherwise the
				// current icon stays and only its alpha is reset.
				if(state_icon!=null && state_icon!=Drawables.MARKER && state_icon!=icon) {
					icon.setCallback(null);
					state_icon.setAlpha(255);
					this.icon = state_icon;
					iconHash = style.iconHash;
				} else {
					state_icon = icon;
				}
				state_icon.setAlpha(255);
			}
			iconTint = style.iconTint;
			// setBackground can change padding, so the padding is saved and restored.
			// inSetBackground suppresses the layout request this would trigger.
			if(stateBg!=unchanged) {
				inSetBackground = true;
				int paddingLeft = getPaddingLeft();
				int paddingTop = getPaddingTop();
				int paddingBottom = getPaddingBottom();
				int paddingRight = getPaddingRight();
				super.setBackground(stateBg);
				background = stateBg;
				setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				inSetBackground = false;
				if(stateBg!=null && stateBg.getAlpha()!=255) stateBg.setAlpha(255);
			}
		} else {
			maxLines = savedMaxLines;
			int e = this.ellipsize;
			int p = this.savedEllipsize;
			if(e!=p) this.ellipsize = p;
			if(state_icon!=null && state_icon!=icon) state_icon.setCallback(null);
			Drawable bg = background;
			if(bg!=null) bg.setAlpha(255);
			if(icon!=null) icon.setAlpha(255);
			Drawable textBg = this.textBackground;
			if(textBg!=null) textBg.setAlpha(255);
			if(stateBg!=null && stateBg!=unchanged) stateBg.setCallback(null);
			if(style.textColor!=null) paint.setColor(textColor);
		}
		ignoreInvalidate = false;
		// Clearing style ends the fade in onDraw and makes setProgress a no-op.
		stateIcon = null;
		stateBackground = null;
		this.style = null;
	}

	@Override
	public void drawableHotspotChanged(float x, float y) {
		super.drawableHotspotChanged(x, y);
		Drawable icon = this.icon;
		if(icon!=null) icon.setHotspot(x, y);
	}

	@Override
	public final void drawableStateChanged() {
		super.drawableStateChanged();
		ColorStateList colors = textColors;
		// Repaints only when the stateful text color actually resolves to a different value.
		if(colors!=null && colors.isStateful() && updateTextColor()) invalidate();
		Drawable icon = this.icon;
		int[] drawableState = getDrawableState();
		if(icon!=null && icon.isStateful()) icon.setState(drawableState);
		Drawable stateBg = stateBackground;
		// The staged background and overlay follow the view state like the icon, so they are
		// correct when the fade ends.
		if(stateBg!=null && stateBg.isStateful()) stateBg.setState(drawableState);
		Drawable overlay = stateIcon;
		if(overlay!=null && overlay.isStateful()) overlay.setState(drawableState);
	}

	public void setRealAlpha(float alpha) {
		super.setAlpha(alpha);
	}

	public final void alignText(int width, int height) {
		// Before the first measure the size is 0 and alignment is skipped; layoutText already left
		// lines at left 0.
		if(width<=0 || height<=0) return;//not measured
		
		int hGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if(hGravity != Gravity.LEFT) {// align text
			int count = lineCount;
			// The width here is the text area inside padding and the icon. Left alignment needs no
			// work, since layoutText already sets left to 0.
			int textWidth = width-getPaddingRight()-getPaddingLeft()-iconSpace;
			TextLine[] segments = lines;
			if(segments!=null) {
				if(hGravity == Gravity.CENTER_HORIZONTAL) {
					for(int i=0; i<count; i++) {
						TextLine lyt = segments[i];
						// Centered example: text area 100 and line width 41 give left round(29.5)
						// = 30 and right 71; the ellipsis sits at 71 minus its width, floored at
						// 0.
						int lyt_width = lyt.right = (lyt.left = Math.round((textWidth - lyt.width)/2f)) + lyt.width;
						if(lyt.ellipsized) {
							lyt.ellipsisX = Math.max(0, lyt_width - ellipsisWidth);
						}
					}
				} else if(hGravity == Gravity.RIGHT) {
					for(int i=0; i<count; i++) {
						TextLine lyt = segments[i];
						// Right-aligned lines end at the text area's edge, and the ellipsis is
						// pinned at the edge minus its width.
						lyt.left = textWidth - lyt.width;
						lyt.right = textWidth;
						if(lyt.ellipsized && (lyt.ellipsisX = textWidth - ellipsisWidth)<0) {
							lyt.ellipsisX = 0;
						}
					}
				}
			}
		}

		int vGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		int y;
		// Centered example: height 100, padding 10/10, iconOffsetY 0 and textHeight 30 give y = 10
		// + (100 - 10 - 10 - 30) / 2 = 35.
		if(vGravity == Gravity.CENTER_VERTICAL) {
			int pad_T = getPaddingTop();
			y = pad_T + (height-iconOffsetY-pad_T-getPaddingBottom()-textHeight)/2;
		} else if(vGravity == Gravity.BOTTOM) {
			y = height - iconOffsetY - textHeight - getPaddingBottom();
		} else {
			y = getPaddingTop();
		}
		textY = y;
	}

	@Override
	public final void forceLayout() {
		// Zeroing the cached size forces the next onMeasure to lay out the text again.
		measuredH=0;
		measuredW=0;
		super.forceLayout();
	}

	@Override
	public CharSequence getAccessibilityClassName() {
		return FastTextView.class.getName();
	}
	
	@Override public final float getAlpha() {
		// Returns the caller's alpha, not the product with enabledAlpha; getRealAlpha returns the
		// real one.
		return viewAlpha;
	}

	public final void setIcon(Drawable icon) {
		setIconDrawable(icon);
		iconResId = 0;
	}
	
	public final void setIconResource(int iconID) {
		// Reloading the same id is skipped. When the drawable is missing, an error is logged and
		// the old icon stays, but the id is still recorded.
		if(iconResId==iconID) return;
		if(iconID!=0) {
			try {
				setIconDrawable(getContext().getDrawable(iconID));
			} catch (Resources.NotFoundException e) {
				Log.e("FastTextView", "FAIL no drawable=0x"+Integer.toHexString(iconID));
			}
		} else {
			setIconDrawable(null);
		}
		iconResId=iconID;
	}

	@Override
	public final void invalidateDrawable(Drawable dr) {
		// Drops callbacks raised by this class's own drawable changes while the flag is set.
		if(ignoreInvalidate) return;
		super.invalidateDrawable(dr);
	}

	/** Positions the icon by the text gravity when the icon has no own gravity */
	public final void updateIconBounds() {
		Drawable icon = this.icon;
		// Only icons placed by text gravity are positioned here; the other placements use origin
		// bounds set in measureIcon and rely on onDraw's translations.
		if(iconGravity==-1 && icon!=null) {
			ignoreInvalidate = true;
			Rect dtb = Rects.TMP;
			Rect o = Rects.TMP2;
			getDrawingRect(dtb);
			// The view gravity places the icon inside the padded content box.
			dtb.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
			Gravity.apply(gravity, iconWidth, iconHeight, dtb, 0, 0, o);
			icon.setBounds(o);
			if(stateIcon!=null) stateIcon.setBounds(o);
			ignoreInvalidate = false;
		}
	}

	@Override
	public final void jumpDrawablesToCurrentState() {
		super.jumpDrawablesToCurrentState();
		if(icon!=null) AUtils.jumpToCurrentState(icon);
		if(stateIcon!=null) AUtils.jumpToCurrentState(stateIcon);
		// The marker is skipped, because it stands for "keep current" and is never drawn.
		if(stateBackground!=null && stateBackground!=UNCHANGED) AUtils.jumpToCurrentState(stateBackground);
	}

	public final void measureIcon() {
		Drawable icon = this.icon;
		if(icon!=null) {
			int width = fixedIconWidth;
			// A fixed size of -1 falls back to the intrinsic size; a drawable without one reports
			// -1.
			if(width==-1) iconWidth=width=icon.getIntrinsicWidth();
			else iconWidth=width;
			
			int height = fixedIconHeight;
			if(height==-1) iconHeight=height = icon.getIntrinsicHeight();
			else iconHeight=height;
			
			// Icons not placed by text gravity get bounds at 0,0, and onDraw translates the canvas
			// to place them. The overlay copies these bounds.
			if(iconGravity!=-1) {
				ignoreInvalidate = true;
				icon.setBounds(0, 0, width, height);
				
				if(stateIcon!=null) stateIcon.setBounds(icon.getBounds());
				ignoreInvalidate = false;
			}
		}
	}
	
	public final void setIconDrawable(Drawable icon) {
		Drawable old = this.icon;
		if(icon != old) {
			// The old icon is detached and its scheduled frames are removed, so it can no longer
			// call back into this view.
			if(old!=null) {
				old.setCallback(null);
				unscheduleDrawable(old);
			}

			if(IS_API_31 && icon!=null && api31IconFix) AUtils.applyApi31Fix(icon);

			this.icon = icon;
			
			if(icon!=null) {
				Drawable.ConstantState cs = icon.getConstantState();
				// A drawable without a constant state gets hash 0.
				iconHash = cs!=null?cs.hashCode():0;
				icon.setCallback(this);
				icon.setVisible(getVisibility()==View.VISIBLE, false);

				ColorStateList tint = this.iconTint;
				// A configured tint is applied to a mutated icon, so that other users of the same
				// resource are not tinted.
				if(tint!=null) {
					icon.mutate();
					icon.setTintList(tint);
					PorterDuff.Mode mode = this.iconTintMode;
					if(mode!=null) icon.setTintMode(mode);
				}
				if(icon.isStateful()) icon.setState(getDrawableState());
                // Animatable icons start as soon as they are set.
                if(icon instanceof Animatable) ((Animatable)icon).start();
			}
			if(!emptyIgnoresIcon) {
				// An icon makes the view non-empty unless emptyIgnoresIcon is set; removing it
				// falls back to the text.
				if(icon!=null) textEmpty=false;
				else {
					textEmpty=text==null || text.sizeCopied<=0;
				}
			}
			measureIcon();
			
			// Before the first layout, onMeasure will handle the new icon anyway.
			if(lineCount!=0)
			{
				updateIconBounds();
				requestLayout();
				invalidate();
			}
		}
	}
	
	@Override 
	public void onDraw(Canvas c) {
		// Clearing this prevents onLayout from issuing a redundant invalidate.
		needInvalidate = false;
		TextLine[] lines = this.lines;
		if(lines==null) return;
		int cnt = this.lineCount;
		if(cnt==0) return;
		int padding_top = getPaddingTop();
		int pad_B = getPaddingBottom();
		int h = getHeight();
		int w = getWidth();
		
		int save = c.save();
		
		int bgAlpha;
		int state_alpha;
		FastTextStyle state = style;
		Drawable bg = this.textBackground;
		if(state!=null) {
			// Progress becomes the incoming alpha and the remainder becomes the outgoing alpha.
			// Example: 0.5 gives 128 and 127.
			state_alpha = (int)(progress*255f + .5f);
			bgAlpha = 255-state_alpha;
	
			Drawable stateBg = stateBackground;
			Drawable bg2 = background;
			// With the marker, the current background must stay fully opaque. With a staged one,
			// the new background is painted here at rising alpha while the view's own background
			// fades.
			if(stateBg==UNCHANGED) {
				if(bg2!=null && bg2.getAlpha()!=255) {
					ignoreInvalidate = true;
					bg2.setAlpha(255);
					ignoreInvalidate = false;
				}
			} else {//animate out style bg
				if(stateBg!=null) {//enter state
					ignoreInvalidate = true;
					stateBg.setAlpha(state_alpha);//applyStyle() ensures it's really mutated
					if(stateBackgroundBoundsDirty) {
						stateBackgroundBoundsDirty = false;
						// The staged background's bounds are deferred to the first draw after
						// staging or a size change, because the size may not be known earlier.
						stateBg.setBounds(0, 0, w, h);
					}
					ignoreInvalidate = false;
					stateBg.draw(c);
				}
				if(bg2!=null) {//exit state
					ignoreInvalidate = true;
					bg2.setAlpha(bgAlpha);//applyStyle() ensures it's really mutated
					ignoreInvalidate = false;
				}
			}
		} else {
			state_alpha = 0;
			bgAlpha = 255;
		}
		
		int pad_L = getPaddingLeft();
		int pad_R = getPaddingRight();
	// draw icon
		Drawable icon = this.icon;
		float offs_x, offs_y;

		if(icon!=null) {
			int ipadd = iconMargin;
		    // Each case translates the canvas to draw the icon at its own bounds, then sets the
		    // offsets so that, after the later text translation, the text origin lands at its
		    // computed position. Example, left case: the offsets cancel the icon translation, and
		    // the text ends at x pad_L + iconSpace and y textY.
		    switch (iconGravity) {
			case -1://positioned by text gravity
				offs_y = textY - padding_top;
				offs_x = 0;
				break;
				
			case 0: {//left
				float top = (h - padding_top - pad_B - iconHeight)/2f + padding_top;
				c.translate(ipadd, top);
				offs_x = iconSpace - ipadd;
				offs_y = textY - top - padding_top;
				break;
			}

			case 1: {//top/center
				float left = (w - pad_L - pad_R - iconWidth)/2f + pad_L;
				c.translate(left, ipadd);
				offs_x = -left;//set icon to 0;0
				offs_y = iconHeight + iconPadding + textY - padding_top;
				break;
			}

			case 2: {//right
				float top = (h - padding_top - pad_B - iconHeight)/2f + padding_top;
				int left = w - iconWidth - ipadd;
				c.translate(left, top);
				offs_y = textY - top - padding_top;
				offs_x = -left;//set icon to 0;0
				break;
			}
				
			default://never going to happen
				throw new AssertionError();
			}
			// The overlay is painted under the icon at rising alpha while the icon fades. The icon
			// keeps that reduced alpha until endStyle resets it.
			if(state!=null) {
				Drawable stateOverlay = stateIcon;
				if(stateOverlay!=null) {//draw icon overlay for the state
					ignoreInvalidate = true;
					stateOverlay.setAlpha(state_alpha);//applyStyle() ensures it's really mutated
					icon.setAlpha(bgAlpha);
					ignoreInvalidate = false;
					stateOverlay.draw(c);
				}
			}

			Paint outline = outlinePaint;
			if(outline!=null) {
				Rect bounds = icon.getBounds();
				// Outline rectangles are inset by one pixel on the right and bottom, so that the
				// hairline stays inside the bounds.
				c.drawRect(bounds.left, bounds.top, bounds.right-1, bounds.bottom-1, outline);
			}
			
			icon.draw(c);
		} else {
			offs_y = textY - padding_top;
			offs_x = 0;
		}

		c.translate(offs_x, offs_y);
		
		// Segment backgrounds are widened by the total padding on each axis.
		int hPadding = pad_L + pad_R;
		int vPadding = pad_B + padding_top;

		ignoreInvalidate = true;
		if(state!=null) {
			Drawable stateTextBg = state.textBackground;
			
			// With the same text background in both states, the old one stays fully opaque and
			// nothing is cross-faded.
			if(state.textBackgroundState==textBackgroundState) {
				bgAlpha = 255;
			} else if(stateTextBg!=null) {
				stateTextBg.setAlpha(state_alpha);
				for(int i=0; i<cnt; i++) {
					TextLine l = lines[i];
					if(l.count>0 || l.ellipsized) drawSegmentBackground(c, l, stateTextBg, hPadding, vPadding);
				}
			}
			if(bg!=null) bg.setAlpha(bgAlpha);
		}
		if(bg!=null) {
			//draw segments
			for(int i=0; i<cnt; i++) {
				TextLine l = lines[i];
				if(l.count>0 || l.ellipsized) drawSegmentBackground(c, l, bg, hPadding, vPadding);
			}
		}

	// draw text
		CharArrayBuffer text = this.text;
		if(text!=null && text.sizeCopied>0 && cnt!=0) {
			Paint work_paint = paint;
			
			// Each ARGB channel is interpolated linearly with integer division. Example: a channel
			// going from 0 to 255 at alpha 128 gives 128.
			if(state!=null && state.textColor!=null) {
				int from = fromColor;
				int to = toColor;
				if(from!=to) {
					int fb = from &0xFF;
					int fg = from>>>8 &0xFF;
					int fr = from>>>16 &0xFF;
					int fa = from>>>24 &0xFF;
					int r = ((to>>>16 &0xFF) - fr)*state_alpha/0xFF + fr;
					int g = ((to>>>8 &0xFF) - fg)*state_alpha/0xFF + fg;
					int b = ((to &0xFF) - fb)*state_alpha/0xFF + fb;
					int a = ((to>>>24 &0xFF) - fa)*state_alpha/0xFF + fa;
					work_paint.setColor((r &0xFF)<<16 | (a &0xFF)<<24 | (g &0xFF)<<8 | b &0xFF);
				}
			}
			float text_offs_x = pad_L;
			float text_offs_y;
			// With trimming, the text block moves up by ascentTrim, floored to a whole pixel, so
			// that the capital tops meet the top padding.
			if(textBoundsState==0) {
				text_offs_y = padding_top;
			} else {
				text_offs_y = (float)Math.floor(padding_top - ascentTrim);
			}
			c.translate(text_offs_x, text_offs_y);
			drawLines(c, lines, cnt, text, work_paint);
		}
		
		c.restoreToCount(save);
		ignoreInvalidate = false;
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo node) {
		super.onInitializeAccessibilityNodeInfo(node);
		if(Build.VERSION.SDK_INT<23) node.setClassName(getAccessibilityClassName());
		
		String txt = getTextString();
		
		node.setText(txt);
		
		// Text movement actions and granularities are offered only for non-empty text.
		if(!TUtils.isEmpty(txt)) {//TalkBack
			node.addAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY);
			node.addAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY);
			node.setMovementGranularities(AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH | AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE);
		}
		if(maxLines>1) node.setMultiLine(true);
	}

	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b) {
		// A pending change from measure or text setters is repainted once here.
		if(needInvalidate) {
			invalidate();
			needInvalidate = false;
		}
		// The icon is measured again only when the layout bounds changed.
		if(!changed) return;
		measureIcon();
	}
	
	@Override 
	public void onMeasure(int widthSpec, int heightSpec) {
		int mode_width = MeasureSpec.getMode(widthSpec);
		int mode_height = MeasureSpec.getMode(heightSpec);
		int width = MeasureSpec.getSize(widthSpec);
		int height = MeasureSpec.getSize(heightSpec);
		int maxW = Integer.MAX_VALUE;
		int minw = minWidth;
		// An unspecified height becomes unlimited. Otherwise minWidth is raised into width here,
		// before width can become the width budget below.
		if(mode_height==MeasureSpec.UNSPECIFIED) {
			height = Integer.MAX_VALUE;
		} else if(width<minw) {
			width = minw;
		}
		int minH = minHeight;
		if(mode_width!=MeasureSpec.UNSPECIFIED) {
			maxW = width;
			if(height<minH) height = minH;
		}

		// Shortcut: with text laid out and the same exact width and height as last time, the
		// cached size is reused without a new layout.
		if(lineCount!=0 && mode_width==MeasureSpec.EXACTLY) {
			int r = this.measuredW;
			if(maxW==r && mode_height==MeasureSpec.EXACTLY) {
				int q = this.measuredH;
				if(height==q) {//same size, text already laid out
					setMeasuredDimension(r, q);
					return;
				}
			}
		}

		// A capital letter's bounds against the font metrics give the ascent and descent trims.
		// This runs once, then the state becomes 1.
		if(textBoundsState==-1) {//measure the capital letter bounds once
			Paint work_paint = paint;
			Rect b = sBounds;
			work_paint.getTextBounds("Z", 0, 1, b);
			Paint.FontMetricsInt fm = metrics;
			ascentTrim = b.top - fm.top;
			descentTrim = fm.bottom - b.bottom;
			textBoundsState=1;
		}

		int pad_L = getPaddingLeft();
		int pad_R = getPaddingRight();
		// The text budget is the width minus padding, and minus the icon's full extent for left or
		// right icons; it is unlimited when the width spec is unspecified.
		int wavail = maxW - pad_L - pad_R;
		int pad_B = getPaddingBottom();
		int pad_T = getPaddingTop();
		Drawable icon = this.icon;
		int icon_w = iconWidth;
		int icon_pad = iconPadding;
		int icon_gravity = iconGravity;
		int icon_width;
		if(icon!=null) {
			icon_width = iconMargin + icon_w + icon_pad;
			if(icon_gravity==0 || icon_gravity==2) wavail-=icon_width;
		} else {
			icon_width = 0;
		}
		
		this.needInvalidate = true;
		availableWidth = wavail;
		layoutText(wavail);
		
		int offs_y;
		int wView;
		int hView;
		if(icon!=null) {
			int icon_height = iconHeight;
			switch (icon_gravity) {
			case -1:
				// A gravity-placed icon overlaps the text, so the content size is the larger of
				// the two and no iconSpace is reserved.
				wView = Math.max(this.textWidth, icon_w);
				hView = Math.max(textHeight, icon_height);
				offs_y = 0;
				icon_width = 0;
				break;
				
			case 1://top|center
				// A top icon stacks above the text; its height, padding and margin form
				// iconOffsetY.
				offs_y = icon_height + icon_pad + iconMargin;
				hView = textHeight + offs_y;
				wView = Math.max(this.textWidth, icon_w);
				icon_width = 0;
				break;
				
			case 0://left
			case 2://right
				// A side icon adds its extent to the width, and adds to the height only when
				// iconAffectsHeight is set. Text of width 0 also gets emptyTextWidth.
				if(iconAffectsHeight) hView = Math.max(textHeight, icon_height);
				else hView = textHeight;
				int d = this.textWidth;
				wView = d + icon_width;
				if(d==0) wView = emptyTextWidth + wView;
				offs_y = 0;
				break;
				
			default://never going to happen
				throw new AssertionError(icon_gravity);
			}
		} else {
			wView = this.textWidth;
			hView = textHeight;
			offs_y = 0;
		}
		iconSpace = icon_width;
		iconOffsetY = offs_y;
		// Wrap-content width shrinks to the content plus padding, but never grows past the spec
		// width.
		if(mode_width!=MeasureSpec.EXACTLY) {//automatic autowidth
			int w = wView + pad_L + pad_R;
			if(w<=maxW) maxW = w;
		}
		
		if(mode_height!=MeasureSpec.EXACTLY) {//automatic autoheight
			// A collapsed empty view measures height 0 before minHeight is applied.
			if(hView==0 && collapseEmpty) height = 0;
			else height = hView + pad_T + pad_B;
		}
		// The final size is at least minWidth and minHeight. Example: content 30 with minWidth 48
		// gives 48.
		if(maxW>=minw) minw = maxW;
		if(height>=minH) minH = height;
		this.measuredW = minw;
		this.measuredH = minH;
		
		setMeasuredDimension(minw, minH);
		
		// Alignment uses the final size, so that onDraw can run without another pass.
		alignText(minw, minH);
	}
	
	@Override public final void onPopulateAccessibilityEvent(AccessibilityEvent event) {
		super.onPopulateAccessibilityEvent(event);
		
		String e = getTextString();
		if(e!=null) event.getText().add(e);
	}
	
	@Override public final void onSizeChanged(int w, int h, int old_w, int old_h) {
		// The staged background gets new bounds on the next draw, and gravity-placed icons and
		// text are realigned now.
		stateBackgroundBoundsDirty = true;
		alignText(w, h);
		updateIconBounds();
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// A drawable is visible only when both the changed ancestor and this view are visible.
		boolean visible = visibility==View.VISIBLE && getVisibility()==View.VISIBLE;
		Drawable d = icon;
		if(d!=null) d.setVisible(visible, false);
		d = stateIcon;
		if(d!=null) d.setVisible(visible, false);
		d = stateBackground;
		if(d!=null) d.setVisible(visible, false);
	}

	/** Cross-fades from the current icon to the given icon resource */
	public final void fadeToIcon(int iconID, int level, int color, boolean autohide) {
		// Cross-fades from the current icon to the new resource. A previous fade contributes its
		// last layer, and no icon becomes a transparent color. A null load clears the icon, and so
		// does a missing resource.
		if(iconID != 0) {
			try {
                Drawable viewDrawable = getContext().getDrawable(iconID);
                if (viewDrawable == null) {
                    setIconDrawable(null);
                } else {
                    Drawable icon = this.icon;
                    if (icon != null) {
                        AUtils.jumpToCurrentState(icon);
                        if (icon instanceof FadeDrawable) {
                            LayerDrawable d = (FadeDrawable) icon;
                            int n = d.getNumberOfLayers();
                            if (n > 0) icon = d.getDrawable(n - 1);//last drawable of the previous fade
                        }
                    } else {
                        icon = new ColorDrawable(0);
                    }

                    // A level of -1 leaves the new drawable's level untouched.
                    if (level != -1) {
                        viewDrawable.setLevel(level);
                    }

                    FadeDrawable fade = new FadeDrawable(new Drawable[]{icon, viewDrawable});
                    // The fade's fields are set both before and after setIconDrawable, so that the
                    // icon setup done there does not override the starting state.
                    fade.transitionState = 2;
                    fade.currentIndex = 0;
                    fade.autoHide = autohide;
                    setIconDrawable(fade);

                    fade.alpha = 255;
                    fade.currentIndex = 0;
                    fade.color = color;
                    fade.transitionState = 0;
                    fade.invalidateSelf();
                }
			} catch (Resources.NotFoundException e) {
				Log.e("FastTextView", "resId=0x"+Integer.toHexString(iconID), e);
				setIconDrawable(null);
			}
		} else {
			setIconDrawable(null);
		}
		// The id is recorded even when loading failed.
		iconResId = iconID;
	}

	@Override
	public final void requestLayout() {
		// Swallowed only while endStyle swaps the background.
		if(inSetBackground) return;
		super.requestLayout();
	}
	
	public final void setTextResource(int text_res_id) {
		setText(getResources().getString(text_res_id));
	}
	
	@Override public final void setAlpha(float alpha) {
		// The alpha is clamped to 0..1 and stored. The real alpha is applied only after the first
		// call has marked alphaInitialized.
		viewAlpha = alpha = Utils.clamp(alpha, 0f, 1f);
		if(alphaInitialized) {
			setRealAlpha(alpha * enabledAlpha);
		} else alphaInitialized=true;
	}
	
	@Override public final void setBackground(Drawable background) {
		super.setBackground(background);
		// Mirrors the background so that style transitions can compare and fade it.
		this.background = background;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Disabling also clears the pressed state.
		if(!enabled) setPressed(false);
		float f = enabled?1f:this.disabledAlpha;
		PropertyTween j = this.enableAnimator;
		if(enabledAlpha != f) {
			// A shown view animates its alpha toward the target over 250 ms, from the current
			// value, cancelling any running animation. A hidden view jumps there. A call that is
			// already at the target only cancels a running animation.
			if(isShown()) {
				if(j==null) this.enableAnimator = j = new PropertyTween(2, this);
				else j.cancel();//cancel previous anim

				j.target = f;
				float from = enabledAlpha;
				j.from = from;
				j.delta = f-from;
				j.start(250L, true);
			} else {
				enabledAlpha=f;
				setAlpha(viewAlpha);
			}
		} else if(j!=null) j.cancel();
		super.setEnabled(enabled);
	}
	
	/**
	 * The requested layout behavior is honored only when the text length is unchanged; otherwise a
	 * layout is requested. Example: "abc" to "abd" with behavior 1 relays at once, while "abc" to
	 * "abcd" requests a layout.
	 */
	public final void updateText(int layoutBehavior, String text) {
		int len;
		if(text!=null) {
			Locale locale = upperCaseLocale;
			if(locale!=null) text = text.toUpperCase(locale);
			len = text.length();
		} else {
			len = 0;
		}
		CharArrayBuffer v = this.text;
		int current;
		if(v!=null) {
			current = v.sizeCopied;
			// An existing buffer is refilled in place with the new text, keeping its array when
			// possible.
			if(text!=null) CharBuffers.copy(v, text);
			else v = null;
		} else {
			if(text!=null) {
				v = new CharArrayBuffer(text.toCharArray());
				v.sizeCopied = text.length();
			} else {
				v = null;
			}
			current = 0;
		}
		setTextBuffer(v, current!=len?0:layoutBehavior);
	}
	
	@Override public final String toString() {
		return super.toString() + " text=" + CharBuffers.asString(text) + " ";
	}

	public final void setText(String text) {
		if(text==null) {
			// Null clears the text, with a layout request.
			setTextBuffer(null, 0);
			return;
		}

		Locale locale = upperCaseLocale;
		if(locale!=null) text = text.toUpperCase(locale);

		CharArrayBuffer v = this.text;
		if(v!=null) {
			// An existing buffer is reused and refilled instead of being replaced.
			CharBuffers.copy(v, text);
		} else {
			CharArrayBuffer buffer;
			if(text==null) buffer = new CharArrayBuffer(null);
			else {
				buffer = new CharArrayBuffer(text.toCharArray());
				buffer.sizeCopied=text.length();
			}
			this.text = buffer;
		}
		setTextBuffer(this.text, 0);
	}

	@Override public final void setIconRes(int icon_res_id) {
		// Loading happens only on an id change. Even for the same id, the icon and overlay jump to
		// their current state, their level resets to 0, and the view relays and repaints.
		if(iconResId!=icon_res_id) {
			if(icon_res_id!=0) {
				try {
					setIconDrawable(getContext().getDrawable(icon_res_id));
				} catch (Resources.NotFoundException e) {
					Log.e("FastTextView", "Drawable not found: resId=0x"+Integer.toHexString(icon_res_id)+" me="+this, e);
				}
			} else setIconDrawable(null);
			iconResId = icon_res_id;
		}
		Drawable icon = this.icon;
		if(icon!=null) {
			AUtils.jumpToCurrentState(icon);
			icon.setLevel(0);
			Drawable o = stateIcon;
			if(o!=null) {
				AUtils.jumpToCurrentState(o);
				o.setLevel(0);
			}
			requestLayout();
			invalidate();
		}
	}
	
    @Override
    public final boolean verifyDrawable(Drawable who) {
		// The marker is never accepted; the icon, the overlay and the staged background are, so
		// their callbacks reach this view.
		return who!=UNCHANGED && (who==icon || who==stateIcon || who==stateBackground) || super.verifyDrawable(who);
    }

	/** Sets the text without creating a String */
	public final void setTextBuilder(StringBuilder s) {
		if(s==null) {
			setTextBuffer(null, 0);
			return;
		}
		// The builder's characters fill the existing buffer when possible, which avoids creating a
		// String.
		CharArrayBuffer v = CharBuffers.fromBuilder(s, this.text);
		this.text=v;
		
		if(upperCaseLocale!=null) {
			// Upper-cases character by character with Character.toUpperCase, without the locale
			// used by the other setters.
			for(int i=0; i<v.sizeCopied; i++) {
				char ch = v.data[i];
				if(Character.isLowerCase(ch)) v.data[i] = Character.toUpperCase(ch);
			}
		}
		setTextBuffer(v, 0);
	}
	
	/** Breaks the text into lines for the given available width */
	public void layoutText(int wavail) {
		CharArrayBuffer text = this.text;
		int line_height = fontHeight;
		boolean icon_only = iconOnly;
		// Icon-only views, empty text and a non-positive width all fall through to the single
		// empty line at the end.
		if(!icon_only && text!=null) {
			int len = text.sizeCopied;
			if(len>0) {
				char[] textData = text.data;
				if(textData!=null && textData.length!=0 && wavail>0) {
					float widths[] = charWidths;
					if(widths==null || widths.length<len) {
						float newWidths[] = new float[len];
						if(widths!=null) System.arraycopy(widths, 0, newWidths, 0, widths.length);
						charWidths = newWidths;
						widths = newWidths;
					}
					char[] data = text.data;
					// Widths are measured only after a text change; later layouts at other widths
					// reuse the cache.
					int textH = measuredCharCount;
					if(textH==-1) {
						textH = paint.getTextWidths(data, 0, text.sizeCopied, widths);
						measuredCharCount = textH;
					}
					// getTextWidths returns the number of widths it produced. When that differs
					// from sizeCopied, the text length is cut to match.
					if(textH>=0 && textH!=text.sizeCopied) text.sizeCopied=textH;
					
					int max_lines = maxLines;
					boolean single_line_text = max_lines==1;
					int height_need = 0;
					int i = 0;
					int chunk_cnt = 0;//chars in the current line
					int lines_n = 0;
					float word_width = 0;
					int bestLyt = -1;//last break position
					boolean break_at_space = true;
					int start = 0;
					float bestWidth = 0;
					float bestWidth2 = 0;//widest line
					boolean has_non_space_char = false;
					while(i<textH) {
						char ch = data[i];
						float ch_width = widths[i];
						boolean singleLine = this.noWrap;
						boolean is_newline;
						// A newline breaks the line only when more than one line is allowed and
						// noWrap is off. Otherwise it is measured as a space.
						if(ch=='\n') {
							if(!single_line_text && !singleLine) {
								is_newline = true;
							} else {//work as space
								measureEllipsis();
								ch_width = spaceWidth;
								ch = ' ';
								is_newline = false;
							}
						} else {
							is_newline = false;
						}
						// Spaces and tabs at the start of every line after the first are skipped
						// by moving start past them. The loop stops at the last index, so i stays
						// in range.
						if(chunk_cnt==0 && lines_n>0) {//skip spaces at the start of a line
							while(i<textH-1 && (ch==' ' || ch=='\t' || single_line_text && ch=='\n')) {
								start = i+1;
								ch = data[start];
								ch_width = widths[start];
								i = start;
							}
							if(i==textH) {
								TextLine lyt = obtainLine(lines_n, height_need);
								lyt.start=0;
								lyt.count=0;
								lyt.left = 0;
								lyt.right = 0;
								lyt.ellipsized = false;
								lines_n+=1;
								height_need+=line_height;
								break;
							}
						}
						word_width += ch_width;
						int chunk_next = chunk_cnt+1;
						// A line overflows when the rounded width so far exceeds the budget; this
						// never happens under noWrap.
						boolean new_chunk_at_space = !singleLine && (int)(0.5f+word_width)>wavail;
						int last = textH-1;
						// For an ordinary character, the first space after each word is recorded
						// as the break point, with the width before it. A line that begins with a
						// space disables space breaks until a non-space character follows.
						if(!new_chunk_at_space && !is_newline && i!=last) {
							if(!single_line_text) {
								if(Character.isSpace(ch)) {
									if(chunk_next==1) break_at_space=false;
									if(bestLyt==-1 || has_non_space_char) {
										bestWidth = word_width - ch_width; //cut off
										bestLyt = i;
										has_non_space_char=false;
									}
								} else {
									has_non_space_char=true;
									break_at_space=true;
								}
							}
						} else {
							int word_end;
							if(is_newline) {
								word_end = i;
								i+=1;
								if(ch_width>0) {
									word_width-=ch_width;
									if(word_width>wavail) word_width=wavail;
								}
							} else if(new_chunk_at_space && chunk_next==1) {//single char doesn't fit
								word_width = wavail;
								bestLyt = i+1;
								if(Character.isHighSurrogate(ch) && i<last) {//keep the surrogate pair together
									i+=2;
									chunk_cnt+=2;
									word_end = bestLyt;
								} else {
									chunk_cnt = chunk_next;
									word_end = i;
									i = bestLyt;
								}
							} else if(!new_chunk_at_space) {//end of text
								chunk_cnt = chunk_next;
								word_end = i;
							} else {
								if(Character.isSpace(ch)) {
									bestWidth = word_width - ch_width;
									bestLyt = i;
								}
								// Break-at-space example: budget 50, "ab cdef", every character 10
								// wide. At 'e' the width reaches 60, so the line becomes "ab" with
								// width 20, and the next line starts after the space.
								if(bestLyt!=-1 && break_at_space) {//break at the last space
									chunk_cnt = bestLyt - start;
									word_end = bestLyt - 1;
									word_width = bestWidth;
									i = bestLyt;
								} else if(word_width>wavail) {
									word_width-=ch_width;
									word_end = i-1;
								} else {
									bestLyt = i+1;
									chunk_cnt = chunk_next;
									word_end = i;
									i = bestLyt;
								}
							}
							
							if(lines_n>0) {
								height_need+=lineSpacing;
							}
							TextLine lyt = obtainLine(lines_n, height_need);
							lyt.start=start;
							lyt.count=chunk_cnt;
							lyt.left = 0;//alignment
							// The line width is rounded up; the widest line becomes textWidth.
							lyt.right = lyt.width = (int)Math.ceil(word_width);
							lyt.ellipsized = false;
							height_need+=line_height;
							if(word_width>bestWidth2) bestWidth2=word_width;
							int next_lines = lines_n+1;
							if(next_lines>=max_lines) {
								// At the line limit, with text still left after the line and
								// ellipsize 3, the line is marked ellipsized.
								if(ellipsize==3 && word_end<last) {//ellipsize the last line
									measureEllipsis();
									int lyt_width = lyt.width;
									lyt.ellipsized = true;
									int ellipsis_w = ellipsisWidth;
									// Characters are removed from the end until the freed width
									// covers the ellipsis. Example: budget 100, line width 100,
									// ellipsis 12 and characters 10 wide remove two characters and
									// leave the text at 80.
									if(lyt_width>wavail - ellipsis_w) {
										if(wavail>ellipsis_w) {
											float translate = Math.max(0, wavail - lyt_width);
											int lyt_start;
											while(true) {
												lyt_start = lyt.start;
												if(word_end<lyt_start) break;
												translate+=widths[word_end];
												if(translate>=ellipsisWidth) break;
												word_end--;
											}
											lyt.count = word_end - lyt_start;
											lyt_width = wavail-Math.round(translate);
										} else {
											lyt.count = 0;
											lyt_width = 0;
										}
									}
									// With centerEllipsis and non-centered gravity, the ellipsis
									// is centered in the leftover gap: in the example, 80 + (100 -
									// 80 - 12) / 2 = 84. Otherwise the line is narrowed to text
									// plus ellipsis, so that centering treats them as one unit.
									if(centerEllipsis && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.CENTER_HORIZONTAL) {
										if(lyt_width>0) lyt_width += (wavail - lyt_width - ellipsisWidth)/2;
									} else {
										int alignTo = ellipsisWidth + lyt_width;
										if(alignTo<=wavail) wavail = alignTo;
									}
									lyt.ellipsisX = lyt_width;
									lyt.right = wavail;
									lyt.width = wavail;
								}
								lines_n = next_lines;
								break;
							}
							// A newline as the last character adds a trailing empty line, which
							// also counts toward the line limit.
							if(is_newline && word_end==last) {//text ends with a newline - add an empty line
								TextLine empty = obtainLine(next_lines, height_need);
								empty.start=0;
								empty.count=0;
								empty.left = 0;
								empty.right = 0;
								empty.ellipsized = false;
								height_need+=line_height;
								lines_n+=2;
								if(lines_n>=max_lines) break;
							} else {
								lines_n = next_lines;
							}
							// The next line starts at i, and the loop continues from word_end + 1
							// after the increment below.
							start = i;
							has_non_space_char = false;
							word_width = 0;
							bestLyt=-1;
							break_at_space = true;
							bestWidth = 0;
							i = word_end;
							chunk_next = 0;
						}
						i++;
						chunk_cnt = chunk_next;
					}
					if(lines_n>0) {
						this.lineCount=lines_n;
						this.textWidth=(int)Math.ceil(bestWidth2);
						// The text height excludes the trims, so capital letters span the block
						// exactly.
						this.textHeight=height_need - ascentTrim - descentTrim;
						return;
					}
					// A loop that produced no line still yields one empty line, so onDraw has
					// something to draw.
					TextLine lyt = obtainLine(0, 0);
					lyt.start=0;
					lyt.count=0;
					lyt.left = 0;
					lyt.right = 0;
					lyt.ellipsized = false;

					this.lineCount=1;
					this.textWidth=0;
					this.textHeight=line_height - ascentTrim - descentTrim;
					return;
				}
			}
		}
		// Without drawable text, the view keeps one empty line; it has zero height when icon-only
		// or collapseEmpty, and one line's height otherwise.
		boolean collapse = icon_only || collapseEmpty;
		TextLine lyt = obtainLine(0, 0);
		lyt.start=0;
		lyt.count=0;
		lyt.left = 0;
		lyt.right = 0;
		lyt.ellipsized = false;

		this.lineCount=1;
		this.textWidth=0;
		if(collapse) {
			this.textHeight=0;
			return;
		}
		this.textHeight=line_height - ascentTrim - descentTrim;
	}
	
	public final float getRealAlpha() {
		return super.getAlpha();
	}

	public void drawLines(Canvas canvas, TextLine[] lines, int count, CharArrayBuffer text, Paint paint) {
		for(int i=0; i<count; i++) {
			TextLine line = lines[i];
			if(line.count>0) {
				Paint outline = this.outlinePaint;
				// The outline is shifted down by ascentTrim to offset the upward canvas shift that
				// onDraw applies when trimming.
				if(outline!=null) {
					float left = line.left;
					int top = line.top;
					int trim = this.ascentTrim;
					canvas.drawRect(left, top + trim, line.right - 1, line.bottom + trim - 1, outline);
				}
				canvas.drawText(text.data, line.start, line.count, line.left, line.baseline, paint);
			}
			// An ellipsized line draws the ellipsis at ellipsisX on the same baseline, even when
			// no characters remain.
			if(line.ellipsized) {
				canvas.drawText("…", 0, 1, line.ellipsisX, line.baseline, paint);
			}
		}
	}
	
	public String getTextString() {
		CharArrayBuffer x = this.text;
		// A null or empty buffer gives null rather than an empty string.
		if(x!=null && x.sizeCopied > 0) {
			return CharBuffers.asString(x);
		}
		return null;
	}
}
