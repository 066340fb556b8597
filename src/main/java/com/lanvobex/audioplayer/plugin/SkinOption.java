/*
 * Plain data describing one skin option: key, texts, icon and attribute. The constructor stores
 * the virtual getType() result in type, so a subclass overriding it, like page options returning
 * 0, gets its own type at construction.
 */
package com.lanvobex.audioplayer.plugin;

import common.ActivityUtils;
import common.ErrorLog;
import common.ResourceDrawableSource;

import android.content.Context;

/**
 * Describes skin option.
 */
public class SkinOption {

	/** type of option */
	public int type;

	public String key;
	public int overlapAttr;
	public int iconRes;
	public ResourceDrawableSource icon;

	public String description;
	
	public boolean hidden;

	public int getType() {
		return 1;
	}

	/**
	 * Compares against iconRes when it is nonzero, otherwise against overlapAttr; e.g. iconRes 0
	 * and overlapAttr 5 match attr 5 only.
	 */
	public final boolean matches( int attr) {
		return iconRes == 0 && attr == overlapAttr
				|| iconRes != 0 && attr == iconRes;
	}

	public String title;

	/**
	 * Text containing '<' is formatted as HTML; otherwise the raw string, possibly null, is
	 * returned.
	 */
	public final CharSequence getName(Context c) {
		return description != null && description.indexOf( '<' ) != -1 ? ActivityUtils.formatHtml(c, description, 63, null, null) : description; 
	}
	public final CharSequence getTitle(Context c) {
		return title != null && title.indexOf( '<' ) != -1 ? ActivityUtils.formatHtml(c, title, 63, null, null) : title; 
	}

	public String subtitle;

	public boolean checked;

	public SkinOption() {
		this.type = getType();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( super.toString() ).append( " key=" ).append( key ).append( " name=" ).append( description ).append( " overlapStyle=0x" );
		ErrorLog.append( overlapAttr, " overlapAttr=0x", sb );
		ErrorLog.append( iconRes, "  icon=", sb );
		return sb.append( icon ).toString();
	}

}
