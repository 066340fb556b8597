package support;

import com.lanvobex.widget.BackButtonHelper.BackButtonHost;

/**
 * An activity that hands its back presses to a BackButtonHelper; the older views find the same helper as a BackButtonHost's.
 */
public interface ActivityEventHost extends BackButtonHost {
	BackButtonHelper getBackButtonHelper();

	@Override default BackButtonHelper getHelper() {
		return getBackButtonHelper();
	}
}
