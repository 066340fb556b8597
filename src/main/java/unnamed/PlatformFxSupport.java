package unnamed;

import android.content.Context;
import android.media.audiofx.AudioEffect;

/**
 * Whether the platform's own audio effects can be used on this device.
 */
public final class PlatformFxSupport {
	private PlatformFxSupport() {
	}

	/** True when the platform reports at least one audio effect */
	public static boolean isAvailable(Context context) {
		try {
			final AudioEffect.Descriptor[] effects = AudioEffect.queryEffects();
			return effects != null && effects.length > 0;
		} catch (Throwable t) {
			return false;
		}
	}
}
