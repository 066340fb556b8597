/*
 * Lays out an optional icon and an optional single line of text side by side, icon on the left,
 * both centred vertically, for a MenuImageButton subclass. The constructor reads icon width,
 * height and gap from styled attributes. onMeasure sizes the view as icon plus gap plus text
 * width, and as tall as the taller of text size and icon. onSizeChanged repeats the icon-size
 * calculation to place the icon, then sets textX and textY so the inherited drawing starts the
 * text right after the icon.
 */
package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;

import com.lanvobex.audioplayer.R;

public class HorMenuImageButton extends MenuImageButton {
	protected int iconWidth;
	protected int iconHeight;
	private int iconPadding;
	private float textBaseline;
	
	private float textWidth;
	
	public HorMenuImageButton(Context context) {
		this(context, null);
	}
	
	public HorMenuImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public HorMenuImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.T, defStyle, 0);
		
		// A value below zero (the default -1) means "use the drawable's intrinsic size" in both
		// layout passes.
		iconWidth = a.getDimensionPixelSize(1, -1);
		iconHeight = a.getDimensionPixelSize(2, -1);
		iconPadding = a.getDimensionPixelSize(0, 0);
		
		a.recycle();
		
		// Ascent is negative, so this is the height above the baseline minus the descent below it:
		// ascent -20 and bottom 5 give 15, the height of the box the text is centred in.
		textBaseline = -fontMetrics.ascent - fontMetrics.bottom;
		
		textInset = 0;
	}
	
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int xOffset = getPaddingLeft() + getPaddingRight();
		int yOffset = getPaddingTop() + getPaddingBottom();
		
		textWidth = text != null ? paint.measureText(text) : 0;
		
		int iconWidth = 0;
		int iconHeight = 0;
		if(image != null) {
			iconWidth = this.iconWidth >= 0 ? this.iconWidth : image.getIntrinsicWidth();
			iconHeight = this.iconHeight >= 0 ? this.iconHeight : image.getIntrinsicHeight();
			
			if(imageScale != 1f) {
				// Rounds to nearest: 24 px at scale 1.5 gives 36.5, truncated to 36.
				iconWidth = (int)(iconWidth * imageScale + 0.5f);
				iconHeight = (int)(iconHeight * imageScale + 0.5f);
			}
			
			// The gap is added only when there is an icon, so text-only buttons have no leading
			// space.
			iconWidth += iconPadding;
		}
		// Example: icon 24, gap 8, text 50.3, side padding 10 gives (int)92.3 = 92.
		int w = (int)(iconWidth + textWidth + xOffset);
		int h = Math.max(textSize, iconHeight) + (yOffset);

		setMeasuredDimension(
				resolveSizeAndState(w, widthMeasureSpec, 0), 
				resolveSizeAndState(h, heightMeasureSpec, 0)
		);
		
	}
	
    /**
     * We override onSizeChanged() to set all the other drawing parameters when our size changes.
     */
	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(background != null) {
			background.setBounds(0, 0, w, h);
		}
		
		final int pleft = getPaddingLeft();
		final int pright = getPaddingRight();
		final int ptop = getPaddingTop();
		final int pbottom = getPaddingBottom();
		
		final int aw = w - (pleft + pright);
		final int ah = h - (ptop + pbottom);
		
		int offset = 0;
		
		// Cleared so no stale rectangle survives when there is neither image nor text.
		textRect.setEmpty();
		contentRect.set(0, 0, aw, ah);
		
		if(image != null) {
			int iconWidth = this.iconWidth >= 0 ? this.iconWidth : image.getIntrinsicWidth();
			int iconHeight = this.iconHeight >= 0 ? this.iconHeight : image.getIntrinsicHeight();
			
			if(imageScale != 1f) {
				iconWidth = (int)(iconWidth * imageScale + 0.5f);
				iconHeight = (int)(iconHeight * imageScale + 0.5f);
			}
			
			// Places the icon against the left edge, centred vertically in the padding-free
			// content box; textRect serves as the output rectangle.
			Gravity.apply(Gravity.CENTER_VERTICAL | Gravity.LEFT, iconWidth, iconHeight, contentRect, textRect);
			
			// setBounds copies the rectangle's values, so reusing textRect for the text box below
			// does not move the icon.
			image.setBounds(textRect);
			
			offset = textRect.right + iconPadding;
		}
		if(text != null) {
			// Only the box height matters; with content height 40 and textBaseline 15 the box
			// spans 12 to 27, so the baseline textY is 27.
			Gravity.apply(Gravity.CENTER_VERTICAL | Gravity.LEFT, 2, (int)(textBaseline + 0.5f), contentRect, textRect);
			
			textX = offset;
			textY = textRect.bottom;
		}
	}
}
