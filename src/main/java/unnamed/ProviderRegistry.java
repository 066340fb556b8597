/*
 * Registers provider lists by prefix and creates filtered scan loaders.
 */
package unnamed;

import java.util.ArrayList;

public interface ProviderRegistry {
	void register(String prefix, ArrayList providers);
	ScanListener createLoader(ScanListener.Filter searchFilter);
}
