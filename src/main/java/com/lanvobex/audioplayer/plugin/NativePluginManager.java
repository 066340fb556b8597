/*
 * Loads the native plugin list once through a native call and indexes it by array position (the
 * plugin id) and by unique name. It creates InternalPluginService objects lazily by reflection and
 * caches each one in serviceCache under its unique name. load() must run first; while loaded is
 * false every lookup logs and returns null or does nothing. PluginInfo display data is built on
 * first request from each owning package's plugins XML and kept in pluginInfosCache. Services
 * receive messages under a lock on the service, and a bus refresh stops all cached services and
 * clears the cache.
 */
package com.lanvobex.audioplayer.plugin;

import common.PipelineNode;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.Keep;

import unnamed.BufferSink;
import unnamed.DataUtils;
import unnamed.MessageBus;
import unnamed.PluginDiscovery;
import unnamed.PluginInfo;
import unnamed.ResultCache;

@Keep
public class NativePluginManager implements MessageBus.BusMessageListener {

	/** plugins indexed by plugin id, valid after a call to load() */
	private NativePluginInfo[] nativePlugins = new NativePluginInfo[0];
	/**
	 * Maps uniq_name to a created service or to nullService; every access here locks on it.
	 */
	@NonNull
	public final ResultCache serviceCache;

	/** uniq_name -> NativePluginInfo, valid after a call to load() */
	private HashMap infosByName = new HashMap(0);
	protected final Object[] ctorArgs = new Object[2];
	/**
	 * Sentinel cached for plugins whose service could not be built, so the reflective lookup is
	 * not retried; getServiceFor() turns it into null and never returns it.
	 */
	private final InternalPluginService nullService;
	private Application app;

	/** cache for plugin service classes constructors, updated in getServiceFor() when new plugin service is created */
	protected static final Map constructorCache = Collections.synchronizedMap(new HashMap());
	/** Plugin service class constructor params are Context/NativePluginInfo */
	protected static final Class[] constructorParams = new Class[] { Context.class, NativePluginInfo.class };

	/**
	 * Built once by loadPluginInfos() with double-checked locking on cacheLock; volatile so
	 * threads that skip the lock see the fully filled array.
	 */
	private volatile PluginInfo[] pluginInfosCache;

	/**
	 * Volatile and set last in load(), so a reader that sees true without taking loadLock also
	 * sees nativePlugins and infosByName.
	 */
	private volatile boolean loaded;
	private Object loadLock = new Object();

	// lock for loading pluginInfosCache
	private Object cacheLock = new Object();

	public NativePluginManager(@NonNull Application app) {
		this.app = app;
		serviceCache = new ResultCache(8);
		nullService = new InternalPluginService.NullPluginService(app, new NativePluginInfo("null", -1, 0, "null"));

		app.provideBus(R.id.bus_native_plugin_manager).subscribe(this);
	}

	public final void load() {
		synchronized(loadLock) {
			// A second call only logs; the plugin list is never reloaded.
			if(loaded) {
				Log.e("NativePluginManager", "already loaded", new Exception());
				return;
			}

			HashMap prefByName = new HashMap(); // temp, assigned to infosByName after loading complete
			// Array position is the plugin id; null or rejected entries stay in place, so ids
			// still line up.
			NativePluginInfo[] infos = native_get_plugins();

			if(infos != null) {
				for(int i = 0; i < infos.length; i++) {
					NativePluginInfo np = infos[i];

					if(np == null) {
						Log.e("NativePluginManager", "Null plugin=" + i);
					} else {
						int pType = np.flags & 0xff;
						// Entries with an empty unique name or a negative id are logged and left
						// out of the name map, but they remain in nativePlugins at their index.
						if(TextUtils.isEmpty(np.uniq_name) || pType < 0 || np.id < 0) {
							Log.e("NativePluginManager", "Bad native plugin=" + np);
						} else {
							prefByName.put(np.uniq_name, np);
							Log.i("NativePluginManager", "added=" + np);
						}
					}
				}
			}

			// The map is built in a local and swapped in whole before loaded is set, so readers
			// never see a half-filled map.
			infosByName = prefByName;
			nativePlugins = infos != null ? infos : new NativePluginInfo[0];
			loaded = true;
		}
	}

