/*
 * Radio-style skin preference that adds a settings button and marks some skins visually. When
 * SkinInfo.isUsable() returns true, the summary gets a prefix line holding the skin_unverified
 * string, the title is drawn struck through, and the button reads skin_open_to_verify instead of
 * pref_skin_settings. The button's layout is inflated into options_layout only while the skin has
 * sub-options, and clicks on it go to this preference's click handling.
 */
package com.lanvobex.audioplayer.preference;

import internal.SpannableTitle;
import common.StringUtils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinBaseSubCatOptions;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.base.FastButton;
import com.lanvobex.widget.base.FastLayout;

import java.util.List;

public class SkinGearRadioPreference extends SkinRadioPreference {
    /**
     * Chosen in setSkinInfo and applied to the button on each bind.
     */
    public int settingsButtonTextRes = R.string.pref_skin_settings;

    public SkinGearRadioPreference(Context context) {
        super(context);
    }

    @Override
    public final String buildSummary(SkinInfo skinInfo) {
        // The base summary is kept whole and follows the prefix after a blank line.
        final String summary = super.buildSummary(skinInfo);
        if (skinInfo.isUsable()) {
            return '\ud83d' + "\udeab " + getContext().getString(R.string.skin_unverified) + "\n\n" + summary;
        }
        return summary;
    }

    @Override
    public int getDp(int dp) {
        return StringUtils.toPixels(this, dp);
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
    public final void onBindView(View view) {
        super.onBindView(view);
        {
            final FastLayout layout = (FastLayout) view.findViewById(R.id.options_layout);
            layout.setVisibility(View.VISIBLE);

            // SkinInfo is used here as SkinBaseSubCatOptions so that its subOptions list can be
            // read.
            final SkinBaseSubCatOptions subCatOptions = skinInfo;
            final List<?> skinOptions = subCatOptions != null ? subCatOptions.subOptions : null;
            // The gear layout is inflated only while the container is empty, so repeated binds of
            // the same view do not stack copies; with no sub-options the container is emptied.
            if (skinOptions != null && skinOptions.size() > 0 && layout.getChildCount() == 0) {
                AUtils.requireActivity(getContext()).getLayoutInflater().inflate(R.layout.preference_skin_config_gear, layout);
            } else if (skinOptions == null || skinOptions.size() == 0) {
                layout.removeAllViews();
            }

            final FastButton openButton = (FastButton) layout.findViewById(R.id.settings_button);
            // The button exists only after inflation, so with no sub-options there is nothing to
            // set up.
            if (openButton != null) {
                openButton.setTextResource(settingsButtonTextRes);
                openButton.setOnClickListener(this);
            }
        }
    }

    @Override
    public void setSkinInfo(SkinInfo skinInfo) {
        super.setSkinInfo(skinInfo);
        // Must run before binding so the button shows the matching text.
        settingsButtonTextRes = skinInfo.isUsable() ? R.string.skin_open_to_verify : R.string.pref_skin_settings;
    }

    @Override
    public void setTitle(CharSequence title) {
        final SkinInfo info = this.skinInfo;
        // Reads the current skinInfo, so a title set before setSkinInfo is not struck through.
        if (info != null && info.isUsable()) {
            final SpannableStringBuilder spannableTitle = new SpannableTitle(title);
            // The span covers the whole title, from 0 to its length.
            spannableTitle.setSpan(new StrikethroughSpan(), 0, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            super.setTitle(spannableTitle);
            return;
        }
        super.setTitle(title);
    }
}
