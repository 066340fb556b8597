/*
 * List preference that shows a skin's selectable option group as a multi-switch, delegating
 * storage, binding and selection to a SkinMultiSwitchHelper that holds the options. setSkinOptions
 * hands the group to the helper and then builds this list's entries, summaries, optional icons and
 * initial selection from the option list. Reads of the persisted int come from the helper, and
 * persisting an index selects the option at that index through the helper. Indent and divider
 * settings are stored on the helper.
 */
package com.lanvobex.audioplayer.preference;

import common.FastLayoutParams;
import internal.FsPrefs;
import internal.SkinMultiSwitchHelper;
import internal.SkinMultiSwitchHost;
import common.StringUtils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.audioplayer.plugin.SkinOption;
import com.lanvobex.audioplayer.plugin.SkinSelectableSkinOptions;
import com.lanvobex.widget.base.FastLayout;

import java.util.List;

public class SkinSelectableMultiSwitchOptionPreference extends TagListPreference implements SkinMultiSwitchHost {
    /**
     * Holds the options, prefs and layout state that the overrides below read and write.
     */
    public final SkinMultiSwitchHelper multiSwitchHelper = new SkinMultiSwitchHelper(this);

    public SkinSelectableMultiSwitchOptionPreference(Context context) {
        super(context, null);
    }

    @Override
    public int getDp(int dp) {
        return StringUtils.toPixels(this, dp);
    }

    @Override
    public final int getPersistedInt(int defaultReturnValue) {
        final SkinMultiSwitchHelper multiSwitchHelper = this.multiSwitchHelper;
        // A subclass field is still null while the superclass constructor runs, so a call made
        // then returns the default.
        if (multiSwitchHelper == null) {
            return defaultReturnValue;
        }
        return multiSwitchHelper.getValue(defaultReturnValue);
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityStart() {
    }

    @Override
    public void onActivityStop() {
    }

    @Override
    public final void onAttachedToActivity() {
        // The helper is told first, before the base class finishes attaching.
        multiSwitchHelper.onAttached();
        super.onAttachedToActivity();
    }

    @Override
    public final void onBindView(View view) {
        super.onBindView(view);
        // The helper adjusts the view after the base bind has filled it.
        multiSwitchHelper.bind(view);
    }

    @Override
    public final View onCreateView(ViewGroup parent) {
        final View view = super.onCreateView(parent);
        final SkinMultiSwitchHelper multiSwitchHelper = this.multiSwitchHelper;
        // Remember the bottom margin of the last child
        if (view instanceof FastLayout) {
            final FastLayout layout = (FastLayout) view;
            // With no children the index is -1; the null check below covers that case.
            final View lastChild = layout.getChildAt(layout.getChildCount() - 1);
            if (lastChild != null) {
                final ViewGroup.LayoutParams layoutParams = lastChild.getLayoutParams();
                if (layoutParams instanceof FastLayoutParams) {
                    // The margin is kept only when the last child uses FastLayoutParams; otherwise
                    // the helper keeps its previous value.
                    multiSwitchHelper.lastChildBottomMargin = ((FastLayoutParams) layoutParams).bottomMargin;
                }
            }
        }
        return view;
    }

    @Override
    public final boolean persistInt(int value) {
        final SkinMultiSwitchHelper multiSwitchHelper = this.multiSwitchHelper;
        final SkinSelectableSkinOptions skinOptions = multiSwitchHelper.options;
        // Returning false means nothing was stored when no options are set.
        if (skinOptions == null || skinOptions.optionList == null) {
            return false;
        }
        // The value is an index into optionList and must be within its range, or get throws.
        multiSwitchHelper.onOptionSelected((SkinOption) skinOptions.optionList.get(value));
        return true;
    }

    @Override
    public void setIndent(boolean indent) {
        multiSwitchHelper.indent = indent;
    }

    @Override
    public void setShowOwnDivider(boolean showOwnDivider) {
        multiSwitchHelper.showOwnDivider = showOwnDivider;
    }

    @Override
    public void setSkinOptions(FsPrefs prefs, SkinInfo skinInfo,
            SkinSelectableSkinOptions skinOptions, int subOptionGroupIndex) {
        final SkinMultiSwitchHelper multiSwitchHelper = this.multiSwitchHelper;
        multiSwitchHelper.setSkinOptions(prefs, skinInfo, skinOptions, subOptionGroupIndex);

        // Read back from the helper after it has taken the group, so the helper must set options
        // non-null.
        final List<? extends SkinOption> skinOptionList = multiSwitchHelper.options.optionList;

        final CharSequence[] values = new CharSequence[skinOptionList.size()];
        final Context context = getContext();

        int selectedValueIndex = -1;
        Drawable[] icons = null;
        int[] iconsLayouts = null;
        final CharSequence[] summaries = new CharSequence[skinOptionList.size()];

        for (int i = 0, size = values.length; i < size; i++) {
            final SkinOption skinOption = skinOptionList.get(i);
            final String optionTitle = skinOption.title;
            // Options without their own title use the group's title as summary.
            summaries[i] = optionTitle != null ? optionTitle : skinOptions.title;
            values[i] = skinOption.getName(context);
            // The first matching option wins, e.g. three options with the second and third
            // matching give index 1; with no match it stays -1.
            if (selectedValueIndex == -1 && skinOption.matches(subOptionGroupIndex)) {
                selectedValueIndex = i;
            }
            if (skinOption.icon != null) {
                // The icon arrays are created only when some option has an icon, so options
                // without one leave null slots and a list with no icons passes null to setIcons.
                if (icons == null) {
                    icons = new Drawable[skinOptionList.size()];
                    iconsLayouts = new int[skinOptionList.size()];
                }
                icons[i] = skinOption.icon.resolve(skinOption.description, skinInfo);
                iconsLayouts[i] = skinOption.type;
            }
        }
        // The raw index is set before entries are installed, and -1 means no selection.
        setIntValueRaw(selectedValueIndex);

        setEntries(values);
        setSummaries(summaries);
        setIcons(icons, iconsLayouts);
        // With no selection the group's title is shown, e.g. index -1 gives skinOptions.title and
        // index 1 gives summaries[1].
        setSummary(selectedValueIndex >= 0 ? summaries[selectedValueIndex] : skinOptions.title);
    }
}
