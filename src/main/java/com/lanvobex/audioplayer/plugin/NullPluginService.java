/*
 * A plugin service adding no behavior of its own; construction only forwards context and plugin
 * info to the base.
 */
package com.lanvobex.audioplayer.plugin;

import common.AbstractPluginService;

import android.content.Context;

public class NullPluginService extends AbstractPluginService {

	public NullPluginService( Context context, NativePluginInfo pluginInfo ) {
		super( context, pluginInfo );
	}

}
