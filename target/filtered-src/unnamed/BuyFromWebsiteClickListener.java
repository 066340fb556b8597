package unnamed;

final class BuyFromWebsiteClickListener implements android.preference.Preference.OnPreferenceClickListener {

    final BuySettings owner;

    BuyFromWebsiteClickListener(BuySettings buysettings) {
        this.owner = buysettings;
    }

    @Override
    public final boolean onPreferenceClick(android.preference.Preference preference) {
        // Opens the fixed purchase page address through the activity. The click is reported as
        // handled.
        this.owner.settingsActivity.openUrl("http://store.example/buy-app");
        return true;
    }
}
