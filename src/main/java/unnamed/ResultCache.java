package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import com.lanvobex.audioplayer.plugin.InternalPluginService;

/**
 * The plugin manager's cache of plugin services by unique name, in the order they were made.
 * Callers lock the cache itself while they use it.
 */
public final class ResultCache {
	private final LinkedHashMap<String, Object> items;

	/** The two iterators the manager alternates between, made on first use. */
	public ServiceCacheIterator iterA;
	public ServiceCacheIterator iterB;

	public ResultCache(int capacity) {
		items = new LinkedHashMap<>(capacity);
	}

	public Object get(String key) {
		return items.get(key);
	}

	public void put(String key, Object value) {
		items.put(key, value);
	}

	public void clear() {
		items.clear();
	}

	/** A fresh iterator over the cached services. */
	public ServiceCacheIterator pluginIterator() {
		return new ServiceCacheIterator(this);
	}

	/** Iterates over a snapshot of the cached services taken at reset. */
	public static final class ServiceCacheIterator implements Iterator<InternalPluginService> {
		private final ResultCache cache;
		private final ArrayList<Object> values = new ArrayList<>();
		private int index;
		public boolean active;

		public ServiceCacheIterator(ResultCache cache) {
			this.cache = cache;
			reset();
		}

		public void reset() {
			values.clear();
			values.addAll(cache.items.values());
			index = 0;
		}

		@Override
		public boolean hasNext() {
			return index < values.size();
		}

		@Override
		public InternalPluginService next() {
			return (InternalPluginService) values.get(index++);
		}
	}
}