	/**
	 * Returns null both before load() and when the name is unknown or was rejected by load().
	 */
	public final NativePluginInfo getNativePluginByName(String uniqName) {
		if(loaded) {
			return (NativePluginInfo)infosByName.get(uniqName);
		} else {
			Log.e("NativePluginManager", "not loaded yet", new Exception());
			return null;
		}
	}

	/** @return NativePluginInfo for specified pluginID (index in native_get_plugins() array) */
	public final NativePluginInfo getNativePluginById(int pluginID) {
		if(loaded) {
			// Reads the field once into a local so the bounds check and the access use the same
			// array.
			NativePluginInfo[] tempPlugins = nativePlugins;

			NativePluginInfo np;
			if(pluginID < 0 || pluginID >= tempPlugins.length) {
				Log.e("NativePluginManager", "getNativePlugin() bad pluginID=" + pluginID, new Exception());
				np = null;
			} else {
				np = tempPlugins[pluginID];
			}

			return np;
		} else {
			Log.e("NativePluginManager", "not loaded yet", new Exception());
			return null;
		}
	}

	/** @return PluginInfo for specified pluginID (index in native_get_plugins() array) */
	public final PluginInfo getPluginInfo2(int pluginID) {
		if(!loaded) {
			Log.e("NativePluginManager", "not loaded yet", new Exception());
			return null;
		}
		// The first call here builds the PluginInfo cache.
		PluginInfo[] infos = loadPluginInfos();

		PluginInfo pi;
		if(pluginID < 0 || pluginID >= infos.length) {
			Log.e("NativePluginManager", "getPluginInfo() bad pluginID=" + pluginID, new Exception());
			pi = null;
		} else {
			pi = infos[pluginID];
		}

		return pi;
	}

	/**
	 * Appends matches to pis and returns how many were added. A null mask adds every info;
	 * otherwise an info is added once for each mask entry equal to its pluginType, so the mask {2,
	 * 2} adds each type-2 info twice.
	 */
	public final int collectPluginInfos(ArrayList pis, int[] typeFlagsMask) {
		int res = 0;
		if(loaded) {
			PluginInfo[] infos = loadPluginInfos();

			if(typeFlagsMask == null) {
				Collections.addAll(pis, infos);
				res = infos.length;
			} else {
				for(int i = 0; i < infos.length; i++) {
					PluginInfo pi = infos[i];

					for(int j = 0; j < typeFlagsMask.length; j++) {
						int type = typeFlagsMask[j];

						if(pi != null) {
							if(type == pi.pluginType) {
								pis.add(pi);
								res++;
							}
						}
					}
				}
			}
		}
		return res;
	}

	/** Sends message to services of plugins flagged with 0x200 */
	public final void sendToServices(int msg, BufferSink out) {
		if(!loaded) {
			Log.e("NativePluginManager", "not loaded yet", new Exception());
			return;
		}

		NativePluginInfo[] plugins = nativePlugins;
		for(int i = 0; i < plugins.length; i++) {
			NativePluginInfo info = plugins[i];
			// Only plugins with the 0x200 flag get the message; getServiceFor() may create the
			// service on first use.
			if(info != null && (info.flags & 0x200) != 0) {
				if((info.flags & 0x80000000) == 0) {
					throw new RuntimeException("TODO");
				}

				InternalPluginService s = getServiceFor(info);

				if(s != null) {
					// Locks the service, the same monitor its own setters and save() use, so
					// message handling doesn't interleave with them.
					synchronized(s) {
						s.onMessage(msg, out);
					}
				}
			}
		}
	}

	/**
	 * @return nativePlugin or null if not found (with error logging)
	 */
	private NativePluginInfo findPluginInfo(int pluginID) {
		if(!loaded) {
			Log.e("NativePluginManager", "not loaded yet", new Exception());
			return null;
		}

		NativePluginInfo[] infos = nativePlugins;
		if(pluginID < 0 || pluginID >= infos.length) {
			Log.e("NativePluginManager", "bad pluginID=" + pluginID, new Exception());
			return null;
		}
		NativePluginInfo plugin = infos[pluginID];
		if(plugin == null) {
			Log.e("NativePluginManager", "null plugin for pluginID=" + pluginID, new Exception());
			return null;
		}
		return plugin;
	}

