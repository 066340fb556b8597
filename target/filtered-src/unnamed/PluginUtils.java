package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanvobex.audioplayer.plugin.NativePluginManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class PluginUtils {

	/**
	 * Get list of plugins from NativePluginManager and installed apps.
	 *
	 * @param pluginTypes Optional, used to filter plugins. If pluginTypes is null, all types will be accepted.
	 */
	public static ArrayList loadInstalledPlugins(Context context, int[] pluginTypes) {
		// Plugins from NativePluginManager come first, then those declared by installed apps.
		ArrayList plugins = new ArrayList(10);

		NativePluginManager npm = (NativePluginManager) context.getApplicationContext().getSystemService("__NativePluginManager");
		npm.collectPluginInfos(plugins, pluginTypes);

		try{
			PackageManager pm = context.getPackageManager();

			List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			for( ApplicationInfo ai : list){
				PluginDiscovery.readPluginsFromApp(pm, ai, pluginTypes, plugins);
			}
		}catch( Exception e ){
			Log.e("PluginUtils", "Failed to load skins from apks", e);
		}

		// Remove hidden plugins
		for( Iterator iterator = plugins.iterator(); iterator.hasNext(); ){
			PluginInfo pi = (PluginInfo) iterator.next();
			if( pi.hidden ) iterator.remove();
		}

		return plugins;
	}

}
