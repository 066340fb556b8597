package unnamed;

import org.eclipse.jdt.annotation.Nullable;

@SuppressWarnings("WeakerAccess")
public class StringHolder {
	/**
	 * Holds one string, possibly null, fixed at construction.
	 */
	public StringHolder(String s) {
		this.value = s;
	}
	@Nullable
	public final String value;  // set by constructor
}
