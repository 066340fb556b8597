/*
 * Holds one plugin's description as parsed from its app's XML. The display name is resolved from a
 * string resource id when one is set, and otherwise from the plain name.
 */
package unnamed;

import android.content.Context;

import java.io.Serializable;

import org.eclipse.jdt.annotation.NonNull;

public final class PluginInfo implements Serializable {
	private static final long serialVersionUID = 7107637712975986556L;

	public String name;

	public String uniqueName;

	public String author;

	public String description;

	public String label;

	/**
	 * -1 means unset or unknown.
	 */
	public int pluginType;

	public String libName;

	/**
	 * If set, relative to the app's data directory.
	 */
	public String libBasePath;

	public boolean hidden;

	/**
	 * Nonzero only when parsed with skipChecks; 0 means use name.
	 */
	public int nameResId;

	public int authorResId;

	public int descriptionResId;

	/**
	 * Library path in filesystem.
	 */
	public String libPath;

	public boolean unusedFlag;

	public final @NonNull String getLocalizedName(Context ctx) {
		if( nameResId != 0 ){
			return UiUtils.emptyIfNull(ctx.getString(nameResId));
		}else{
			return UiUtils.assertNonNull(name);
		}
	}

	@Override
	public final String toString() {
		return name;
	}
}
