/*
 * Builds the top-level settings list. It loads a base XML, then reads a separate headers XML. If
 * earlier items exist, the headers go under a limited-access category. It then appends a trailing
 * XML and wires the support, export and import items. The header loader is a small pull parser
 * that turns each header element into a RedirectPreference with title, summary, icon, intent and
 * target fragment. It skips headers flagged hidden_on_free and any other element through
 * skipElement. Export and import each open a TextAlertDialogActivity dialog with one button,
 * tagged 8 or 9.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity;
import com.lanvobex.audioplayer.preference.RedirectPreference;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.SettingsHelperBase;

import java.io.IOException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class HeadersSettingsHelper extends PurchaseSettingsHelper
{
    /**
     * Taken from settingsActivity.resultHandler in the constructor; the export and import
     * listeners reach the activity through it to build their dialogs.
     */
    SettingsActivityHolder activityState;

    public HeadersSettingsHelper(@NonNull SettingsActivity settingsActivity, @NonNull SettingsHelperBase.PreferenceHost preferenceHost, int prefs_id, @Nullable Bundle fragmentArguments)
    {
        super(settingsActivity, preferenceHost, prefs_id, fragmentArguments);
        activityState = settingsActivity.resultHandler;
        // The license check runs only when the helper is created without fragment arguments.
        if(fragmentArguments == null)
        {
            ((Application)settingsActivity.getApplication()).checkLicense(settingsActivity);
        }
    }

    @Override
    protected final void populatePreferences()
    {
        // This helper loads its own XML and only then reads the screen, because the host has no
        // preference screen until a resource has been added.
        host.addPreferencesFromResource(R.xml.h_local_res_for_headers_settings);
        preferenceScreen = UiUtils.assertNonNull(host.getPreferenceScreen());
        refreshPreferences();
        // An optional marketing_pref item is removed before the item count is checked, so it never
        // causes the category to be created.
        Preference marketingPref = preferenceScreen.findPreference("marketing_pref");
        if(marketingPref != null)
        {
            preferenceScreen.removePreference(marketingPref);
        }
        PreferenceGroup root = preferenceScreen;
        // If items remain, the headers go into a new limited-access category appended after them;
        // on an empty screen they are added straight to the root. Example: with two items left,
        // the screen shows item, item, then the category holding the headers.
        if(preferenceScreen.getPreferenceCount() > 0)
        {
            root = new PreferenceCategory(settingsActivity);
            root.setTitle(R.string.kHeader_limitedAccess);
            preferenceScreen.addPreference(root);
        }
        loadHeadersFromXml(settingsActivity, root);
        // The trailing items are added after the headers so they appear below them, and the
        // support, export and import items are looked up only after this load.
        host.addPreferencesFromResource(R.xml.local_res_for_headers_settings_after);
        preferenceScreen.findPreference("other");
        // get_support is optional and gets a listener only when present, while the results of
        // findPreference2 for export and import are used without a null check.
        Preference getSupportPref = preferenceScreen.findPreference("get_support");
        if(getSupportPref != null)
        {
            getSupportPref.setOnPreferenceClickListener(new GetSupportClickListener(this));
        }
        Preference exportPref = findPreference2("settings_export");
        exportPref.setOnPreferenceClickListener(new ExportSettingsClickListener(this));
        Preference importPref = findPreference2("settings_import");
        importPref.setOnPreferenceClickListener(new ImportSettingsClickListener(this));
    }

    private static void loadHeadersFromXml(Context ctx, PreferenceGroup root)
    {
        // Declared outside the try so the finally block can close the parser even when parsing
        // stops part way.
        XmlResourceParser parser = null;
		try
		{
			Resources res = ctx.getResources();
			parser = res.getXml(R.xml.limited_access_headers);
			AttributeSet attrs = Xml.asAttributeSet(parser);
			int type;
			// Skips prolog and comments up to the first start tag. A root other than
			// preference-headers throws a RuntimeException, which the catch below only logs.
			while((type = parser.next()) != XmlPullParser.END_DOCUMENT && type != XmlPullParser.START_TAG) {}
			String nodeName = parser.getName();
			if(!"preference-headers".equals(nodeName))
			{
				throw new RuntimeException("XML document must start with <preference-headers> tag; found" + nodeName + " at " + parser.getPositionDescription());
			}
			// One Bundle collects extras across headers. It is replaced only after a header that
			// put something in it, so an empty Bundle carries over to the next header.
			Bundle curBundle = null;
			int outerDepth = parser.getDepth();
			// Runs until the end tag that closes the root. Deeper end tags and text are ignored,
			// and nested elements are consumed by skipElement, so each pass handles the start tag
			// of a direct child.
			while((type = parser.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth))
			{
				if(type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT)
				{
					continue;
				}
				nodeName = parser.getName();
				if("header".equals(nodeName))
				{
					// The TypedArray has to be recycled on both paths, which is why recycle is
					// called before skipElement on the hidden path and again after the icon is
					// read.
					TypedArray sa = ctx.obtainStyledAttributes(attrs, R.styleable.af);
					if(sa.getBoolean(R.styleable.af_hidden_on_free, false))
					{
						sa.recycle();
						skipElement(parser);
						continue;
					}
					
					RedirectPreference header = new RedirectPreference(ctx, null);
					root.addPreference(header);
					// Only string values are used. A non-zero resourceId means the value came from
					// a resource reference, so the id is passed; otherwise the literal string is
					// set. Values of any other type are ignored.
					TypedValue tv = sa.peekValue(R.styleable.af_title);
					if(tv != null && (tv.type == TypedValue.TYPE_STRING))
					{
						if (tv.resourceId != 0) header.setTitle(tv.resourceId);
						else                    header.setTitle(tv.string);
					}
					tv = sa.peekValue(R.styleable.af_summary);
					if(tv != null && (tv.type == TypedValue.TYPE_STRING))
					{
						if (tv.resourceId != 0) header.setSummary(tv.resourceId);
						else                    header.setSummary(tv.string);
					}
					// An icon id of 0 means no icon attribute, so the icon is left unset.
					int iconRes = sa.getResourceId(R.styleable.af_icon, 0);
					if(iconRes != 0)
					{
						header.setIcon(iconRes);
					}
					sa.recycle();
					if(curBundle == null)
					{
						curBundle = new Bundle();
					}
					// Parse all extras and intent data.
					int innerDepth = parser.getDepth();
					// Same depth pattern as the outer loop, bounded by the header's own end tag:
					// extra adds to curBundle, intent sets the preference's intent, and anything
					// else is skipped whole.
					while((type = parser.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || parser.getDepth() > innerDepth))
					{
						if(type == XmlPullParser.END_TAG || type == XmlPullParser.TEXT)
						{
							continue;
						}
						nodeName = parser.getName();
						if(nodeName.equals("extra"))
						{
							// parseBundleExtra reads the current extra's attributes into
							// curBundle, and skipElement then moves the parser past that element's
							// end tag.
							res.parseBundleExtra("extra", attrs, curBundle);
							skipElement(parser);
						}
						else if(nodeName.equals("intent"))
						{
							// Intent.parseIntent reads the whole intent element itself, so no
							// skipElement follows it.
							header.setIntent(Intent.parseIntent(res, parser, attrs));
						}
						else
						{
							skipElement(parser);
						}
					}
					// Only the target extra is used, as the fragment name, and it is null if the
					// extras lack that key. A header that added extras makes the next header start
					// with a fresh Bundle.
					if(curBundle.size() > 0)
					{
						header.setTargetFragment(curBundle.getString("target"));
						curBundle = null;
					}
					continue;
				}
				// Any direct child other than header is skipped with its contents.
				skipElement(parser);
			}
		}
		catch(Exception e)
		{
			// Any parse or resource error stops loading; headers added before the error stay in
			// root.
			Log.e("SettingsHelperSinglepane", "", e);
		}
		finally
		{
			if(parser != null) parser.close();
		}
    }

    /**
     * Must be called with the parser on a start tag, and it leaves the parser on the matching end
     * tag. Example: on an extra at depth 2, a nested start tag raises the depth to 3 and its end
     * tag is passed over; the loop stops at the end tag at depth 2.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        int outerDepth = parser.getDepth();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT && (type != XmlPullParser.END_TAG || parser.getDepth() > outerDepth)) {
            
        }
    }

    static final class GetSupportClickListener implements Preference.OnPreferenceClickListener
    {
        final HeadersSettingsHelper helper;

        GetSupportClickListener(HeadersSettingsHelper helper)
        {
            this.helper = helper;
        }

        @Override
        public final boolean onPreferenceClick(Preference preference)
        {
            // The support helper is started with the settings activity, and returning true marks
            // the click as handled.
            UserVoiceHelper.init(helper.settingsActivity);
            return true;
        }
    }

    static final class ExportSettingsClickListener implements Preference.OnPreferenceClickListener
    {
        final HeadersSettingsHelper helper;

        ExportSettingsClickListener(HeadersSettingsHelper helper)
        {
            this.helper = helper;
        }

        @Override
        public final boolean onPreferenceClick(Preference preference)
        {
            SettingsActivityHolder holder = helper.activityState;
            Bundle bundle = new Bundle();
            // The Bundle holds the dialog's single button, the copy-path label with id 8. The
            // message includes the settings file path from SettingsActivity.
            TextAlertDialogActivity.putButton(bundle, holder.settingsActivity.getString(R.string.kCopyPath), 8);
            TextAlertDialogActivity.showAlertForResult(holder.settingsActivity, holder.settingsActivity.getString(R.string.kExportSettings), holder.settingsActivity.getString(R.string.kSettingsWillBeStoredTo, new Object[]{SettingsActivity.getSettingsFilePath(holder.settingsActivity)}), bundle);
            // Returns false, unlike the other click listeners in this file, so the click is
            // reported as not handled.
            return false;
        }
    }

    static final class ImportSettingsClickListener implements Preference.OnPreferenceClickListener
    {
        final HeadersSettingsHelper helper;

        ImportSettingsClickListener(HeadersSettingsHelper helper)
        {
            this.helper = helper;
        }

        @Override
        public final boolean onPreferenceClick(Preference preference)
        {
            SettingsActivityHolder holder = helper.activityState;
            Bundle bundle = new Bundle();
            // The single import button is given id 9.
            TextAlertDialogActivity.putButton(bundle, holder.settingsActivity.getString(R.string.kAppImportSettingsTitle), 9);
            StringBuilder builder = new StringBuilder();
            // Free builds get an extra paragraph, followed by a blank line, ahead of the message
            // that names the settings file path.
            if(Application.flavor == Application.FLAVOR_FREE)
            {
                builder.append(holder.settingsActivity.getString(R.string.kFreeImportSettings)).append("\n\n");
            }
            builder.append(holder.settingsActivity.getString(R.string.kImportSettingsDoesntClear, new Object[]{SettingsActivity.getSettingsFilePath(holder.settingsActivity)}));
            TextAlertDialogActivity.showAlertForResult(holder.settingsActivity, holder.settingsActivity.getString(R.string.kAppImportSettings), builder.toString(), bundle);
            return false;
        }
    }
}