	/** Sends raw message to plugin's service.
	 * @return result of the service's onRawMessage(), false if there is no service */
	public final boolean sendRaw(int pluginID, byte[] msgBuf, @NonNull BufferSink output) {
		// A null plugin, already logged by findPluginInfo(), gives no service and a false result.
		NativePluginInfo plugin = findPluginInfo(pluginID);
		InternalPluginService s = plugin != null ? getServiceFor(plugin) : null;
		if(s == null) {
			Log.e("NativePluginManager", "no service for plugin=" + plugin, new Exception());
			return false;
		}

		if((plugin.flags & 0x80000000) == 0) {
			throw new RuntimeException("TODO");
		}

		synchronized(s) {
			return s.onRawMessage(msgBuf, output);
		}
	}

	/** Sends message to plugin's service. Such messages aren't handled, they are only logged
	 * @return always false */
	public final boolean sendMessage(int pluginID, int msg, int param) {
		NativePluginInfo plugin = findPluginInfo(pluginID);
		InternalPluginService s = plugin != null ? getServiceFor(plugin) : null;
		if(s == null) {
			Log.e("NativePluginManager", "no service for plugin=" + plugin, new Exception());
			return false;
		}

		if((plugin.flags & 0x80000000) == 0) {
			throw new RuntimeException("TODO");
		}

		synchronized(s) {
			Log.e("InternalPluginService", "unhandled msg=" + msg + " param=" + param + " me=" + s, new Exception());
		}
		return false;
	}

	/** @return InternalPluginService for specified plugin uniq_name or null if it can't be created
	 * @see #getServiceFor(NativePluginInfo) */
	@Nullable
	public final InternalPluginService getService(String uniqName) {
		NativePluginInfo plugin = getNativePluginByName(uniqName);
		return plugin != null ? getServiceFor(plugin) : null;
	}

	/** @return InternalPluginService for specified plugin, null if the service can't be created */
	@Nullable
	private InternalPluginService getServiceFor(NativePluginInfo plugin) {
		// Every shown caller filters out null before calling, so a null here is a programming
		// error.
		if(plugin == null) {
			throw new IllegalArgumentException("plugin");
		}
		InternalPluginService items;
		final ResultCache cache = serviceCache;

		// Lookup, creation and storing all run under the cache lock; the inner synchronized is
		// re-entrant. Two threads therefore can't both construct a service for the same plugin.
		synchronized(cache) {
			items = (InternalPluginService)cache.get(plugin.uniq_name);
			// A cached nullService records an earlier failure, so null is returned without
			// repeating the class lookup and error log.
			if(items == nullService) {
				return null;
			} else if(items != null) {
				return items;
			}

		try {
			String ext = DataUtils.getExtensionWithDot(plugin.uniq_name);
			// '/' becomes '.', then '.', the extension's first letter after its dot in upper case,
			// the rest of it, and "PluginService" are appended. For uniq_name "a.b/eq.tone" with
			// ext ".tone", this gives "a.b.eq.tone.TonePluginService".
			String clsName = new StringBuilder(plugin.uniq_name.replace('/', '.')).
					append(".").
					append(Character.toUpperCase(ext.charAt(1))).append(ext.substring(2)).
					append("PluginService")
					.toString();
			Constructor ctor;
			// constructorCache is static, so it is shared by all manager instances and reflection
			// runs once per class name.
			if((ctor = (Constructor)constructorCache.get(clsName)) == null) {
				// Note: loadClass throws if the class is not found
				Class clazz = app.getClassLoader().loadClass(clsName);
				if(clazz != null) {
					// getConstructor finds only a public (Context, NativePluginInfo) constructor;
					// if there is none it throws, and the plugin is cached as failed.
					ctor = clazz.getConstructor(constructorParams);
					ctor.setAccessible(true);
					constructorCache.put(clsName, ctor);
				}
			}
			if(ctor != null) {
				// app is passed as the Context, and each call gets its own args array.
				Object[] args = new Object[2];
				args[0] = app;
				args[1] = plugin;
				items = (InternalPluginService)ctor.newInstance(args);
			}
		} catch(Throwable ex) {
			Log.e("NativePluginManager", "getInternalPluginService=" + plugin.uniq_name, ex);
			// Any failure, such as a missing class, a missing constructor or a throwing
			// constructor, caches nullService for this unique name.
			items = nullService;
		}

		synchronized(cache) {
			cache.put(plugin.uniq_name, items);
		}

		return items == nullService ? null : items;
		}
	}

