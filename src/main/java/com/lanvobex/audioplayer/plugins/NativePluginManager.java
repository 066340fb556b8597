/*
 * Tracks the native plugin list and lazily creates one Java service per plugin and per
 * ServiceCache. Id lookups index the plugins array, and name lookups use pluginsByName; lookups,
 * dispatch and collection check loaded first. getService finds a service class by reflection from
 * the plugin's unique name and stores either the new instance or a sentinel in the cache map, so a
 * failed load is not retried. The dispatch methods route host state and data to internal services
 * while holding each service's lock. collectPluginInfos builds, once, an id-indexed PluginInfo
 * array from package discovery and filters it by type.
 */
package com.lanvobex.audioplayer.plugins;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lanvobex.audioplayer.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import unnamed.PluginDiscovery;
import unnamed.PluginHost;
import unnamed.PluginInfo;
import unnamed.PluginNames;
import unnamed.PluginService;
import unnamed.ServiceCache;

/**
 * Manager for native plugins and their internal plugin services.
 */
public class NativePluginManager {

	/**
	 * Raw map from uniq_name to NativePluginInfo, read by getPluginByName.
	 */
	public HashMap pluginsByName = new HashMap(0);
	/**
	 * getPluginById and getLoadedPlugin treat the array position as the plugin id.
	 */
	public NativePluginInfo[] plugins = new NativePluginInfo[0];
	
	/**
	 * volatile, so the unlocked read in collectPluginInfos sees either null or a fully built
	 * array.
	 */
	private volatile PluginInfo[] pluginInfos;
	public Object infoLock = new Object();
	/**
	 * Stored in a cache map for plugins whose service failed to load, so later getService calls
	 * return null at once.
	 */
	private PluginService nullService = new PluginService();
	
	private Application app;

	public volatile boolean loaded;

	/**
	 * Guards the one-time build of pluginInfos.
	 */
	private Object cacheLock = new Object(); 
	
	public NativePluginManager(Application app) {
		this.app = app;
	}
	
	public static native NativePluginInfo[] native_get_plugins();
	
	
	public final NativePluginInfo getPluginByName(String name) {
		if(!loaded) throw new RuntimeException("not loaded yet");
		return (NativePluginInfo)pluginsByName.get(name);
	}
	
	public final NativePluginInfo getPluginById(int pluginId) {
		if(!loaded) throw new RuntimeException("not loaded yet");

		NativePluginInfo plugin;

		NativePluginInfo[] plugins = this.plugins;
		// An out-of-range id is logged with a stack trace and yields null rather than an
		// exception.
		if(pluginId < 0 || pluginId >= plugins.length) {
			Log.e("NativePluginManager", "getNativePlugin() bad pluginID=" + pluginId, new Exception());
			plugin = null;
		} else {
			plugin = plugins[pluginId];
		}
				
		return plugin;
	}
	
	public final void dispatchToServices(ServiceCache serviceCache, PluginHost ph) {
		if(!loaded) throw new RuntimeException("not loaded yet");
		
		// The local copy keeps one array for the whole loop even if the field is replaced.
		final NativePluginInfo[] plugins = this.plugins;
		for(int i = 0; i < plugins.length; i++) {
			NativePluginInfo plugin = plugins[i];
			int flags = plugin.flags;
			
			// plugins with flag 0x200 get their state sent; 0x80000000 marks internal plugins
			if((flags & 0x200) != 0) {
				if((flags & 0x80000000) != 0) {
					// A null result means the service could not be loaded; that plugin is skipped.
					PluginService service = getService(serviceCache, plugin);

					if(service != null) {
						// This is the same monitor that setEnabled and setParam take, so state is
						// not sent while it is being changed.
						synchronized (service) {
							service.sendState(ph);
						}
					}
				} else {
					throw new RuntimeException("TODO"); 
				}
			}
		}
	}
	
	
	/**
	 * Like getPluginById, but logs instead of throwing when not loaded, and also logs an empty
	 * slot.
	 */
	private NativePluginInfo getLoadedPlugin(int pluginId) {
		if(!loaded) {
			Log.e("NativePluginManager", "not loaded yet", new Exception());
			return null;
		}
			
		NativePluginInfo plugin = null;

		NativePluginInfo[] plugins = this.plugins;
		if(pluginId < 0 || pluginId >= plugins.length) {
			Log.e("NativePluginManager", "bad pluginID=" + pluginId, new Exception());
		} else {
			plugin = plugins[pluginId];
			if(plugin == null) Log.e("NativePluginManager", "null plugin for pluginID=" + pluginId, new Exception());
		}

		return plugin;
	}
	
