package com.lanvobex.audioplayer.plugins;

import unnamed.PluginInfo;

public class NativePluginInfo {
	public final String uniq_name;
	public final int id;
	public final int flags;
	public final String name;
	
	PluginInfo pluginInfo; 
	
	public NativePluginInfo(String uniq_name, int id, int flags, String name) {
		this.uniq_name = uniq_name;
		this.id = id;
		this.flags = flags;
		this.name = name;
	}
	
	@Override
	public String toString() {
		return "NativePlugin[" + hashCode() + "] uniq_name=" + uniq_name + " id=" + id + " flags=" + Integer.toHexString(flags) + " name=" + name;
	}
	
	/**
	 * Returns the text before the first '/', e.g. "a.b/x" gives "a.b". Without a '/', substring
	 * throws StringIndexOutOfBoundsException.
	 */
	public String getPackage() {
		return uniq_name.substring(0, uniq_name.indexOf('/'));
	}

}
