package com.lanvobex.audioplayer.preference;

import common.StyleAttrs;
import common.GravityLayoutParams;
import common.DeferredRunnable;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.app.PseudoAlertDialog;
import com.lanvobex.widget.base.EditText;
import com.lanvobex.widget.base.FastLayout;

/**
 * Similar to {@link android.preference.EditTextPreference}, based on {@link PseudoAlertDialogPreference}. <br/>
 * Limits the summary for potentially big texts.
 */
public final class EditTextPreference extends PseudoAlertDialogPreference {
	
	/**
	 * Current value; null and "" both count as empty for dependents and the summary.
	 */
	public String text;
	public String emptyText;
	
	public EditText editText;
	
	public static final int DEFAULT_VALUE = 0;
	public boolean hasValue; 
	
	public EditTextPreference(final Context context) {
		super(context);
		initAttributes(context, null, 0, 0);
	}
	
	public EditTextPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0, 0);
	}
	
	public EditTextPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle, 0);
	}
	
	public EditTextPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs, defStyleAttr, defStyleRes);
	}
	
	public String getText() { return this.text; }
	
	@Override
	public final void onBindDialogView(final View view) {
		super.onBindDialogView(view);
		final FastLayout layout = (FastLayout)view;
		
		final CharSequence message = getDialogMessage();
		final TextView messageView = (TextView)layout.findChildById(R.id.label);
		
		if (messageView != null) {
			if (!TUtils.isEmpty(message)) {
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(getDialogMessage());
			} else {
				messageView.setVisibility(View.GONE);
			}
		}
		
		final TextView editTextView = editText;
		if (editTextView != null) {
			editTextView.setText(getText());
			
			// The Handler binds to the calling thread's looper, so the posted runnable runs after
			// this bind pass returns.
			final Handler handler = new Handler();
			handler.post(new DeferredRunnable(22, editTextView));
		}
	}
	
	@Override
	public final View onCreateDialogView() {
		final FastLayout rootView = (FastLayout)super.onCreateDialogView();
		
		editText = (EditText)rootView.findChildById(R.id.edit_text);
		rootView.setLayoutParams(new GravityLayoutParams(-1, -2));
		
		return rootView;
	}
	
	@Override
	public final void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		final android.widget.EditText editText = this.editText;
		// Text is read from the field only when confirmed; cancelling keeps the old value.
		if (positiveResult && editText != null) {
			final String text = editText.getText().toString();
			if (callChangeListener(text)) {
				setText(text);
			}
		}
	}
	
	@Override
	public final Object onGetDefaultValue(final TypedArray a, final int index) {
		return a.getString(index);
	}
	
	@Override
	public final void onRestoreInstanceState(final Parcelable state) {
		// Exact class match, not instanceof, so subclasses and foreign states go to super
		// unchanged.
		if ((state != null) && state.getClass().equals(SavedState.class)) {
			final SavedState ss = (SavedState)state;
			super.onRestoreInstanceState(ss.getSuperState());
			setText(ss.text);
			return;
		}
		
		super.onRestoreInstanceState(state);
	}
	
	@Override
	public final Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) { return superState; } // No need to save instance state since it's persistent
		
		// Only non-persistent preferences reach here; their text would otherwise be lost on
		// recreation.
		final SavedState ss = new SavedState(superState);
		ss.text = getText();
		return ss;
	}
	
	@Override
	public final void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
		String text = restoreValue ? getPersistedString(this.text) : (String)defaultValue;
		setText(text);
	}
	
	
	/**
	 * Does nothing unless the dialog exists and is showing.
	 */
	public void setPositiveButtonEnabled(final boolean enabled) {
		final PseudoAlertDialog dialog = getPseudoDialog();
		if (dialog != null && dialog.isShowing()) {
			dialog.setPositiveButtonEnabled(enabled);
		}
	}
	
	public void setText(final String text) {
		final boolean changed = !TextUtils.equals(this.text, text);
		// The first call always persists, even when unchanged; listeners and dependents are
		// notified only on a real change.
		if (changed || !hasValue) {
			this.text = text;
			hasValue = true;
			persistString(text);
			if (changed) {
				notifyDependencyChange(shouldDisableDependents());
				notifyChanged();
			}
		}
	}
	
	/**
	 * Returns the text, or the empty text if the text is empty, cut to 128 chars.
	 */
	@Override
	public final CharSequence getSummaryText() {
		// Null text is treated as "".
		final String text = this.text != null ? this.text : "";
		if (text.length() == 0) {
			final String emptyText = this.emptyText;
			// emptyText is used only for empty text; with no emptyText the summary is "".
			if (emptyText != null) { return emptyText; }
		}
		// Longer texts are cut: a 200-char text shows its first 128 chars plus "...", 131 chars in
		// all.
		return text.length() > 128 ? text.substring(0, 128) + "..." : text;
	}
	
	
	@Override
	public boolean shouldDisableDependents() { return TextUtils.isEmpty(text) || super.shouldDisableDependents(); }
	
	public final void initAttributes(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleResId) {
		final TypedArray array = context.obtainStyledAttributes(attrs, StyleAttrs.EDIT_TEXT_PREFERENCE, defStyle, defStyleResId);
		
		// Must be read before recycle(); the attribute is absent when null.
		this.emptyText = array.getString(0);
		
		array.recycle();
		
		// Falls back to the bundled layout only when the attributes gave no dialog layout.
		if (getDialogLayoutResource() == 0) {
			setDialogLayoutResource(R.layout.preference_edit_textdialog_content);
		}
	}
	
	
	/**
	 * Instance state holding the text of a non-persistent preference.
	 */
	public static class SavedState extends BaseSavedState {
		public String text;
		
		public SavedState(final Parcel source) {
			super(source);
		}
		
		public SavedState(final Parcelable superState) {
			super(superState);
		}
		
		@Override
		public final void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(text);
		}
		
		public static final Parcelable.Creator CREATOR = new EditTextStateCreator();
	}
}
