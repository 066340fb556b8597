package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity;
import com.lanvobex.audioplayer.preference.SettingsActivity;

final class HeadersSettingsHelper$2 implements Preference.OnPreferenceClickListener 
{
    final HeadersSettingsHelper helper;

    HeadersSettingsHelper$2(HeadersSettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) 
    {
        SettingsActivityHolder holder = helper.activityState;
        Bundle bundle = new Bundle();
        // This button uses id 8 and the import dialog uses 9. The ids must stay distinct between
        // the two dialogs.
        TextAlertDialogActivity.putButton(bundle, holder.settingsActivity.getString(R.string.kCopyPath), 8);
        // The message embeds the settings file path.
        TextAlertDialogActivity.showAlertForResult(holder.settingsActivity, holder.settingsActivity.getString(R.string.kExportSettings), holder.settingsActivity.getString(R.string.kSettingsWillBeStoredTo, new Object[]{SettingsActivity.getSettingsFilePath(holder.settingsActivity)}), bundle);
        // False leaves the click unhandled, so the framework continues with its default handling.
        return false;
    }
}
