/*
 * Builds the album art settings screen and its clear-cache dialog. populatePreferences binds each
 * album art key to a small listener object holding this helper, so those listeners can reach the
 * activity, the message bus and showClearCacheDialog. When the positive button is clicked, the
 * dialog retitles the same dialog it belongs to. A worker thread then clears the art cache and
 * posts a bus message. Finally, the completion message is sent back through mainHandler.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.SystemClock;

import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class AlbumArtSettingsHelper extends SettingsHelperBase {
	public AlbumArtSettingsHelper(@NonNull SettingsActivity activity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int preferencesId, @Nullable Bundle savedInstanceState) {
		super(activity, preferenceHost, preferencesId, savedInstanceState);
	}

	@Override
	protected final void populatePreferences() {
		// findPreference returns null for a key that is not on the loaded screen, so each key here
		// must exist in the preference XML or this call throws.
		this.preferenceScreen.findPreference("download_album_art").setOnPreferenceChangeListener(new DownloadAlbumArtListener(this));
		this.preferenceScreen.findPreference("download_artist_art").setOnPreferenceChangeListener(new DownloadArtistArtListener(this));
		this.preferenceScreen.findPreference("clear_aa_cache").setOnPreferenceClickListener(new ClearAaCacheListener(this));
		this.preferenceScreen.findPreference("prefer_downloaded_aa").setOnPreferenceChangeListener(new PreferDownloadedAaListener(this));
		this.preferenceScreen.findPreference("aa_download_hd").setOnPreferenceClickListener(new DownloadHdListener(this));
		this.preferenceScreen.findPreference("aa_8888").setOnPreferenceChangeListener(new Aa8888Listener(this));
		this.preferenceScreen.findPreference("aa_force_default").setOnPreferenceChangeListener(new ForceDefaultAaListener(this));
		this.preferenceScreen.findPreference("aa_hi_res_for_apis").setOnPreferenceChangeListener(new HiResForApisListener(this));
		this.preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new RestoreDefaultsListener(this));
		this.preferenceScreen.findPreference("reset_negative_aa_status").setOnPreferenceClickListener(new ResetNegativeAaListener(this));
	}

	protected final void showClearCacheDialog() {
		AlertDialogWrapper.Builder b = new AlertDialogWrapper.Builder(this.settingsActivity);
		b.setTitle(2131231024);
		b.setMessage(2131231025);
		b.setDismissOnPositive();
		b.setPositiveButton(2131230901, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface di, int which) {
				// The click listener receives the dialog built above; casting it lets this handler
				// update that same dialog's title and message as the work proceeds.
				final AlertDialogWrapper dialog = (AlertDialogWrapper)di;
				dialog.setTitle(AlbumArtSettingsHelper.this.getString2(2131231148));
				// Clears the cache off the UI thread, then reports completion in the dialog
				new Thread(new Runnable() {
					@Override
					public final void run() {
						// Runs on the new thread, so this half-second wait and the cache clearing
						// do not block the UI thread.
						SystemClock.sleep(500L);
						AppUtils.clearArtCache();
						MessageBus.MessageBusHelper.getBus(AlbumArtSettingsHelper.this.settingsActivity, 2131558748).postAsync(2131558460, 0, 0, null);
						// The message is set through mainHandler rather than from this worker
						// thread, because Android dialogs must be updated on the thread that owns
						// their views.
						AlbumArtSettingsHelper.this.mainHandler.post(new Runnable() {
							@Override
							public final void run() {
								dialog.setMessage(AlbumArtSettingsHelper.this.getString2(2131231519));
							}
						});
					}
				}).start();
			}
		});
		b.setNegativeButton(2131230853, null);
		b.create().show();
	}
}
