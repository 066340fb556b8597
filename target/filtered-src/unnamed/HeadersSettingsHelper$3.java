package unnamed;

import android.os.Bundle;
import android.preference.Preference;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity;
import com.lanvobex.audioplayer.preference.SettingsActivity;

final class HeadersSettingsHelper$3 implements Preference.OnPreferenceClickListener 
{
    final HeadersSettingsHelper helper;

    HeadersSettingsHelper$3(HeadersSettingsHelper helper) 
    {
        this.helper = helper;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) 
    {
        SettingsActivityHolder holder = helper.activityState;
        Bundle bundle = new Bundle();
        // Button id 9 keeps this dialog apart from the export dialog's 8.
        TextAlertDialogActivity.putButton(bundle, holder.settingsActivity.getString(R.string.kAppImportSettingsTitle), 9);
        StringBuilder builder = new StringBuilder();
        if(Application.flavor == Application.FLAVOR_FREE)
        {
            builder.append(holder.settingsActivity.getString(R.string.kFreeImportSettings)).append("\n\n");
        }
        // In the free flavor the text becomes the free notice, a blank line, then the message with
        // the file path. Other flavors show only the message with the path.
        StringBuilder builder1 = builder.append(holder.settingsActivity.getString(R.string.kImportSettingsDoesntClear, new Object[]{SettingsActivity.getSettingsFilePath(holder.settingsActivity)}));
        TextAlertDialogActivity.showAlertForResult(holder.settingsActivity, holder.settingsActivity.getString(R.string.kAppImportSettings), builder1.toString(), bundle);
        // False leaves the click unhandled, so the framework continues with its default handling.
        return false;
    }
}
