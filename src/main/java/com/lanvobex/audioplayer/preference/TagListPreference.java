/*
 * Keeps one int choice and shows every choice as a checkable tag in the bound view. Entries,
 * optional int values, translations, icon array and disable value are read from styled attributes.
 * A value maps to an entry index through indexOfValue, or is itself the index when values is
 * empty. The onTagChecked callback turns a tag index into a value, asks the change listener, then
 * setValue persists it (as a boolean in boolMode) and refreshes the summary, dependents and view.
 * onBindView builds the tag checkboxes once per view, and later binds only update their checked
 * state.
 */
package com.lanvobex.audioplayer.preference;

import shared.DeviceFlags2;
import shared.GravityLayoutParams;
import shared.ListDefaults;
import shared.ListSlots;
import common.StyleAttrs;
import shared.SummaryHelper;
import shared.TagCheckedListener;
import shared.TagListHolder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.base.FastCheckBox;
import com.lanvobex.widget.base.FastLayout;

import java.util.ArrayList;

public class TagListPreference extends Preference implements TagListHolder, TagCheckedListener {
	public final boolean boolMode;
	public final int tagIconAttr;
	public final int disableValue;
	/**
	 * @see #setEntries(CharSequence[])
	 */
	public CharSequence[] entries;
	/**
	 * Holds an element of values, or a raw entry index when values is empty.
	 */
	public int value;
	public int[] values;
	public final SummaryHelper summaryHelper;
	/**
	 * False until the first setValue: that call always persists even if value already matches, and
	 * updateSummary does nothing before it.
	 */
	public boolean valueSet;
	/**
	 * Tags container of the last view that was built; reuse also needs the view's R.id.tags tag to
	 * equal this preference's hashCode.
	 */
	public Tags lastTags;
	/**
	 * If set, used for the summary instead of entries. A translation with a format specifier is formatted with the matching entry.
	 */
	public CharSequence[] translations;
	/**
	 * Per-entry icons that take precedence over tagIconAttr; tagColors is read only for indexes
	 * that have a drawable, where 0 clears the tint and 1 leaves it as is.
	 */
	public Drawable[] tagDrawables;
	public int[] tagColors;

