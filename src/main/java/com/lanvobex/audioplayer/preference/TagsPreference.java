/*
 * Holds a list of tags as one string joined by a separator, persists it, shows it in a preference
 * row and edits it in a pseudo alert dialog. Constructors read the hint, add-button text,
 * separator and limits from attributes. onCreateDialogView builds the editor and keeps it in the
 * tagsEdit field, onBindDialogView fills it, and onDialogClosed joins the edited tags back into
 * the string and clears the field. Tag events from the editor and the neutral "add" button keep
 * that button enabled only while more tags fit.
 */
package com.lanvobex.audioplayer.preference;

import shared.ActivityHost;
import shared.BufferUtils;
import shared.CheckboxListener;
import shared.DialogClickListener;
import common.FastLayoutParams;
import shared.ShowListener;
import common.StyleableAttrs;
import shared.TagListener;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.common.BaseActivity;
import com.lanvobex.utils.TUtils;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.app.PseudoAlertDialog;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.FastTextView;
import com.lanvobex.widget.base.ScrollingBehavior;

import java.util.HashSet;
import java.util.Locale;

public final class TagsPreference extends PseudoAlertDialogPreference implements TagListener {
	public static final int UNSET = 0;

	public String hint, addButtonText, separator;
	public String text;
	public TagsEdit tagsEdit;
	public boolean acceptSpaceInSeparator;
	/**
	 * maxLength starts at 20 and maxCount at 0, but readAttributes clamps both, so with no
	 * attribute set maxCount becomes 1 (0 clamped into 1..20).
	 */
	public int maxLength = 20, maxCount;
	/**
	 * Lets the first setText call persist and mark the value even when it equals the current text,
	 * such as null on first load.
	 */
	public boolean textSet; // Whether setText() has already been applied once

	public TagsPreference(final Context context) {
		super(context);
		readAttributes(context, null, 0, 0);
	}