	/** Tells every service made so far of a pipeline event of node (16 built, 17 ending, 18/19 reconfigured, 20 released, 22 unducked). */
	public final void notifyPipelineEvent(int event, PipelineNode node) {
		// Holds the cache lock while iterating so entries aren't added or cleared mid-walk, and
		// each service's lock while it handles the event.
		synchronized(serviceCache) {
			Iterator<InternalPluginService> iter = serviceCache.pluginIterator();
			while(iter.hasNext()) {
				InternalPluginService svc = iter.next();
				if(svc != null && svc != nullService) {
					synchronized(svc) {
						svc.onPipelineEvent(event, node);
					}
				}
			}
		}
	}

	/** @return plugin type for the specified plugin type name or -1 if unknown */
	public static int parsePluginType(String pluginType, boolean ob) {
		// Public types give 1..3. Internal types have the top bit set plus a low value: SUBSYSTEM
		// 0x80000000, DECODER 0x80000001, DSP 0x80000002, OUTPUT 0x80000003, RESAMPLER 0x80000007,
		// DSPI 0x80000008. Any other name gives -1.
		final int ptype;
		if("PA_PLUGIN_TYPE_DECODER".equals(pluginType)) {
			ptype = 1;
		} else if("PA_PLUGIN_TYPE_DSP".equals(pluginType)) {
			ptype = 2;
		} else if("PA_PLUGIN_TYPE_OUTPUT".equals(pluginType)) {
			ptype = 3;
		} else if(ob) { // internal types are accepted only when ob is set
			if("PA_PLUGIN_TYPE_INTERNAL_SUBSYSTEM".equals(pluginType)) {
				ptype = Integer.MIN_VALUE;
			} else if("PA_PLUGIN_TYPE_INTERNAL_DSP".equals(pluginType)) {
				ptype = -2147483646;
			} else if("PA_PLUGIN_TYPE_INTERNAL_DSPI".equals(pluginType)) {
				ptype = -2147483640;
			} else if("PA_PLUGIN_TYPE_INTERNAL_OUTPUT".equals(pluginType)) {
				ptype = -2147483645;
			} else if("PA_PLUGIN_TYPE_INTERNAL_RESAMPLER".equals(pluginType)) {
				ptype = -2147483641;
			} else if("PA_PLUGIN_TYPE_INTERNAL_DECODER".equals(pluginType)) {
				ptype = -2147483647;
			} else {
				ptype = -1;
			}
		} else {
			ptype = -1;
		}
		return ptype;
	}

