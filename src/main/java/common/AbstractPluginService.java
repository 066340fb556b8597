package common;

import android.content.Context;

import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Base of the decoder and output plugin services: the service NativePluginManager builds for a
 * native plugin, with the icons and capabilities the DSP info line and the player read from it.
 */
public abstract class AbstractPluginService extends InternalPluginService {

	public AbstractPluginService(Context context, @NonNull NativePluginInfo info) {
		super(context, info);
	}

	/** @return the plugin's small icon, 0 for none */
	public int getIconRes() {
		return 0;
	}

	/** @return the plugin's icon in the small notification size; the small one unless a plugin has its own */
	public int getSmallIconRes() {
		return getIconRes();
	}

	/** @return the plugin's large icon; the small one unless a plugin has its own */
	public int getLargeIconRes() {
		return getIconRes();
	}

	/** @return true if the icon keeps its own colors and is drawn untinted */
	public boolean shouldSkipTint() {
		return false;
	}

	/** @return true if tracks opened by this plugin can be seeked */
	public boolean isSeekable() {
		return false;
	}

	/** @return true if the player falls back to this output when the selected one fails */
	public boolean isFallbackOutput() {
		return false;
	}

	/** @return true if this output is the one a route plays through unless another is chosen */
	public boolean isDefaultOutput() {
		return false;
	}

	/** @return true if the plugin can run on this device */
	public boolean isSupported() {
		return false;
	}
}
