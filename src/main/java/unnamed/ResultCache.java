package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.lanvobex.audioplayer.plugin.InternalPluginService;

/**
 * Results kept by key (the plugin services by plugin name, the list factories by entity class, downloaded art). Its
 * values are walked with one of two iterators, iterA and iterB, that the caller alternates between.
 */
public final class ResultCache {
	private final HashMap<Object, Object> map;
	public ServiceCacheIterator iterA;
	public ServiceCacheIterator iterB;

	public ResultCache() {
		this(16);
	}

	public ResultCache(int capacity) {
		map = new HashMap<>(capacity);
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public Object put(Object key, Object value) {
		return map.put(key, value);
	}

	public void clear() {
		map.clear();
	}

	/** The held plugin services, as they are now. */
	public Iterator<InternalPluginService> pluginIterator() {
		final ArrayList<InternalPluginService> services = new ArrayList<>();
		for(Object value : map.values()) {
			if(value instanceof InternalPluginService) {
				services.add((InternalPluginService)value);
			}
		}
		return services.iterator();
	}

	/** Walks the values held when it was created or last reset, so the cache may change meanwhile. */
	public static final class ServiceCacheIterator implements Iterator<Object> {
		private final ResultCache cache;
		private Iterator<Object> values;
		public boolean active;

		public ServiceCacheIterator(ResultCache cache) {
			this.cache = cache;
			reset();
		}

		public void reset() {
			values = new ArrayList<>(cache.map.values()).iterator();
		}

		@Override public boolean hasNext() {
			return values.hasNext();
		}

		@Override public Object next() {
			return values.next();
		}
	}
}