	public TagListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleAttrs.TAG_LIST, 0, 0);
		entries = a.getTextArray(0);
		boolMode = a.getBoolean(4, false);
		final int valuesId = a.getResourceId(1, 0);
		// An empty array switches to index mode, where the stored value is the entry index.
		values = valuesId != 0 ? a.getResources().getIntArray(valuesId) : ListDefaults.EMPTY_INTS;
		final int translationsId = a.getResourceId(2, 0);
		translations = translationsId != 0 ? a.getResources().getTextArray(translationsId) : null;
		tagIconAttr = a.getResourceId(5, 0);
		disableValue = a.getInt(3, 0);

		a.recycle();

		// Passes super.getSummary() because the overridden getSummary uses summaryHelper, which is
		// still null here.
		summaryHelper = new SummaryHelper(context, attrs, this, super.getSummary(), true);

		setLayoutResource(R.layout.preference_taglist);
		ListSlots.applyTo(this, true);
	}

	/**
	 * Scans values linearly, so for values {10, 20}, 20 gives 1 and 30 falls back to 0. With empty
	 * values it returns v unchanged, which may be out of range for entries.
	 */
	public final int indexOfValue(int v) {
		final int[] values = this.values;
		if(values.length == 0) { return v; }
		for(int i = 0; i < values.length; i++) {
			if(values[i] == v) return i;
		}
		return 0; // just in case we have wrong value
	}

	public CharSequence[] getEntries() {
		return entries;
	}

	@Override
	public CharSequence getSummary() {
		CharSequence summary = null;

		final CharSequence[] entries = this.entries;
		if(entries != null) {
			final int index = indexOfValue(value);
			// Needed because in index mode a stored value of 5 with three entries yields index 5.
			if(index >= 0 && index < entries.length) {
				summary = entries[index];
			}
		}

		return summaryHelper.formatSummary(summary);
	}

	@Override
	public CharSequence getTitle() {
		final CharSequence title = super.getTitle();
		return summaryHelper.formatTitle(title);
	}

	public int getValue() {
		return value;
	}

	public int[] getValues() {
		return values;
	}

	@Override
	public final void notifyChanged() {
		// Clears the cached summary so it is recomputed on the next bind; the null check covers
		// calls before the constructor assigns the helper.
		if(summaryHelper != null) {
			summaryHelper.cachedSummary = null;
		}
		super.notifyChanged();
	}

	/**
	 * Calls the original, non-final notifyChanged() for our subclasses
	 */
	@Override
	public void notifyChanged2() {
		super.notifyChanged();
	}

	@Override
	public void onBindView(final View view) {
		super.onBindView(view);

		summaryHelper.bindView(view, null, null);

		final FastLayout layout = (FastLayout) view;
		final Tags tags = (Tags) layout.requireChildById(R.id.tags);

		final Object tag = view.getTag(R.id.tags);
		final int hashCode = hashCode();
		// Reuse path: only checked states change, matched to entries by the order of children
		// tagged "TAG".
		if(lastTags == tags && tag instanceof Integer && ((Integer) tag).intValue() == hashCode) {
			// Reuse existing
			int checkedIndex = indexOfValue(value);
			int tagIndex = 0;
			final int count = tags.getChildCount();
			for(int i = 0; i < count; i++) {
				final View tagView = tags.getChildAt(i);
				if("TAG".equals(tagView.getTag())) {
					final FastCheckBox checkBox = (FastCheckBox) tagView;
					checkBox.setCheckedInternal(tagIndex == checkedIndex, false);

					tagIndex++;
				}
			}
		} else { // First show or re-created
			lastTags = tags;
			view.setTag(R.id.tags, hashCode); // Remember first create

			final int count = tags.getChildCount();
			final ArrayList<FastCheckBox> cache = new ArrayList<FastCheckBox>(count);
			// Walks backwards so removing a child does not shift indexes still to be visited. The
			// first child is added to the cache last, so popping from the end reuses checkboxes in
			// their original order.
			for(int i = count - 1; i >= 0; i--) {
				final View tagView = tags.getChildAt(i);
				if("TAG".equals(tagView.getTag()) && tagView instanceof FastCheckBox) {
					tags.removeViewsInLayout(i, 1);
					cache.add((FastCheckBox) tagView);
				}
			}

			Context context = getContext();
			final CharSequence[] entries = this.entries;
			if(entries != null) {
				for(int i = 0; i < entries.length; i++) {
					int tagIconId = 0;
					// Any colour other than 1 replaces the checkbox tint below.
					int tintColor = 1; // magic value to indicate to not modify the color
					Drawable drawable = null;
					Drawable[] drawables = tagDrawables;
					if(drawables != null && i < drawables.length) {
						drawable = drawables[i];

						int[] colors = tagColors;
						if(colors != null && i < colors.length) {
							tintColor = colors[i];
						}
					} else {
						final int resId = tagIconAttr;
						if(resId != 0) {
							tagIconId = AUtils.getArrayResourceId(context, resId, i); // i-th resource id of the array
						}
					}

					// Cached checkboxes beyond the number of entries are never re-added and are
					// dropped.
					final FastCheckBox cached = cache.size() > 0 ? cache.remove(cache.size() - 1) : null;

					final CharSequence entry = entries[i];
					final String entryStr = entry != null ? entry.toString() : "";
					final int[] values = this.values;
					final boolean isSelected;
					if(values.length > 0) {
						// Must agree with indexOfValue: it compares values[i] when values exist,
						// and the raw index otherwise.
						isSelected = i >= 0 && values.length > i && values[i] == value;
					} else {
						isSelected = i == value;
					}

					final Context ctx = tags.getContext();

					FastCheckBox t;
					if(cached != null) {
						t = cached;
					} else {
						t = new FastCheckBox(ctx, null, R.style.TagListPreferenceTag);
					}
					t.setTextInternal(entryStr);

					t.checkedChangeListener = tags;
					t.setTag("TAG");

					if(tintColor != 1) {
						t.iconTintList = tintColor == 0 ? null : ColorStateList.valueOf(tintColor);
					}
					if(drawable != null) {
						t.setIconDrawable(drawable);
					} else {
						t.setIconResource(tagIconId);
					}

					// A new checkbox only needs checking; a reused one may still be checked from
					// earlier and must be cleared.
					if(isSelected) {
						t.setCheckedInternal(true, false);
					} else if(cached != null) {
						t.setCheckedInternal(false, false);
					}

					t.setEnabled(tags.isEnabled());

					// Both reused and new checkboxes are appended after the removals, so tag order
					// follows entry order.
					tags.addView(t, new GravityLayoutParams(ctx, null, 0, R.style.TagListPreferenceTag));
				}
			}

			tags.owner = this;
		} // end recreate


		// With no icon, the icon frame loses its start padding and content and tags start at the
		// list item padding. With an icon they start at 8dp, which is 16px at density 2.
		if(DeviceFlags2.legacyLayout) {
			final View content = layout.requireChildById(R.id.content);
			final View icon = layout.requireChildById(android.R.id.icon_frame);

			final int padding = AUtils.getAttrDimensionOffset(view.getContext(), android.R.attr.listPreferredItemPaddingStart);
			boolean noIcon = getIcon() == null;
			icon.setPaddingRelative(noIcon ? 0 : padding, icon.getPaddingTop(), icon.getPaddingEnd(), icon.getPaddingBottom());

			final float density = view.getResources().getDisplayMetrics().density;
			final int padding2 = Math.round(8 * density); // 8dp
			content.setPaddingRelative(noIcon ? padding : padding2, content.getPaddingTop(), content.getPaddingEnd(), content.getPaddingBottom());
			tags.setPaddingRelative(noIcon ? padding : padding2, tags.getPaddingTop(), tags.getPaddingEnd(), tags.getPaddingBottom());
		}

	}

	@Override
	public void onClick(View v) {
		onClick();
	}

	/**
	 * Preference API
	 */
	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	/**
	 * Preference API
	 */
	@Override
	public final void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// The catch handles a persisted value of another type, logging it and leaving the value
		// unset.
		try {
			if(restoreValue) {
				if(boolMode) {
					// Uses the current value as the fallback when nothing is persisted; a restored
					// true becomes 1.
					final boolean b = getPersistedBoolean(this.value != 0);
					setValue(b ? 1 : 0);
				} else {
					setValue(getPersistedInt(value));
				}
			} else if(boolMode && defaultValue instanceof Boolean) {
				setValue(((Boolean) defaultValue).booleanValue() ? 1 : 0);
			} else if(defaultValue instanceof Integer) {
				setValue((Integer) defaultValue);
			} else if(defaultValue instanceof String) {
				if(boolMode) {
					setValue("true".equals(defaultValue) ? 1 : 0);
				} else {
					try {
						setValue(Integer.parseInt((String) defaultValue));
					} catch(final Exception ex) { ex.printStackTrace(); } // Invalid
				}
			}
			// Does nothing if no branch above called setValue.
			updateSummary();
		} catch(ClassCastException ex) {
			Log.e("TagListPreference", toString(), ex);
		}
	}

	@Override
	public void onTagChecked(String value, int index) {
		int newValue = index;
		final int[] values = this.values;
		// With values, an out-of-range index is ignored. In index mode the index is used directly.
		if(values.length > 0) {
			if(index >= 0 && index < values.length) {
				newValue = values[index];
			} else { // Invalid, ignore
				return;
			}
		}

		// A listener returning false vetoes the change, so the value and checkboxes stay as they
		// were.
		if(callChangeListener(newValue)) {
			setValue(newValue);
		}
	}

	public void setEntries(int entriesResId) {
		setEntries(getContext().getResources().getTextArray(entriesResId));
	}

	public void setEntries(CharSequence[] entries) {
		this.entries = entries;
	}

	@Override
	public void setSummary(CharSequence summary) {
		// Keeps the helper's copy in step with the one Preference stores.
		summaryHelper.setSummaryValue(summary);
		super.setSummary(summary);
	}

	public void setSummary2(int summaryResId) {
		final SummaryHelper helper = summaryHelper;
		helper.setSummaryText(helper.host.getContext().getString(summaryResId));
	}

	public void setSummary2(String text) {
		summaryHelper.setSummaryText(text);
	}

	public void setValue(int value) {
		// Repeating the same value is a no-op once a value is set, so nothing is persisted or
		// notified again.
		if(this.value != value || !valueSet) {
			this.value = value;
			valueSet = true;

			if(boolMode) {
				// Any nonzero value is stored as true and restores as 1.
				persistBoolean(value != 0);
			} else {
				persistInt(value);
			}
			updateSummary();
			notifyDependencyChange(shouldDisableDependents());
			notifyChanged();
		}
	}

	public void setValues(int[] values) {
		this.values = values;
	}

	/**
	 * Does not perform any trimming
	 *
	 * @see android.preference.Preference#shouldDisableDependents()
	 */
	@Override
	public boolean shouldDisableDependents() {
		// Compared against the raw stored value, not the entry index.
		return disableValue == value || super.shouldDisableDependents();
	}

	public final void updateSummary() {
		if(!valueSet) {
			return;
		}

		final int value = this.value;
		CharSequence summary = null;
		try {
			int index = indexOfValue(value);

			// A negative index from index mode throws here and, like any formatting error, ends in
			// the "BAD TRANSLATION" summary.
			if(translations != null && index < translations.length) {
				CharSequence translation = translations[index];
				if(translation != null) {
					// A translation with a format specifier receives the entry as its only
					// argument, or an empty string when the entry is missing; a translation
					// without one is used as is.
					if(TUtils.hasFormatSpecifier(translation)) {
						CharSequence entry = entries != null && index < entries.length ? entries[index] : null;
						if(entry == null) {
							entry = "";
						}
						summary = AUtils.formatSingleArg(entry, translations[index].toString());
					} else {
						summary = translation;
					}
				}
			}
		} catch(Throwable ex) {
			Log.e("TagListPreference", "", ex);
			summary = "BAD TRANSLATION";
		}
		// With no translation the previous summary stays, and getSummary falls back to the
		// matching entry.
		if(summary != null) {
			setSummary(summary);
		}
	}
}
