package unnamed;

import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;

public abstract class HostActivityBase {
	/**
	 * Returns null when no view has the given ID.
	 */
	@Nullable
	public abstract View findViewById(@IdRes int id);

	public abstract boolean isFinishing();
}
