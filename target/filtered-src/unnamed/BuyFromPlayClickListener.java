package unnamed;

final class BuyFromPlayClickListener implements android.preference.Preference.OnPreferenceClickListener {

    final BuySettings owner;

    BuyFromPlayClickListener(BuySettings buysettings) {
        this.owner = buysettings;
    }

    @Override
    public final boolean onPreferenceClick(android.preference.Preference preference) {
        // Purchase goes through the store app. The click is reported as handled.
        this.owner.settingsActivity.openGooglePlay();
        return true;
    }
}
