package unnamed;

import android.preference.TwoStatePreference;

final class DvcEnableConfirmTask implements Runnable {

    final DvcEnabledChangeListener parent;

    DvcEnableConfirmTask(DvcEnabledChangeListener parent) {
        this.parent = parent;
    }

    /**
     * setChecked does not call the change listener, so confirming does not open the dialog a
     * second time.
     */
    @Override
    public final void run() {
        ((TwoStatePreference) this.parent.owner.host.findPreference("dvc_enabled")).setChecked(true);
        this.parent.owner.onDvcEnabled();
    }
}
