package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.util.Log;

import java.util.UUID;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Wraps one platform AudioEffect for a session and persists the enabled state under
 * getPreferenceKey().
 */
public abstract class PlatformEffect {
	
	protected boolean enabled;
	protected boolean supported;
	protected int sessionId;
	protected AudioEffect effect;


	public final boolean isSupported() {
		return supported; 
	}

	public boolean checkDescriptor(final AudioEffect.Descriptor descriptor) {
		if (descriptor.uuid != null && descriptor.uuid.equals(getTypeUuid())) {
			supported = true;
		} else {
			supported = false;
		}
		return supported;
	}
	
	@NonNull
	public abstract String getName();

	public void releaseEffect(final Context context) {
		if (effect != null) {
			try {
				// Disable and release are caught separately, so release still runs if disabling
				// throws.
				if (effect.getEnabled()) {
					effect.setEnabled(false);
				}
			} catch (Exception e) {
				Log.e("BasePlatformFx", "", e);
			}
			try {
				effect.release();
			} catch (Exception e) {
				Log.e("BasePlatformFx", "", e);
			}
			// Clearing the effect makes isEnabled false, and the next enable creates a fresh
			// effect.
			effect = null;
			enabled = false;
		}
	}

	public final void attachSession(final Context context, final int sessionId) {
		// Releases the old session's effect first, so a new one is created for the new sessionId.
		releaseEffect(context);
		this.sessionId = sessionId;
		
		final SharedPreferences prefs = (SharedPreferences) context.getApplicationContext().getSystemService("__SharedPrefs");
		// A missing preferences service counts as disabled.
		final boolean enabled = prefs != null ? prefs.getBoolean(getPreferenceKey(), false) : false;
		
		setEnabled(context, enabled);
	}

	public void setEnabled(final Context context, final boolean enabled) {
		if (supported) {
			try {
				// An effect is created only when enabling. An existing effect is updated even when
				// disabling.
				if (effect == null && enabled) {
					effect = createEffect();
					updateEffect();
				} else if (effect != null) {
					updateEffect();
				}
				this.enabled = enabled;
			} catch (Exception e) {
				this.enabled = false;

				Log.e("BasePlatformFx", "", e);
			}

			// Stores the resulting state, not the requested one, so a failed enable is saved as
			// false.
			final SharedPreferences prefs = (SharedPreferences) context.getApplicationContext().getSystemService("__SharedPrefs");
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(getPreferenceKey(), this.enabled);
				editor.commit();
			}
		}
	}

	public boolean isEnabled() {
		return effect != null && enabled;
	}


	protected abstract void updateEffect();
	protected abstract AudioEffect createEffect();
	@NonNull
	public abstract UUID getTypeUuid();
	@NonNull
	public abstract String getPreferenceKey();
	public void showControlPanel(Context context) {};
}