	/**
	 * @return true if handled
	 */
	public final boolean dispatchData(int pluginId, byte[] pluginData, ServiceCache serviceCache, PluginHost ph) {
		// A bad id gives null here, and getService then throws IllegalArgumentException, so such
		// calls end in an exception rather than false.
		NativePluginInfo plugin = getLoadedPlugin(pluginId);
		
		PluginService service = getService(serviceCache, plugin);
		
		boolean handled = false;
		
		if(service == null) {
			Log.e("NativePluginManager", "no service for plugin=" + plugin, new Exception());
		} else if((plugin.flags & 0x80000000) != 0) {
			synchronized (service) {
				handled = service.handleData(pluginData, ph);
			}
		} else {
			throw new RuntimeException("TODO");
		}
		return handled;
	}
	
	/**
	 * Logs the unhandled message for the plugin's service.
	 * @return always false
	 */
	public final boolean reportUnhandled(int pluginId, int msg, int param, ServiceCache serviceCache) {
		NativePluginInfo plugin = getLoadedPlugin(pluginId);
		
		PluginService service = getService(serviceCache, plugin);
		
		boolean handled = false;
		
		if(service == null) {
			Log.e("NativePluginManager", "no service for plugin=" + plugin, new Exception());
		} else if((plugin.flags & 0x80000000) != 0) {
			synchronized (service) {
				Log.e("InternalPluginService", "unhandled msg=" + msg + " param=" + param + " me=" + service, new Exception());
			}
		} else {
			throw new RuntimeException("TODO");
		}
		return handled;
	}
	
	public final PluginService getServiceByName(ServiceCache serviceCache, String pluginName) {
		// An unknown name yields null, which makes getService throw IllegalArgumentException.
		NativePluginInfo plugin = getPluginByName(pluginName);
		
		return getService(serviceCache, plugin);
	}
	
	/**
	 * Loads (once per cache) and returns the plugin's service, or null if it can't be loaded
	 */
	public final PluginService getService(ServiceCache serviceCache, NativePluginInfo plugin) {
		if(serviceCache == null) throw new IllegalArgumentException("cache");
		if(plugin == null) throw new IllegalArgumentException("plugin");
		
		// One map per cache, keyed by uniq_name, so separate caches get separate service
		// instances.
		Map m = serviceCache.getServiceMap();
		if(m == null) {
			Log.e("NativePluginManager", "serviceMap is null", null);
			return null;
		}
		
		PluginService service;

		// The map lock is held for lookup, load, init and store, so one service is created per cache.
		synchronized (m) {
			service = (PluginService)m.get(plugin.uniq_name);
			// The sentinel means an earlier load failed.
			if(service == nullService) return null;
			if(service != null) return service;
		
		boolean loaded = false;		
		try {
			String name = PluginNames.baseName(plugin.uniq_name);

			// Replaces '/' with '.', drops the base name's first character and upper-cases its
			// second; e.g. base name "xtone" gives the suffix "TonePluginService". A base name
			// shorter than two characters makes charAt throw, which is caught below.
			String sckey = plugin.uniq_name.replace('/', '.') + "." + Character.toUpperCase(name.charAt(1)) + name.substring(2) + "PluginService";
			
			// Any failure here, such as a missing class, a failed instantiation or an exception
			// from init, is caught as a Throwable and recorded as a failed load.
			Class clazz = Class.forName(sckey);
			
			service = (PluginService)clazz.newInstance();
			
			synchronized (service) {
				service.init(app, plugin);
				
				loaded = true;
			}
			
		} catch (Throwable e) {
			Log.e("NativePluginManager", "getInternalPluginService=" + plugin.uniq_name, e);
		}
		
		synchronized (m) {
			// The monitor on m is already held, and Java monitors are reentrant, so this nested
			// lock does not block.
			m.put(plugin.uniq_name, loaded ? service : nullService);
		}

		return loaded ? service : null;
		}
	}
	
	/**
	 * Maps a plugin type name to its type code, or -1 if unknown.
	 * 
	 * @param internal whether internal plugin types are recognized
	 */
	public static int parsePluginType(String name, boolean internal) {
		
		// External types map to 1, 2 and 3; internal codes set the high bit 0x80000000, which is
		// the bit the dispatch methods test.
		if("PA_PLUGIN_TYPE_DECODER".equals(name)) {
			return 1;
		}
		if("PA_PLUGIN_TYPE_DSP".equals(name)) {
			return 2;
		}
		if("PA_PLUGIN_TYPE_OUTPUT".equals(name)) {
			return 3;
		}
		
		// When internal is false, internal names fall through to -1.
		if(internal) {
			if("PA_PLUGIN_TYPE_INTERNAL_SUBSYSTEM".equals(name)) {
				return 0x80000000;
			}
			if("PA_PLUGIN_TYPE_INTERNAL_DSP".equals(name)) {
				return 0x80000002;
			}
			if("PA_PLUGIN_TYPE_INTERNAL_DSPI".equals(name)) {
				return 0x80000008;
			}
			if("PA_PLUGIN_TYPE_INTERNAL_OUTPUT".equals(name)) {
				return 0x80000003;
			}
			if("PA_PLUGIN_TYPE_INTERNAL_RESAMPLER".equals(name)) {
				return 0x80000007;
			}
			if("PA_PLUGIN_TYPE_INTERNAL_DECODER".equals(name)) {
				return 0x80000001;
			}
		}
		return -1;
	}
	
