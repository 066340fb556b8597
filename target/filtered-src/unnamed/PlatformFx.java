package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.util.Log;

import com.lanvobex.audioplayer.BaseActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.util.UUID;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Works through broadcast intents to an external control panel instead of an AudioEffect object.
 * The overridden setEnabled and releaseEffect never reach createEffect or updateEffect.
 */
public final class PlatformFx extends PlatformEffect {

	@NonNull
	private static final UUID typeUuidPrimary = UUID.fromString("0634f220-ddd4-11db-a0fc-0002a5d5c51b");
	@NonNull
	private static final UUID typeUuidSecondary = UUID.fromString("37cc2c00-dddd-11db-8577-0002a5d5c51b");
	@NonNull
	private static final UUID typeUuidTertiary = UUID.fromString("46D279D9-9BE7-453D-9D7C-EF937F675587");


	@Override
	@NonNull
	public final UUID getTypeUuid() {
		return typeUuidPrimary;
	}
	
	@Override
	@NonNull
	public final String getPreferenceKey() {
		return "platform_fx_enabled";
	}

	
	@Override
	@NonNull
	public final String getName() {
		return "MFX";
	}


	@Override
	public final boolean checkDescriptor(final AudioEffect.Descriptor descriptor) {
		// Matches the descriptor's type against any of three UUIDs.
		if (descriptor.type != null && (descriptor.type.equals(typeUuidPrimary) || descriptor.type.equals(typeUuidSecondary) || descriptor.type.equals(typeUuidTertiary))) {
			supported = true;
		} else {
			supported = false;
		}
		return supported;
	}
	
	
	@Override
	public final void setEnabled(final Context context, final boolean enabled) {
		if (supported) {
			// Repeating the current state does nothing, so no duplicate broadcast, preference
			// write or bus post happens.
			if (enabled != this.enabled) { 
				// Enabling requires allow_platform_fx; disabling is always allowed.
				if ((TypedPrefs.allow_platform_fx && enabled) || !enabled) {
					try {
						broadcastSession(context, enabled);
						// Set only after the broadcast succeeds. On failure, false is stored and
						// posted.
						this.enabled = enabled;
					} catch (Exception e) { 
						this.enabled = false;

						Log.e("PlatformFx", "", e);
					}

					final SharedPreferences prefs = (SharedPreferences) context.getApplicationContext().getSystemService("__SharedPrefs");
					if (prefs != null) {
						final SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean(getPreferenceKey(), this.enabled);
						editor.commit();
					}

					final MessageBus bus = MessageBus.MessageBusHelper.findBus(context, R.id.main);
					if (bus != null) {
						bus.post(PlatformFx.this, R.id.state_mfx, 1, 0, null);
					}
				}
			}
		}
	}

	private void broadcastSession(final Context context, final boolean enabled) {
		final Intent intent = new Intent(enabled ? AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION : AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
		intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
		intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
		// This is the sessionId set by the last attachSession, or 0 before any attach.
		intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
		
		context.sendBroadcast(intent);
	}


	@Override
	public final void releaseEffect(final Context context) {
		// Sends a close only if a session was opened. Preferences are not written, so
		// attachSession can re-enable from the stored value.
		if (supported && enabled) {
			broadcastSession(context, false);
			enabled = false;
		}
	}


	@Override
	protected final void updateEffect() {
		throw new RuntimeException("not implemented");
	}


	@Override
	protected final AudioEffect createEffect() {
		throw new RuntimeException("not implemented");
	}
	
	
	@Override
	public final void showControlPanel(final Context context) {
		if (supported) {
			try {
				// Opens the session before showing the panel. If allow_platform_fx is off, the
				// panel still opens without it.
				setEnabled(context, true); // auto enable
				
				final Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
				intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getApplicationInfo().packageName);
				intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
				// The session extra is left out while no session is attached.
				if (sessionId != 0) {
					intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
				}

				Context ctx = BaseActivity.getCurrentActivity();
				if (ctx == null) {
					ctx = context;
				}
				
				// A non-Activity context cannot start an activity without FLAG_ACTIVITY_NEW_TASK.
				if (ctx instanceof Activity) {
					((Activity) ctx).startActivityForResult(intent, 0);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ctx.startActivity(intent);
				}

			} catch (Exception e) {
				Log.e("PlatformFx", "", e);
			}
		}
	}
	
	@Override
	public final boolean isEnabled() {
		// There is no AudioEffect object here, so the flag alone is the state.
		return enabled;
	}

}
