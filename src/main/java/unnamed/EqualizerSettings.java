/*
 * Sets up the equalizer and audio options screen. Each row gets a listener class that opens a
 * confirmation dialog, resets presets or leads to a restart notice, and platform-effect rows are
 * disabled when the device lacks them. Those listeners call back into the package-private and
 * protected methods here, so these methods are the screen's shared actions. Preset resets reach
 * the app's content provider in-process to get its writable database and then rewrite the
 * defaults. The volume-levels summary and the volume popup row are also recomputed here after a
 * change.
 */
package unnamed;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.TwoStatePreference;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.NumberListPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.RestProvider;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class EqualizerSettings extends SettingsHelperBase {

    public EqualizerSettings(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost host,
                             int resId, @Nullable Bundle savedInstanceState) {
        super(settingsActivity, host, resId, savedInstanceState);
    }

    @Override
    protected final void populatePreferences() {
        Preference preference = this.host.findPreference("reset_eq_presets");
        // This listener only opens a confirmation dialog; the reset itself runs later from
        // resetEqPresets.
        preference.setOnPreferenceClickListener(new ResetEqClickListener(this));

        preference = this.host.findPreference("reset_reverb_presets");
        preference.setOnPreferenceClickListener(new ResetReverbClickListener(this));

        NumberListPreference listPreference = (NumberListPreference) this.host.findPreference("volume_levels");
        updateVolumeLevelsSummary(listPreference);
        // The listener keeps the typed NumberListPreference so it can write the value and refresh
        // this summary later.
        listPreference.setOnPreferenceChangeListener(new VolumeLevelChangeListener(this, listPreference));

        preference = findPreference2("volume_popup");
        // Only on Android 5.0 (API 21) is the popup row driven by the volume-levels setting; other
        // versions leave it as declared.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            updateVolumePopup(preference);
        }

        preference = this.host.findPreference("dsp_border_gain");
        // Changing this row only triggers the inherited notice listener.
        preference.setOnPreferenceChangeListener(this.noticeListener);

        preference = this.host.findPreference("dvc_enabled");
        // Without platform effects the row gets no listener; it is disabled and labelled
        // unavailable, so it cannot be toggled.
        if (EffectsController.platformFxAvailable) {
            preference.setOnPreferenceChangeListener(new DvcEnabledChangeListener(this));
        } else {
            preference.setSummary(R.string.platform_unavailable);
            preference.setEnabled(false);
        }

        preference = this.host.findPreference("allow_platform_fx");
        // Same pattern as above, but availability is checked at runtime against the activity.
        if (PlatformFxSupport.isAvailable(this.settingsActivity)) {
            preference.setOnPreferenceChangeListener(new PlatformFxChangeListener(this));
        } else {
            preference.setSummary(R.string.platform_unavailable);
            preference.setEnabled(false);
        }

        preference = this.host.findPreference("restore_defaults");
        preference.setOnPreferenceClickListener(new RestoreDefaultsClickListener(this));
    }

    /**
     * Package-private so ResetEqClickListener can call it. The wipe is wrapped in the runnable
     * handed to the dialog, so the click alone deletes nothing.
     */
    final void confirmResetEqPresets() {
        showDialog(this.settingsActivity.getString(R.string.reset_eq_presets),
                this.settingsActivity.getString(R.string.wipe_eq_presets),
                this.settingsActivity.getString(R.string.ok),
                this.settingsActivity.getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public final void run() {
                        resetEqPresets();
                    }
                });
    }

    /**
     * Reverb counterpart of confirmResetEqPresets, called from ResetReverbClickListener.
     */
    protected final void confirmResetReverbPresets() {
        showDialog(this.settingsActivity.getString(R.string.reset_reverb_presets),
                this.settingsActivity.getString(R.string.wipe_reverb_presets),
                this.settingsActivity.getString(R.string.ok),
                this.settingsActivity.getString(R.string.cancel),
                new Runnable() {
                    @Override
                    public final void run() {
                        resetReverbPresets();
                    }
                });
    }

    protected final void resetEqPresets() {
        // The provider object must live in this process, because getLocalContentProvider returns
        // it only in that case; the cast then exposes the provider's database helper.
        ContentProviderClient acquireContentProviderClient =
                this.settingsActivity.getContentResolver()
                        .acquireContentProviderClient(RestLibrary.get(this.settingsActivity).authority);
        SQLiteDatabase database = ((RestProvider) acquireContentProviderClient.getLocalContentProvider())
                .getWritableDatabase();
        acquireContentProviderClient.release();
        // The default EQ presets are written into the provider's own database, so other readers of
        // that provider see them.
        EqPresets.insertDefaultPresets(this.settingsActivity, database);
    }

    protected final void resetReverbPresets() {
        ContentProviderClient acquireContentProviderClient =
                this.settingsActivity.getContentResolver()
                        .acquireContentProviderClient(RestLibrary.get(this.settingsActivity).authority);
        SQLiteDatabase database = ((RestProvider) acquireContentProviderClient.getLocalContentProvider())
                .getWritableDatabase();
        acquireContentProviderClient.release();
        ReverbPresetProvider.resetPresets(this.settingsActivity, database);
    }

    /**
     * Shared by DvcEnabledChangeListener and DvcEnableConfirmTask, so both enable paths end with
     * the same restart notice.
     */
    protected final void onDvcEnabled() {
        showRestartNotice();
    }

    /**
     * Static so VolumeLevelApplyTask can call it after a change. The row is always disabled. Any
     * stored level count above zero forces it checked with the "disabled" summary, and 0 leaves it
     * unchecked with the "enabled" summary. For example, 15 levels gives a checked row.
     */
    protected static void updateVolumePopup(Preference preference) {
        preference.setEnabled(false);
        if (TypedPrefs.volume_levels > 0) {
            preference.setSummary(R.string.volume_popup_disabled);
            ((TwoStatePreference) preference).setChecked(true);
            return;
        }
        preference.setSummary(R.string.volume_popup_enabled);
        ((TwoStatePreference) preference).setChecked(false);
    }

    /**
     * Writes the row's summary from the list's current value, where 0 means the platform's own
     * step count.
     */
    protected final void updateVolumeLevelsSummary(NumberListPreference numberListPreference) {
        String coreString;
        int value = numberListPreference.value;
        // 0 means the platform's own number of volume steps
        if (value == 0) {
            // Example: if STREAM_MUSIC's maximum volume is 15, the value becomes 16 because the
            // zero level is counted too, and the summary shows the platform-default text with 16.
            value = ((AudioManager)
                    this.settingsActivity.getSystemService(Context.AUDIO_SERVICE))
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC) + 1;
            coreString = this.settingsActivity.getString(R.string.platform, getString2(R.string.platform_default),
                    Integer.valueOf(value));
        } else {
            // Any explicit choice, for example 20, is shown as the plain number "20".
            coreString = String.valueOf(value);
        }
        // The final summary puts the core string into the volume-levels label through
        // UiUtils.formatOne.
        numberListPreference.setSummary(UiUtils.formatOne(getString2(R.string.volume_levels), coreString));
    }

}
