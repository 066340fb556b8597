/*
 * Settings helper for the tags screen. Enabling cue processing starts a fast directory scan at
 * once. Disabling cues or changing the tag encoding is first refused, and a confirmation dialog
 * gets a Runnable that writes the value by hand and starts a scan. Restoring defaults resets the
 * screen from the tags XML with a runnable that starts a fast scan. Each action holds its
 * listener, and each listener holds the helper, which gives access to the activity and the screen.
 */
package unnamed;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.text.Html;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.ListPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class TagsSettingsHelper extends SettingsHelperBase
{
    public TagsSettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int prefs_id , @Nullable Bundle fragmentArguments)
    {
        super(settingsActivity, preferenceHost, prefs_id, fragmentArguments);
    }

    @Override
    protected final void populatePreferences()
    {
        // Each of these three keys is used without a null check and must exist in the tags XML.
        preferenceScreen.findPreference("process_cues").setOnPreferenceChangeListener(new ProcessCuesChangeListener(this));
        preferenceScreen.findPreference("tag_encoding").setOnPreferenceChangeListener(new TagEncodingChangeListener(this));
        preferenceScreen.findPreference("restore_defaults").setOnPreferenceClickListener(new RestoreTagDefaultsClickListener(this));
    }

    static final class ProcessCuesChangeListener implements Preference.OnPreferenceChangeListener 
    {
        final TagsSettingsHelper helper;

        ProcessCuesChangeListener(TagsSettingsHelper helper) 
        {
            this.helper = helper;
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) 
        {
            boolean result = true;
            // Turning cues off returns false, so the switch keeps its old state until
            // DisableCuesAction sets it. Turning cues on is accepted at once and rescans.
            if(!(Boolean)newValue) 
            {
                // The dialog gets a title, an HTML-formatted message, two button labels and the
                // action; newValue is captured so the action can apply it later.
                this.helper.showDialog(this.helper.settingsActivity.getString(R.string.kDisableCuesAlertTitle), Html.fromHtml(this.helper.settingsActivity.getString(R.string.kDisableCuesAlertMessage)), this.helper.settingsActivity.getString(R.string.kLeave), this.helper.settingsActivity.getString(R.string.kCancel), new DisableCuesAction(this, newValue));
                result = false;
            }
            else 
            {
                // Example: switching cues from off to on returns true, so the framework stores
                // true and the fast scan starts right away.
                ScanDispatcherService.scanDirsFast(this.helper.settingsActivity, "pref process_cues", false, false);
            }

            return result;
        }
    }

    /**
     * Applies the change that ProcessCuesChangeListener refused: it checks the switch by hand, then starts
     * a fast directory scan.
     */
    static final class DisableCuesAction implements Runnable
    {
        final ProcessCuesChangeListener parent;
        /**
         * Always Boolean false, since the listener creates this action only for a false value.
         */
        final Object newValue;
        
        DisableCuesAction(ProcessCuesChangeListener parent, Object newValue) 
        {
            this.parent = parent;
            this.newValue = newValue;
        }

        @Override
        public final void run() 
        {
            ((SwitchPreference)this.parent.helper.preferenceScreen.findPreference("process_cues")).setChecked((Boolean)this.newValue);
            // setChecked above stores false first, so the scan starts with cues already off.
            ScanDispatcherService.scanDirsFast(this.parent.helper.settingsActivity, "pref process_cues", false, false);
        }
    }

    static final class TagEncodingChangeListener implements Preference.OnPreferenceChangeListener 
    {
        final TagsSettingsHelper helper;

        TagEncodingChangeListener(TagsSettingsHelper helper) 
        {
            this.helper = helper;
        }

        @Override
        public final boolean onPreferenceChange(Preference preference, Object newValue) 
        {
            // The title is the app name and the message is parsed as HTML; newValue is captured
            // for TagEncodingAction.
            this.helper.showDialog(this.helper.settingsActivity.getString(R.string.kAppName), Html.fromHtml(this.helper.settingsActivity.getString(R.string.kTagEncodingAlertMessage)), this.helper.settingsActivity.getString(R.string.kLeave), this.helper.settingsActivity.getString(2131230929), new TagEncodingAction(this, newValue));
            // This always returns false. The new encoding is stored only when the dialog runs
            // TagEncodingAction.
            return false;
        }
    }

    /**
     * Applies the encoding that TagEncodingChangeListener refused.
     */
    static final class TagEncodingAction implements Runnable
    {
        final TagEncodingChangeListener parent;
        /**
         * The String entry value that was picked in the list.
         */
        final Object newValue;

        TagEncodingAction(TagEncodingChangeListener parent, Object newValue)
        {
            this.parent = parent;
            this.newValue = newValue;
        }

        @Override
        public final void run()
        {
            ((ListPreference)parent.helper.preferenceScreen.findPreference("tag_encoding")).setValue((String)newValue);
            // The list value is stored first, then the default charset is switched, then the scan
            // starts, so the charset is set before scanning begins.
            Charsets.setDefaultCharset((String)newValue);
            // This uses startDirScan with its own flag set, while the other paths in this file
            // call scanDirsFast.
            ScanDispatcherService.startDirScan(parent.helper.settingsActivity, "pref tag_encoding", false, false, true, false);
        }
    }

    static final class RestoreTagDefaultsClickListener implements Preference.OnPreferenceClickListener 
    {
        final TagsSettingsHelper helper;

        RestoreTagDefaultsClickListener(TagsSettingsHelper helper) 
        {
            this.helper = helper;
        }

        @Override
        public final boolean onPreferenceClick(Preference preference) 
        {
            // Defaults come from the tags XML; RescanAction is handed to resetToDefaults.
            helper.resetToDefaults(R.xml.local_res_for_tags_settings, null, new RescanAction(this));
            return true;
        }
    }

    static final class RescanAction implements Runnable
    {
        final RestoreTagDefaultsClickListener parent;

        RescanAction(RestoreTagDefaultsClickListener parent)
        {
            this.parent = parent;
        }

        @Override
        public final void run()
        {
            // Passes its own reason string, pref restore, so this scan is labelled apart from the
            // ones started by cue changes.
            ScanDispatcherService.scanDirsFast(parent.helper.settingsActivity, "pref restore", false, false);
        }
    }
}