	public TagsPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0, 0);
	}

	public TagsPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle, 0);
	}

	public TagsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Attribute indices follow the order of StyleableAttrs.TAGS_PREFERENCE; an empty or missing
	 * add-button text falls back to "+".
	 */
	public final void readAttributes(final Context context, final AttributeSet attrs, final int defStyle, int defStyleRes) {
		final TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.TAGS_PREFERENCE, defStyle, defStyleRes);
		hint = a.getString(1);
		addButtonText = a.getString(3);
		separator = a.getString(2);
		maxLength = Utils.clamp(a.getInt(4, maxLength), 1, 100);
		maxCount = Utils.clamp(a.getInt(5, maxCount), 1, 20);
		acceptSpaceInSeparator = a.getBoolean(0, false);
		a.recycle();
		if(TUtils.isEmpty(addButtonText)) {
			addButtonText = "+";
		}
		setLayoutResource(R.layout.preference_tags);
	}

	@Override public final Object onGetDefaultValue(final TypedArray a, final int index) {
		return a.getString(index);
	}

	/**
	 * When restoring, the current text is the fallback passed to getPersistedString.
	 */
	@Override public final void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
		setText(restoreValue ? getPersistedString(text) : (String) defaultValue);
	}

	public String getText() {
		return text;
	}

	/**
	 * Persists whenever the value changed or on the first call, but notifies dependents and the
	 * view only on a real change; for example, a first call with null while text is null persists
	 * without notifying.
	 */
	public void setText(String text) {
		final boolean changed = !TextUtils.equals(this.text, text);
		if(!changed && textSet) return;
		this.text = text;
		textSet = true;

		persistString(text);
		if(changed) {
			notifyDependencyChange(shouldDisableDependents());
			notifyChanged();
		}
	}

	/**
	 * Configures the row's own editor, separate from the dialog editor kept in the tagsEdit field.
	 */
	@Override public final void onBindView(final View view) {
		super.onBindView(view);

		final TagsEdit tagsEdit = (TagsEdit) view.findViewById(R.id.tags_edit);
		tagsEdit.bound = true;

		// A null or empty separator is replaced by the U+001F control character, so joined tags
		// always have a non-empty delimiter.
		String s = separator;
		if(s == null) s = "";
		tagsEdit.separator = s.length() == 0 ? "\u001f" : s;
		tagsEdit.hint = hint;

		if(tagsEdit.hintView != null) {
			tagsEdit.hintView.setText(tagsEdit.hintText);
		}

		// Here the row uses maxCount as its tag count limit.
		tagsEdit.maxCount = maxCount;
		tagsEdit.setTagsText(text);
	}

	/**
	 * Relies on tagsEdit having been set by onCreateDialogView; does nothing to the editor if it
	 * is null.
	 */
	@Override public final void onBindDialogView(final View view) {
		super.onBindDialogView(view);

		final TagsEdit tagsEdit = this.tagsEdit;
		if(tagsEdit != null) {
			final CharSequence message = getDialogMessage();
			final TextView messageView = tagsEdit.messageView;
			if(messageView != null) {
				messageView.setText(message);
				// Message view is only shown when there is a message
				if(message != null && message.length() != 0) {
					messageView.setVisibility(View.VISIBLE);
				} else {
					messageView.setVisibility(View.GONE);
				}
			}
			tagsEdit.setTagsText(getText());
		}
	}

	@Override public final void prepareDialogBuilder(final PseudoAlertDialog.Builder builder) {
		// The neutral button is the add button; keeping the dialog open on it lets tags be added
		// without losing the edit in progress.
		builder.setNeutralButton(addButtonText, this);
		builder.setDismissOnNeutral(false);
		builder.setCustomNoPadding(true);
		builder.setPreferGravity(Gravity.CENTER_VERTICAL);
		builder.setOnShowListener(new ShowListener(this, 0));
	}

	public final void updateNeutralButton() {
		final PseudoAlertDialog dialog = getPseudoDialog();
		final TagsEdit tagsEdit = this.tagsEdit;
		if(dialog != null && tagsEdit != null) {
			// For example, with maxCount 5 the button turns off once the fifth tag is present.
			final boolean enabled = tagsEdit.tagCount < tagsEdit.maxCount;
			dialog.setNeutralButtonEnabled(enabled);
		}
	}

	@Override public void onClick(final DialogInterface dialog, final int which) {
		super.onClick(dialog, which);

		// Opens a second dialog on the last started non-temporary activity, and does nothing if
		// that activity is not an ActivityHost.
		if(which == DialogInterface.BUTTON_NEUTRAL) {
			final Activity activity = BaseActivity.getLastStartedNonTempActivity();

			if(activity instanceof ActivityHost) {
				// One-element array so the positive-button listener and the checkbox listener
				// share the same mutable flag.
				final boolean[] addAfterEdit = {false};

				final PseudoAlertDialog.Builder builder = new PseudoAlertDialog.Builder((ActivityHost) activity)
						.setPreferGravity(Gravity.CENTER_VERTICAL)
						.setTitle(addButtonText)
						.setView(R.layout.merge_edit_text_with_label)
						.setPositiveButton(addButtonText, new DialogClickListener(this, 14, addAfterEdit))
						.setNegativeButton(R.string.cancel, null);

				if(acceptSpaceInSeparator) builder.setCheckbox(R.string.accept_space_in_separator, R.string.accept_space_in_separator_hint, new CheckboxListener(addAfterEdit, 1));

				builder.show();
			}
		}
	}

	@Override public final View onCreateDialogView() {
		Context context = getContext();

		// Must be set before super.onCreateDialogView() inflates the layout.
		setDialogLayoutResource(R.layout.preference_tags_dialog_content);

		final FastLayout content = (FastLayout) super.onCreateDialogView();
		// Uses the inflated content's context for the scrolling behavior.
		context = content.getContext();
		final TagsEdit tagsEdit = (TagsEdit) content.requireChildById(R.id.tags_edit);

		content.setLayoutParams(new FastLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		new ScrollingBehavior(context, null, 0, 0, content).fitToWidth = true;
		// Kept for onBindDialogView, updateNeutralButton and onDialogClosed until the dialog
		// closes.
		this.tagsEdit = tagsEdit;

		String s = separator;
		if(s == null) s = "";
		tagsEdit.separator = s.length() == 0 ? "\u001f" : s;
		tagsEdit.hint = hint;

		if(tagsEdit.hintView != null) {
			tagsEdit.hintView.setText(tagsEdit.hintText);
		}

		// Lets the editor reach this preference.
		tagsEdit.owner = this;
		// The dialog editor's limit is maxCount, like the row's limit in onBindView().
		tagsEdit.maxCount = maxCount;
		tagsEdit.acceptSpaceInSeparator = acceptSpaceInSeparator;

		return content;
	}

	@Override
	public final void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Only children tagged "TAG" count; the first spelling of a tag is kept, compared in lower
		// case under the default locale, so "Rock", "rock" and "" with separator "," yield "Rock".
		// The change listener may veto the new text.
		if(positiveResult) {
			final TagsEdit tagsEdit = this.tagsEdit;
			if(tagsEdit != null) {
				// Join the tag views' texts with the separator, skipping empty and case-insensitive repeated tags
				final HashSet<String> seen = new HashSet<>();
				final StringBuilder sb = new StringBuilder();
				final int childCount = tagsEdit.getChildCount();
				final Locale locale = Locale.getDefault();
				for(int i = 0; i < childCount; i++) {
					final View child = tagsEdit.getChildAt(i);
					if("TAG".equals(child.getTag())) {
						String tag = BufferUtils.asString(((FastTextView) child).text);
						if(tag == null) tag = "";
						if(tag.length() != 0) {
							final String lowerTag = tag.toLowerCase(locale);
							if(!seen.contains(lowerTag)) {
								if(sb.length() > 0) {
									sb.append(tagsEdit.separator);
								}
								sb.append(tag);
								seen.add(lowerTag);
							}
						}
					}
				}
				final String txt = sb.toString();

				if(callChangeListener(txt)) {
					setText(txt);
				}
			}
		}
		// Cleared on every close so later tag events no longer touch a dismissed dialog.
		tagsEdit = null;
	}

	@Override public boolean shouldDisableDependents() {
		// No tags means dependents are disabled.
		return TextUtils.isEmpty(text) || super.shouldDisableDependents();
	}

	@Override public final CharSequence getSummaryText() {
		String summary = text;
		if(summary == null) summary = "";

		boolean empty = summary.length() == 0;

		// An empty value shows the hint, or "" if there is none; text over 128 characters is cut
		// to 128 plus "...", so 200 characters become 131.
		if(empty && hint != null) {
			summary = hint;
		} else if(summary.length() > 128) {
			summary = summary.substring(0, 128) + "...";
		}
		return summary;
	}

	public void setPositiveButtonEnabled(boolean enabled) {
		// Only a showing dialog is changed.
		final PseudoAlertDialog dialog = getPseudoDialog();
		if(dialog != null && dialog.isShowing()) {
			dialog.setPositiveButtonEnabled(enabled);
		}
	}

	@Override
	public void onTagAdded(final String tag) {
		updateNeutralButton();
	}

	@Override
	public void onTagRemoved(final String tag) {
		updateNeutralButton();
	}

	@Override
	public void onTagsCleared() {
		updateNeutralButton();
	}
}
