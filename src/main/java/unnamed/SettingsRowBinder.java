/*
 * Builds settings rows for a skin's options in a FastLayout and saves user changes to
 * SharedPreferences. populate walks SkinInfo.options: a SkinSelect becomes either inline radio
 * rows or one row that opens a single-choice dialog, and any other option becomes a Switch, with
 * or without a summary line. Each preference key is the skin prefix plus the option key; selects
 * store the chosen option's overlapStyle as an int and switches store a boolean. After a save, the
 * theme is reinitialised when this skin matches the theme in TypedPrefs.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.lanvobex.audioplayer.data.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.FastLayout.FlexLayoutParams;
import com.pixplicity.htmlcompat.HtmlCompat;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.SkinInfo.SkinOption;
import unnamed.SkinInfo.SkinSelect;

public final class SettingsRowBinder implements CompoundButton.OnCheckedChangeListener{
	
	protected Context context;
	
	@NonNull
	private SkinInfo settings;
	
	@NonNull
	private SharedPreferences preferences;
	
	public SettingsRowBinder(Context context, @NonNull SkinInfo settings, @NonNull SharedPreferences preferences){
		this.context = context;
		this.settings = settings;
		this.preferences = preferences;
	}
	
	/**
	 * With null or empty options nothing is added, not even the leading separator. blockType
	 * records what came last: 0 at the start, 2 after a select or summary switch, and one more
	 * after each plain switch; separators are placed from it.
	 */
	public final void populate(@NonNull FastLayout skinPage){
		SkinInfo settings = this.settings;
		Context context = UiUtils.assertNonNull(this.context);
		List<SkinOption> options = settings.options;
		if(options == null || options.size() <= 0){
			return;
		}
		
		LayoutInflater inflater = UiUtils.assertNonNull(UiUtils.requireActivity(context).getLayoutInflater());
		SharedPreferences prefs = preferences;
		String themePrefPrefix = settings.getPrefix();
		
		int blockType = 0;
		Switch lastSwitch = null;
		
		addSeparator(skinPage);
		for(@Nullable SkinOption option : options){
			if(option == null){
				continue;
			}
			
			// Without a key there is no preference name, so the option is skipped.
			String key = option.key;
			if(key == null){
				continue;
			}
			
			if(option instanceof SkinSelect){
				SkinSelect select = (SkinSelect) option;
				List<SkinOption> selectOptions = select.options;
				// A select without choices adds nothing and leaves blockType unchanged.
				if(selectOptions == null || selectOptions.size() == 0){
					continue;
				}
				
				if(blockType != 0){
					addSeparator(skinPage);
				}
				
				// The stored int is compared with each choice's overlapStyle; select.defaultValue
				// is used when nothing is stored.
				int checked = prefs.getInt(themePrefPrefix + key, select.defaultValue);
				
				// With popup set the choices appear inline as radio rows; otherwise one row opens
				// a choice dialog.
				if(select.popup){
					addRadioGroup(context, inflater, skinPage, select, selectOptions, checked);
				}else{
					addChoiceRow(inflater, skinPage, select, selectOptions, checked);
				}
				blockType = 2;
				continue;
			}
			
			String summary = option.summary;
			Switch sw;
			if(UiUtils.isNotEmpty(summary)){
				// Before a summary switch, the last plain switch gets adjusted layout flags, and
				// full width when blockType is 1, meaning exactly one plain switch has been added
				// since the start.
				if(lastSwitch != null){
					FastLayout.FlexLayoutParams lp = (FlexLayoutParams) lastSwitch.getLayoutParams();
					lp.flags &= 0x80ffffff;
					lp.flags |= 0x06000000;
					if(blockType == 1){
						lp.widthFraction = 1.0F;
					}
				}
				
				if(blockType != 0){
					addSeparator(skinPage);
				}
				
				inflater.inflate(R.layout.skin_option_switch_summary, skinPage);
				
				// inflate with a root attaches the row as skinPage's last child, so it is read
				// from the end.
				FastLayout row = (FastLayout) skinPage.getChildAt(skinPage.getChildCount() - 1);
				sw = (Switch) UiUtils.assertNonNull(row.findChildViewById(R.id.switch_w));
				sw.setText(HtmlCompat.fromHtml(context, UiUtils.emptyIfNull(option.name), 63, null));
				sw.setTag(option);
				
				final TextView sumTv = (TextView) UiUtils.assertNonNull(row.findChildViewById(R.id.summary_tv));
				sumTv.setText(HtmlCompat.fromHtml(context, UiUtils.emptyIfNull(summary), 63, null));
				
				blockType = 2;
			}else{
				if(blockType == 2){
					addSeparator(skinPage);
				}
				
				inflater.inflate(R.layout.skin_option_switch, skinPage);
				
				sw = (Switch) skinPage.getChildAt(skinPage.getChildCount() - 1);
				sw.setText(HtmlCompat.fromHtml(context, UiUtils.emptyIfNull(option.name), 63, null));
				sw.setTag(option);
				// Kept so a later summary switch can adjust this switch's layout.
				lastSwitch = sw;
				blockType++;
			}
			
			// The stored value is applied before the listener is attached, so restoring it does
			// not trigger a save.
			sw.setChecked(prefs.getBoolean(themePrefPrefix + key, option.checkedByDefault));
			sw.setOnCheckedChangeListener(this);
		}
	}
	
	/**
	 * Adds optional title and summary text, then a radio row per non-null choice with separators
	 * between rows. The buttons share no RadioGroup, so the listener unchecks the others itself
	 * and forwards only checks to onCheckedChanged, which saves the choice's overlapStyle.
	 */
	private void addRadioGroup(@NonNull Context context, @NonNull LayoutInflater inflater, @NonNull FastLayout skinPage, @NonNull final SkinSelect select, @NonNull List<SkinOption> options, int checked){
		final ArrayList<RadioButton> buttons = new ArrayList<>();
		CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked){
				// The unchecks below call back here with isChecked false and are ignored.
				if(isChecked){
					for(int i = 0, size = buttons.size(); i < size; ++i){
						RadioButton rb = buttons.get(i);
						if(rb != null && rb != button){
							rb.setChecked(false);
						}
					}
					
					SettingsRowBinder.this.onCheckedChanged(button, true);
				}
			}
		};
		
		float dens = context.getResources().getDisplayMetrics().density;
		
		if(UiUtils.isNotEmpty(select.name)){
			TextView nameTv = new TextView(context, null, android.R.attr.textAppearance);
			nameTv.setText(HtmlCompat.fromHtml(context, UiUtils.emptyIfNull(select.name), 63, null));
			FlexLayoutParams lp = new FlexLayoutParams(FlexLayoutParams.MATCH_PARENT, FlexLayoutParams.WRAP_CONTENT);
			lp.flags |= 0x02000000;
			// Converts 4dp to pixels with rounding: density 2.0 gives (int)(8.0 + 0.5) = 8.
			lp.topMargin = (int) (4.0F * dens + 0.5F);
			skinPage.addView(nameTv, lp);
		}
		
		if(UiUtils.isNotEmpty(select.summary)){
			TextView sumTv = new TextView(context, null, android.R.attr.textAppearanceSmall);
			sumTv.setText(HtmlCompat.fromHtml(context, UiUtils.emptyIfNull(select.summary), 63, null));
			FlexLayoutParams lp = new FlexLayoutParams(FlexLayoutParams.MATCH_PARENT, FlexLayoutParams.WRAP_CONTENT);
			lp.flags |= 0x02000000;
			lp.bottomMargin = (int) (8.0F * dens + 0.5F);
			skinPage.addView(sumTv, lp);
		}
		
		for(int i = 0, size = options.size(); i < size; ++i){
			SkinOption option = options.get(i);
			if(option == null){
				continue;
			}
			
			if(i != 0){
				View separator = new View(this.context, null, 0, R.style.horiz_separator_full);
				FlexLayoutParams lpSep = new FlexLayoutParams(this.context, null, 0, R.style.horiz_separator_full);
				lpSep.flags = 0x06000000;
				skinPage.addView(separator, lpSep);
			}
			
			inflater.inflate(R.layout.skin_option_radio, skinPage);
			
			FastLayout row = (FastLayout) skinPage.getChildAt(skinPage.getChildCount() - 1);
			RadioButton rb = (RadioButton) UiUtils.assertNonNull(row.findChildViewById(R.id.radio));
			rb.setText(HtmlCompat.fromHtml(context, UiUtils.emptyIfNull(option.name), 63, null));
			rb.setTag(option);
			// Only choices whose overlapStyle equals the stored value start checked, before the
			// listener is set, so no save happens here.
			if(checked == option.overlapStyle){
				rb.setChecked(true);
			}
			
			rb.setOnCheckedChangeListener(listener);
			buttons.add(rb);
			
			TextView sumTv = (TextView) UiUtils.assertNonNull(row.findChildViewById(R.id.summary_tv));
			if(UiUtils.isNotEmpty(option.summary)){
				sumTv.setText(HtmlCompat.fromHtml(context, UiUtils.emptyIfNull(option.summary), 63, null));
			}else{
				sumTv.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Adds one row with the select's name and, when select.summary is non-empty, a summary for the
	 * current choice. Tapping it rereads the stored value and opens a single-choice dialog;
	 * picking an item saves its overlapStyle, refreshes the summary and dismisses the dialog.
	 */
	private void addChoiceRow(@NonNull LayoutInflater inflater, @NonNull FastLayout skinPage, @NonNull final SkinSelect select, @NonNull List<SkinOption> options, int checked){
		inflater.inflate(R.layout.skin_option_popup, skinPage);
		
		FastLayout row = (FastLayout) skinPage.getChildAt(skinPage.getChildCount() - 1);
		
		TextView nameTv = UiUtils.assertNonNull((TextView) row.findChildViewById(R.id.name_tv));
		nameTv.setText(UiUtils.emptyIfNull(select.name));
		
		final TextView sumTv = UiUtils.assertNonNull((TextView) row.findChildViewById(R.id.summary_tv));
		if(UiUtils.isNotEmpty(select.summary)){
			SkinOption initialOption = null;
			for(int i = 0, size = options.size(); i < size; ++i){
				SkinOption option = options.get(i);
				// Stops at the first match; with no match null is passed and the summary gets an
				// empty name.
				if(option.overlapStyle == checked){
					initialOption = option;
					break;
				}
			}
			setChoiceSummary(sumTv, select, initialOption);
		}else{
			sumTv.setVisibility(View.GONE);
		}
		
		row.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				List<SkinOption> selectOptions = UiUtils.assertNonNull(select.options);
				CharSequence[] items = new CharSequence[selectOptions.size()];
				Context context = UiUtils.assertNonNull(SettingsRowBinder.this.context);
				
				String key = UiUtils.assertNonNull(settings).getPrefix() + select.key;
				int checked = UiUtils.assertNonNull(preferences).getInt(key, select.defaultValue);
				
				// Defaults to the first item when nothing matches; with several matches the last
				// one wins.
				int checkedIndex = 0;
				for(int i = 0; i < items.length; ++i){
					SkinOption option = UiUtils.assertNonNull(selectOptions.get(i));
					items[i] = HtmlCompat.fromHtml(context, UiUtils.emptyIfNull(option.name), 63, null);
					
					if(checked == option.overlapStyle){
						checkedIndex = i;
					}
				}
				
				new AlertDialogWrapper.Builder((SettingsActivity) UiUtils.requireActivity(context)).setTitle(UiUtils.emptyIfNull(select.name)).setNegativeButton(R.string.cancel, null).setSingleChoiceItems(items,
						checkedIndex, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								List<SkinOption> selectOptions = UiUtils.assertNonNull(select.options);
								SkinOption option = selectOptions.get(which);
								saveChoice(UiUtils.assertNonNull(option), true, true);
								setChoiceSummary(sumTv, select, UiUtils.nonNull(option));
								dialog.dismiss();
							}
						}).show();
			}
		});
	}
	
	/**
	 * Sets summary text of SkinSelect choice
	 * 
	 * @param checkedOption can be null
	 */
	protected final void setChoiceSummary(@NonNull TextView sumTv, @NonNull SkinSelect select, @Nullable SkinOption checkedOption){
		// Only a summary containing %s goes through formatOne with the chosen name, empty for a
		// null choice; an empty summary leaves the text as it was.
		String summary = select.summary;
		if(UiUtils.isNotEmpty(summary)){
			String name = checkedOption != null ? checkedOption.name : "";
			if(summary.contains("%s")){
				summary = UiUtils.formatOne(summary, name);
			}
			
			sumTv.setText(HtmlCompat.fromHtml(UiUtils.assertNonNull(context), UiUtils.emptyIfNull(summary), 63, null));
		}
	}
	
	private void addSeparator(FastLayout skinPage){
		View separator = new View(context, null, 0, R.style.horiz_separator);
		FlexLayoutParams lpSep = new FlexLayoutParams(context, null, 0, R.style.horiz_separator);
		lpSep.flags = 0x06000000;
		skinPage.addView(separator, lpSep);
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
		// Only buttons tagged with a SkinOption are saved; RadioButtons save as int choices, other
		// buttons as booleans.
		Object o = buttonView.getTag();
		boolean radio = buttonView instanceof RadioButton;
		if(o instanceof SkinOption){
			saveChoice((SkinOption) o, isChecked, radio);
		}
	}
	
	/**
	 * For radio choices only a check writes overlapStyle, while an uncheck writes nothing but
	 * still commits. Switches always write isChecked.
	 */
	protected final void saveChoice(@NonNull SkinOption option, boolean isChecked, boolean radio){
		SharedPreferences.Editor editor = preferences.edit();
		String pref = settings.getPrefix() + option.key;
		if(radio){
			if(isChecked){
				editor.putInt(pref, option.overlapStyle);
			}
		}else{
			editor.putBoolean(pref, isChecked);
		}
		// commit completes the write before the theme is reinitialised below.
		editor.commit();
		
		if(UiUtils.contentEquals(TypedPrefs.theme_pak, settings.packageName) && TypedPrefs.theme_id == settings.resId){
			final common.ThemeManager themeManager = (common.ThemeManager) context.getApplicationContext().getSystemService("__ThemeManager");
			themeManager.initTheme(settings.packageName, settings.resId);
		}
	}
}