	/**
	 * 
	 * @param out - result array
	 * @param fltTypes - optional type filter, or null if all types should be retrieved
	 * @return - number of plugins returned
	 */
	public final int collectPluginInfos(ArrayList out, int[] fltTypes) {
		// Returns 0 without touching out.
		if(!loaded) return 0;
		
		PluginInfo[] cached = pluginInfos;
		// Double-checked: the volatile field is read again under cacheLock, so only one thread
		// builds the array.
		if(cached == null) {
			synchronized (cacheLock) {
				cached = pluginInfos;
				
				if(cached == null) {
					long start = System.currentTimeMillis();
					
					String pakName = app.getPackageName();
					PackageManager pm = app.getPackageManager();
					
					final NativePluginInfo[] plugins = this.plugins;
					HashSet paks = new HashSet();
					HashMap pluginsByName = new HashMap();
					
					for(int i = 0; i < plugins.length; i++) {
						NativePluginInfo plugin = plugins[i];
						String pak = plugin.getPackage();
						
						if((plugin.flags & 0x80000000) != 0) {
							// An internal plugin from another package throws while the lock is
							// held; pluginInfos stays null, so the next call rebuilds.
							if(!pakName.equals(pak)) {
								throw new RuntimeException("bad pak=" + pak + " plugin=" + plugin.uniq_name);
							}
						}
						
						// The set removes duplicate packages, so each package is queried once.
						paks.add(pak);
						pluginsByName.put(plugin.uniq_name, plugin);
					}

					
					// Slots are indexed by nplugin.id, so each id must be below the plugin count.
					cached = new PluginInfo[plugins.length];
					ArrayList buf = new ArrayList(32);
					
					for(Iterator it = paks.iterator(); it.hasNext(); ) {
						String next = (String)it.next();
						try {
							ApplicationInfo info = pm.getApplicationInfo(next, PackageManager.GET_META_DATA);
							
							int startIx = buf.size();
							boolean res = PluginDiscovery.findApkPlugins(pm, info, 2131296275, null, true, buf);
							if(res) {
								// startIx..endIx is the range the discovery call appended for this
								// package; e.g. startIx 4 with nothing added gives endIx 3, and
								// the loop below does nothing.
								int endIx = buf.size() - 1;
								
								if(endIx < startIx) {
									Log.e("NativePluginManager", "bad result from PluginDiscovery.findAPKPlugins, startIx=" + startIx + " endIx=" + endIx + " app=" + info.packageName, new Exception());
								}
								
								for(int i = startIx; i <= endIx; i++) {
									PluginInfo plugin = (PluginInfo)buf.get(i);
									NativePluginInfo nplugin = (NativePluginInfo)pluginsByName.get(plugin.uniqName);
									if(nplugin == null) {
										Log.e("NativePluginManager", "getLoadedPluginInfos() plugin not loaded, but exported=" + plugin.uniqName);
									} else if(cached[nplugin.id] != null) {
										Log.e("NativePluginManager", "already has id=" + nplugin.id + " in cache, plugin=" + nplugin.uniq_name); 
									} else {
										cached[nplugin.id] = plugin;
									}
								}
							}
						} catch (Throwable t) {
							// A failure for one package is logged and the remaining packages are
							// still processed.
							Log.e("NativePluginManager", "", t);
						}
					}

					for(int i = 0; i < cached.length; i++) {
						PluginInfo pi = cached[i];
						// Missing entries are logged but left null, and the array is published
						// anyway.
						if(pi == null) {
							String msg = "No pluginInfo for id=" + i + " plugin=" + plugins[i].uniq_name;
							Log.e("NativePluginManager", "", new RuntimeException(msg));
						}
					}
					
					pluginInfos = cached;
				}
			}
		}
		
		int toadd = 0;
		
		if(fltTypes != null) {
			for(int i = 0; i < cached.length; i++) {
				PluginInfo pi = cached[i];

				for(int j = 0; j < fltTypes.length; j++) {
					// Each info whose id matches a filter entry is added once per matching entry,
					// so a repeated type adds it twice; null slots are skipped.
					if(pi != null && fltTypes[j] == pi.id) {
						out.add(pi);
						toadd++;
					}
				}
			}
		} else {
			// With no filter, the count includes null slots, and out receives those nulls.
			toadd = cached.length;
			Collections.addAll(out, cached);
		}
		
		return toadd;
	} 
}
