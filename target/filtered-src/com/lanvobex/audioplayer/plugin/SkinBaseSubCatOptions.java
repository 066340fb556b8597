package com.lanvobex.audioplayer.plugin;

import java.util.ArrayList;

/**
 * Option that holds child options; toString lists each child on its own line after the base
 * description.
 */
abstract public class SkinBaseSubCatOptions extends SkinOption {
	public final ArrayList<SkinOption> subOptions = new ArrayList<SkinOption>();

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for( SkinOption option : subOptions) {
			sb.append( option.toString() ).append( "\n");
		}
		return super.toString() + " " + sb.toString();
	}

}