	private PluginInfo[] loadPluginInfos() {
		// The fast path reads the volatile once without locking; the second read under cacheLock
		// stops two threads from both building the cache.
		PluginInfo[] infos = pluginInfosCache;
		if(infos == null) {
			synchronized(cacheLock) {
				infos = pluginInfosCache;
				if(infos == null) {
					System.currentTimeMillis();

					final String ourPakName = app.getPackageName();
					final PackageManager pman = app.getPackageManager();

					NativePluginInfo[] nplugins = nativePlugins;
					HashSet paks = new HashSet();
					HashMap plugPrefs = new HashMap();
					// first collect unique packages and plugins by uniq_name
					for(int i = 0; i < nplugins.length; i++) {
						NativePluginInfo plug = nplugins[i];
						if(plug == null) continue;
						String pak = plug.getPackage();
						// plugins with the high flag bit must be from our own package
						if((plug.flags & 0x80000000) != 0 && !ourPakName.equals(pak)) {
							throw new RuntimeException("bad pak=" + pak + " plugin=" + plug.uniq_name + " paPak=" + ourPakName);
						}
						paks.add(pak);
						plugPrefs.put(plug.uniq_name, plug);
					}

					// One slot per native plugin, filled at index plug.id.
					infos = new PluginInfo[nplugins.length];

					ArrayList pis = new ArrayList(32); // reused

					// For each package, get plugins from its plugins XML
					for(Iterator iter = paks.iterator(); iter.hasNext();) {
						String pak = (String)iter.next();
						try {
							ApplicationInfo ai = pman.getApplicationInfo(pak, PackageManager.GET_META_DATA);
							// pis collects entries across packages, so startIx marks where this
							// package's entries begin and only those are matched.
							int startIx = pis.size();
							if(PluginDiscovery.parsePluginsXml(pman, ai, R.xml.plugins, null, true, pis)) {
								int endIx = pis.size() - 1;
								// When the parse appends nothing, endIx is startIx - 1; this logs
								// and the loop below runs zero times.
								if(endIx < startIx) {
									Log.e("NativePluginManager", "bad result from "
											+ "PluginDiscovery.findAPKPlugins, startIx=" + startIx + " endIx=" + endIx + " app=" + ai.packageName,
											new Exception());
								}

								for(int i = startIx; i <= endIx; i++) {
									PluginInfo pi = (PluginInfo)pis.get(i);
									NativePluginInfo plug = (NativePluginInfo)plugPrefs.get(pi.uniqueName);

									if(plug == null) {
										Log.e("NativePluginManager", "getLoadedPluginInfos() plugin not loaded, but exported=" + pi.uniqueName);
									} else if(infos[plug.id] != null) {
										Log.e("NativePluginManager", "already has id=" + plug.id + " in cache, plugin=" + plug.uniq_name);
									} else {
										infos[plug.id] = pi;
									}
								}
							}
						} catch(Throwable th) {
							Log.e("NativePluginManager", "", th);
						}
					}

					// Create placeholder infos for plugins with no exported info
					for(int i = 0; i < infos.length; i++) {
						// Any id left without an exported info gets a placeholder built from the
						// native data, so no slot is null once this loop ends.
						if(infos[i] == null) {
							Log.e("NativePluginManager", "", new RuntimeException("No pluginInfo for id=" + i + " plugin=" + nplugins[i].uniq_name));
							NativePluginInfo plug = nplugins[i];
							final PluginInfo pi = new PluginInfo();
							pi.libName = plug.uniq_name;
							pi.label = "<unknown>";
							pi.unusedFlag = false;
							pi.hidden = false;
							pi.name = plug.name;
							// Keeps the top bit and the low byte, so flags 0x80000202 give type
							// 0x80000002, the value parsePluginType returns for an internal DSP.
							pi.pluginType = plug.flags & 0x800000ff;
							pi.uniqueName = plug.uniq_name;
							infos[i] = pi;
						}
					}

					// Published only after every slot is filled.
					pluginInfosCache = infos;
				}
			}
		}

		return infos;
	}

	/** Native output queries, returning -1 on errors */
	public static final class NativeOutputQueries {
		/** @return devices mask or -1 on error */
		public static int getSupportedDevices(int pluginId) {
			try {
				// Any Throwable from the native call, including UnsatisfiedLinkError, is logged
				// and turned into -1.
				return native_output_get_supported_devices(pluginId);
			} catch(Throwable e) {
				Log.e("NativePluginManager", "", e);
				return -1;
			}
		}

		/** @return options or -1 on error */
		public static long getOptions(int pluginId, int query) {
			try {
				return native_output_get_options(pluginId, query);
			} catch(Throwable e) {
				Log.e("NativePluginManager", "", e);
				return -1;
			}
		}
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		switch(msg) {
			// Each cached service's onStop() runs under its own lock, then the cache is cleared so
			// services are constructed afresh on next use. A BaseFloatParamsPluginService
			// therefore saves its params on stop and rereads them when rebuilt.
			case R.id.bus_eq_refresh_services:
				synchronized(serviceCache) {
					final ResultCache svcs = serviceCache;
					ResultCache.ServiceCacheIterator iter;
					// The two iterators are created once and then reused. Each refresh resets and
					// uses whichever one is not marked active and flips both marks, so consecutive
					// refreshes alternate between them.
					if(svcs.iterA == null) {
						svcs.iterA = new ResultCache.ServiceCacheIterator(svcs);
						svcs.iterB = new ResultCache.ServiceCacheIterator(svcs);
					}
					if(!svcs.iterA.active) {
						svcs.iterA.reset();
						svcs.iterA.active = true;
						svcs.iterB.active = false;
						iter = svcs.iterA;
					} else {
						svcs.iterB.reset();
						svcs.iterB.active = true;
						svcs.iterA.active = false;
						iter = svcs.iterB;
					}

					while(iter.hasNext()) {
						InternalPluginService svc = (InternalPluginService)iter.next();

						if(svc != null) {
							synchronized(svc) {
								svc.onStop();
							}
						}
					}
					svcs.clear();
				}
				break;
		}
	}

	// ---------------------- Native methods def-s

	private static native NativePluginInfo[] native_get_plugins();


	/** @return mask of supported devices by native output */
	protected static native int native_output_get_supported_devices(int pluginID);

	protected static native long native_output_get_options(int pluginID, int queryDevices);
}
