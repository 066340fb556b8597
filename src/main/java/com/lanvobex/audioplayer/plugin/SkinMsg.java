package com.lanvobex.audioplayer.plugin;

/**
 * A skin's message row: up to four lines and four small lines, with an icon.
 */
public class SkinMsg extends SkinOption {
	public String line1, line2, line3, line4;
	public String smallLine1, smallLine2, smallLine3, smallLine4;
	/** 0 - center, 1 - top, 2 - bottom */
	public int iconAlign, align;
}
