package common;

import com.lanvobex.audioplayer.R;

/**
 * Styleable arrays under the names of the older callers; each is the generated R.styleable array.
 */
public final class StyleAttrs {
	private StyleAttrs() {
	}

	public static final int[] BusDisabledForStateBehavior = R.styleable.BusDisabledForStateBehavior;
	public static final int[] BusSelectablePopupButtonLayout = R.styleable.BusSelectablePopupButtonLayout;
	public static final int[] POWER_LIST = R.styleable.PowerList;
	public static final int[] T = R.styleable.T;
	public static final int[] fastTextView = R.styleable.FastTextView;
	/** The media browser's category icons: one theme attribute each (CategoryNode.getIconRes is the index) */
	public static final int[] BROWSER_ATTRS = {android.R.attr.icon};
	public static final int[] licenseStatusPref = R.styleable.LicenseStatusPref;
}
