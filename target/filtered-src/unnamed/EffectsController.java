package unnamed;

import android.content.Context;
import android.media.audiofx.AudioEffect;
import android.util.Log;

import java.util.UUID;

public final class EffectsController {
	
	private static PlatformEffect[] effects = {
		new PlatformFx(),
	};

	/**
	 * Computed once at class load. Anything thrown while querying leaves it false.
	 */
	public static final boolean platformFxAvailable;
	static {
		boolean fxAvailable = false;
		try {
			final UUID wantedUuid = UUID.fromString("09e8ede0-ddde-11db-b4f6-0002a5d5c51b");

			final AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
			if (descriptors != null) {
				for (final AudioEffect.Descriptor descriptor : descriptors) {
					if (descriptor != null) {
						if (wantedUuid.equals(descriptor.type)) {
							fxAvailable = true;
						}

						for (final PlatformEffect effect : effects) {
							// Once an effect is supported it is not checked again, so later
							// descriptors cannot reset it.
							if (!effect.isSupported() && effect.checkDescriptor(descriptor)) {
								Log.w("EffectsController", "Detected Platform fx: " + effect.getName());
							}
						}
					}
				}
			}

		} catch (Throwable e) {
			Log.e("EffectsController", "", e);
		}
		platformFxAvailable = fxAvailable;
	}


	private static int currentSession;


	public static synchronized void setAudioSession(final Context context, final int sessionId) {
		// Repeating the same session id does nothing, which avoids releasing and re-attaching
		// every effect.
		if (currentSession != sessionId) {
			currentSession = sessionId;
			for (final PlatformEffect effect : effects) {
				if (effect.isSupported()) {
					effect.attachSession(context, sessionId);
				}
			}
		}
	}

	public static synchronized void releaseSession(final Context context) {
		for (final PlatformEffect effect : effects) {
			if (effect.isSupported()) {
				effect.releaseEffect(context);
			}
		}
		// Resetting to 0 makes the next setAudioSession attach even when it passes the previous
		// id.
		currentSession = 0;
	}

	/**
	 * Returns 0 when unsupported, 1 when enabled, and 2 when supported but disabled.
	 */
	public static synchronized int getPlatformFxState() {
		final PlatformEffect effect = effects[0];
		if (effect.isSupported()) {
			if (effect.isEnabled()) {
				return 1;
			}
			return 2;
		}
		return 0;
	}

	public static synchronized void setPlatformFxEnabled(final Context context, final boolean enabled) {
		final PlatformEffect effect = effects[0];
		effect.setEnabled(context, enabled);
	}

	public static synchronized void showPlatformFxPanel(final Context context) {
		final PlatformEffect effect = effects[0];
		if (effect.isSupported()) {
			effect.showControlPanel(context);
		}
	}
}
