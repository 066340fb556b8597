package internal;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.EqPresetAssignActivity;
import com.lanvobex.audioplayer.rest.library.UriAndIds;

import unnamed.MessageBus;

/**
 * The assign dialog's buttons: 0 (OK) binds the preset to the checked outputs (and the playing file or its
 * folder), 1 cancels, 2 unassigns it from every output and file; OK and unassign post the preset's update
 * to the data commands. The dialog closes.
 */
public final class PresetClickListener implements View.OnClickListener {
	private final EqPresetAssignActivity activity;
	private final int button;

	public PresetClickListener(EqPresetAssignActivity activity, int button) {
		this.activity = activity;
		this.button = button;
	}

	@Override public void onClick(View v) {
		if (button == 1) {
			activity.setResult(Activity.RESULT_CANCELED);
			activity.collapseDialog();
			return;
		}
		UriAndIds target = activity.mTarget;
		if (button == 0) {
			EqPresetAssignActivity.applyBindings(target.values, checked(R.id.bind_to_speaker), checked(R.id.bind_to_wired),
					checked(R.id.bind_to_bt), checked(R.id.bind_to_usb), checked(R.id.bind_to_other), checked(R.id.for_file_only),
					checked(R.id.for_folder_only), EqPresetAssignActivity.createAssignInfo(activity), true);
		} else {
			EqPresetAssignActivity.applyBindings(target.values, false, false, false, false, false, false, false, null, false);
			target.values.put("__unbind_from_all_track_ids", true);
		}
		MessageBus.MessageBusHelper.getBus(activity, R.id.bus_data_cmd).postNow(activity, R.id.db_update, 0, 0, target);
		activity.setResult(Activity.RESULT_OK);
		activity.collapseDialog();
	}

	private boolean checked(int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}
}
