package unnamed;

// Small hash-slot cache that reuses String instances for equal char ranges
public final class StringInterner {
	/**
	 * Must stay a power of two, because the slot index is the hash masked with length minus one.
	 */
	private final static int CAPACITY     = 512;

	private final String cache[] = new String[CAPACITY];

	// returns the cached String equal to the given chars, or a new one that replaces the slot
	public final String intern( final char chars[], final int pos, final int len ) {
		int hash = 0;
		for(int i = pos; i < pos + len; i++)  {
			final char c = chars[i];
			hash = 31*hash + c;
		}
		// Mixes high bits into low ones, since only the low 9 bits pick a slot.
		hash ^= (hash >>> 20) ^ (hash >>> 12);
		hash = hash ^ (hash >>> 7) ^ (hash >>> 4);
		// The mask also makes a negative hash a valid index.
		hash = hash & (cache.length - 1);

		String ret = cache[hash];

		boolean equals = false;
		if( ret != null ) {
			if( ret.length() == len ) {
				equals = true;  // assume ret matches
				for(int i = 0; i < len; i++) {
					final char c = chars[pos + i];
					if( c != ret.charAt(i) ) {
						equals = false;  // doesn't match
						break;
					}
				}
			}
		}

		// A miss evicts the old string, so equal ranges share one instance only until a collision
		// replaces it.
		if (!equals) {
			// slot is empty or holds another string: create a new one and store it
			ret = new String(chars, pos, len);
			cache[hash] = ret;
		}
		return ret;
	}
}
