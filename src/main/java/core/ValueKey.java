package core;

import android.content.ComponentName;
import android.net.Uri;

/**
 * A test against one value: 0 a component of the package key, 1 a Uri whose path lies under the folder key, 2 the
 * text key itself.
 */
public final class ValueKey implements Source {
	private final String key;
	private final int kind;

	public ValueKey(String key, int kind) {
		this.key = key;
		this.kind = kind;
	}

	@Override public boolean accepts(Object value) {
		if (value == null || key == null) return false;
		switch (kind) {
			case 0: return value instanceof ComponentName && key.equals(((ComponentName) value).getPackageName());
			case 1: {
				String path = value instanceof Uri ? ((Uri) value).getPath() : value.toString();
				return path != null && (path.equals(key) || path.startsWith(key.endsWith("/") ? key : key + "/"));
			}
			default: return key.equals(value.toString());
		}
	}
}
