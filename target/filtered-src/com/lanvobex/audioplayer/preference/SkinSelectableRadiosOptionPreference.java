package com.lanvobex.audioplayer.preference;

import common.SkinMultiSwitchHelper;
import common.FsPrefs;
import common.EmptyClickListener;
import common.FastLayoutParams;
import common.ColorCompat;
import common.RadioCheckedListener;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.audioplayer.plugin.SkinOption;
import com.lanvobex.audioplayer.plugin.SkinSelectableSkinOptions;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.base.FastLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Preference that shows the skin's options inline as radio rows, separated by dividers.
 */
public class SkinSelectableRadiosOptionPreference extends BaseSkinSelectableOptionPreference {
	public static final int DEFAULT_INDEX = 0;

	public SkinSelectableRadiosOptionPreference(Context context) {
		super(context);
	}

	@Override public final View onCreateView(ViewGroup parent) {
		final FastLayout result = (FastLayout)super.onCreateView(parent);

		final FastLayout container = (FastLayout)result.requireChildById(R.id.content);

		final Context context = getContext();
		final ArrayList<RadioButton> buttons = new ArrayList<>();

		// The listener shares the buttons list, which is filled as the rows are built below.
		final RadioCheckedListener radioCheckedListener = new RadioCheckedListener(this, 4, buttons);

		final SkinMultiSwitchHelper skinHelper = this.skinHelper;
		final SkinSelectableSkinOptions skinOptions = skinHelper.skinOptions;

		final List<SkinOption> optionList = skinOptions.optionList;

		final LayoutInflater inflater = LayoutInflater.from(context);

		final int count = optionList.size();
		for (int i = 0; i < count; i++) {
			final SkinOption option = (SkinOption)optionList.get(i);
			// Null entries get no row. The divider and the top margin still depend on the index,
			// so a null at index 0 leaves the first shown row with a divider above it and no extra
			// margin.
			if (option != null) {
				if (i != 0) {
					final Context dividerContext = getContext();
					final View div = new View(dividerContext, null, 0, R.style.SettingsRadioDivider);
					final FastLayoutParams divLp = new FastLayoutParams(dividerContext, null, 0, R.style.SettingsRadioDivider);
					divLp.flags = 100663296;
					container.addView(div, divLp);
				}

				inflater.inflate(R.layout.preference_skin_radio_select_ext, container);

				// Inflating with container as root appends the new row as its last child, so the
				// row is fetched by that position.
				FastLayout root = (FastLayout)container.getChildAt(container.getChildCount() - 1);

				final RadioButton radio = (RadioButton)root.findChildById(R.id.radio);
				radio.setText(option.getName(context));
				radio.setTag(option);

				if (i == 0) {
					final FastLayoutParams lp = (FastLayoutParams)root.getLayoutParams();
					// Adds 8dp to the first row only, rounded to the nearest pixel. For example,
					// density 2.0 gives 16.5, stored as 16px, and density 1.5 gives 12.5, stored
					// as 12px.
					lp.topMargin += (int)(context.getResources().getDisplayMetrics().density * 8.0f + .5f);
				}
				// Every matching option is checked, not only the first.
				if (option.matches(skinHelper.currentValue)) {
					radio.setChecked(true);
				}
				// The listener is attached after the initial setChecked, so restoring the current
				// value does not notify it.
				radio.setOnCheckedChangeListener(radioCheckedListener);
				buttons.add(radio);

				final FastLayout iconLayout = (FastLayout)root.requireChildById(R.id.icon_layout);
				final ImageView icon = (ImageView)iconLayout.requireChildById(R.id.icon);
				if (option.icon != null) {
					icon.setImageDrawable(option.icon.resolveDrawable(option.description, skinHelper.skinInfo));
					// textColorSecondary is resolved once and kept in the field. If the attribute
					// does not resolve, the field stays null, the icon is left untinted, and
					// resolution is tried again for the next icon.
					ColorStateList secondaryTextColors = secondaryTextColor;
					if (secondaryTextColors == null) {
						final Context themedContext = getContext();
						final int resId = AUtils.resolveAttrResourceId(themedContext, android.R.attr.textColorSecondary);
						if (resId != 0) {
							// The theme-aware getColorStateList overload exists from API 23 on.
							// Older versions go through ColorCompat.
							secondaryTextColor = Build.VERSION.SDK_INT >= 23
									? themedContext.getResources().getColorStateList(resId, themedContext.getTheme())
									: ColorCompat.getColorStateList(themedContext, resId);
						}
						secondaryTextColors = secondaryTextColor;
					}
					// 1 - use secondary text color, 0 - no tint, otherwise the tint color itself
					final int tint = option.type;
					icon.setImageTintList(tint == 1 ? secondaryTextColors
												  : tint == 0 ? null
														: ColorStateList.valueOf(tint));

				} else {
					icon.setImageDrawable(null);
					icon.setImageTintList(null);
				}

				final TextView summary = (TextView)root.findChildById(R.id.summary);
				// Rows without summary text hide the summary view. They also drop the icon area
				// when there is no icon, so the radio takes the full width.
				if (TUtils.hasText(option.summary)) {
					summary.setText(option.getTitle(context));
				} else {
					summary.setVisibility(View.GONE);
					if (option.icon == null) {
						iconLayout.setVisibility(View.GONE);
					}
				}

				root.setOnClickListener(new EmptyClickListener());
			}
		}

		return result;
	}

	public ColorStateList secondaryTextColor;

	@Override public void setSkinOptions(FsPrefs prefs, SkinInfo skinInfo,
								  SkinSelectableSkinOptions skinOptions,
								  int defaultValue) {
		super.setSkinOptions(prefs, skinInfo, skinOptions, defaultValue);

		setSummary(skinOptions.getSummary(getContext()));
	}
}
