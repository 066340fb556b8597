package com.lanvobex.audioplayer.plugin;

public class SkinPageOptions extends SkinBaseSubCatOptions {
	public int index;
	public int flags;
	public int order;

	@Override
	public String toString() {
		return super.toString() + " index=" + index;
	}

	@Override
	public final int getType() {
		// 0 marks a page; the SkinOption base returns 1.
		return 0;
	}
}
