package common;

import android.util.SparseIntArray;

/**
 * A skin's global options: option resource id to the overlap attribute it sets.
 */
public class OverlapMap extends SparseIntArray {
}
