package support;

import android.content.Context;

import com.lanvobex.audioplayer.plugin.SkinInfo;

/**
 * Theme state that knows the skin in use; the activities take their theme id from skinInfo.
 */
public abstract class SkinnedAppState extends ThemeState {
	public SkinInfo skinInfo;

	public SkinnedAppState(Context context) {
		super(context);
	}
}
