/*
 * Immutable description of a native plugin: its unique name, numeric id, flag bits and display
 * name. getPackage() takes the unique name up to its first '/', so "a.b/eq" gives "a.b".
 */
package com.lanvobex.audioplayer.plugin;

import proguard.annotation.Keep;
import proguard.annotation.KeepClassMembers;

@Keep
@KeepClassMembers
public class NativePluginInfo {
	public final String uniq_name; // package name, '/', plugin name
	public final int id;
	public final int flags;
	public final String name;

	public NativePluginInfo(String uniq_name, int id, int flags, String name) {
		this.uniq_name = uniq_name;
		this.id = id;
		this.flags = flags;
		this.name = name;
	}

	@Override
	public String toString() {
		return "NativePlugin["+hashCode()+"] uniq_name=" + uniq_name + " id=" + id + " flags=" + Integer.toHexString(flags) + " name=" + name;
	}

	public String getPackage() {
		// If uniq_name has no '/', indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		return uniq_name.substring(0, uniq_name.indexOf('/'));
	}

	/** The plugin's name as the DSP info line shows it. */
	public String getName(android.content.Context context) {
		return name;
	}

	public String getPackageName() {
		return getPackage();
	}
}
