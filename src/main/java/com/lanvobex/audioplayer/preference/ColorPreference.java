/*
 * Stores a color as text, a '#' with eight zero-padded hex digits of an ARGB int followed by "|@"
 * and a color resource id, and shows it as a swatch in the preference row and as an
 * AmbilwarnaLayout picker in a dialog. onCreateDialogView keeps the picker in the view field.
 * onBindDialogView loads the current text into it. onDialogClosed reads the picker's hsv back into
 * a new string and then clears the field. setText persists every first or changed value and
 * notifies dependents only on a real change. getSummaryText shows the resolved hex, plus the
 * resource name when the suffix holds a nonzero id.
 */
package com.lanvobex.audioplayer.preference;

import common.GravityLayoutParams;
import common.ColorPrefUtils;
import common.RoundOutline;
import common.StringConcat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.widget.AmbilwarnaLayout;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.app.PseudoAlertDialog;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.ScrollingBehavior;

public final class ColorPreference extends PseudoAlertDialogPreference {
	public String text = null;
	public boolean hasValue;
	public AmbilwarnaLayout view;
	
	/**
	 * Static, so every ColorPreference row shares this one provider; onCreateView clips each
	 * swatch to it.
	 */
	public static final RoundOutline outlineProvider = new RoundOutline(3); 
	
	public ColorPreference(final Context context) {
		super(context);
		setLayoutResource(R.layout.preference_color);
	}
	
	public ColorPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.preference_color);
	}
	
	public ColorPreference(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_color);
	}
	
	public ColorPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		setLayoutResource(R.layout.preference_color);
	}
	
	@Override
	public final void setupDialogBuilder(final PseudoAlertDialog.Builder builder) {
		builder.setCustomNoPadding(true);
		builder.setPreferGravity(Gravity.CENTER_VERTICAL);
		builder.setTitle(null);
	}
	
	public String getText() { return this.text; }
	
	@Override
	public final void onBindDialogView(final View view) {
		super.onBindDialogView(view);
		
		final AmbilwarnaLayout layout = this.view;
		if (layout != null) {
			final String text = getText();
			final int alpha = ColorPrefUtils.parseAlpha(text);
			// ColorPrefUtils splits the stored string into RGB and alpha before they are pushed
			// into the picker; nothing is applied while onCreateDialogView has not stored a
			// picker.
			AmbilwarnaLayout.applyColor(layout, ColorPrefUtils.parseRgb(text), alpha, 12);
		}
	}
	
	@Override
	public final void onBindView(final View view) {
		super.onBindView(view);
		
		final View color = view.findViewById(R.id._color);
		final Context context = getContext();
		color.setBackgroundColor(ColorPrefUtils.resolveColor(context, text));
	}
	
	@Override
	public final View onCreateDialogView() {
		// Must be set before super.onCreateDialogView, which inflates whatever dialog layout is
		// set at that moment.
		setDialogLayoutResource(R.layout.ambilwarna_layout);
		final FastLayout rootView = (FastLayout)super.onCreateDialogView();
		final Context context = rootView.getContext();
		
		// Kept so onBindDialogView can fill the picker and onDialogClosed can read its hsv back.
		this.view = (AmbilwarnaLayout)rootView.requireChildById(R.id.ambilwarna_layout);
		
		final ScrollingBehavior sb = new ScrollingBehavior(context, null, 0, 0, rootView);
		sb.scrollEnabled = true;
		
		// Width fills the dialog and height wraps the picker.
		rootView.setLayoutParams(new GravityLayoutParams(GravityLayoutParams.MATCH_PARENT, GravityLayoutParams.WRAP_CONTENT));
		return rootView;
	}
	
	@Override
	public final View onCreateView(final ViewGroup parent) {
		final View view = super.onCreateView(parent);
		
		final View _color = view.findViewById(R.id._color);
		_color.setOutlineProvider(outlineProvider);
		_color.setClipToOutline(true);
		
		return view;
	}
	
	@Override
	public final void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		final AmbilwarnaLayout layout = this.view;
		if (positiveResult && layout != null) {
			// HSVToColor with only the hsv array gives a fully opaque int, so pure red {0,1,1}
			// becomes 0xFFFF0000 and toHexString gives "ffff0000"; the loop pads any shorter hex
			// with leading zeros up to eight digits.
			final int rgb = Color.HSVToColor(layout.hsv);
			
			final StringBuilder sb = new StringBuilder("#");
			final String s = Integer.toHexString(rgb);
			for (int i=0, count = 8 - s.length(); i < count; i++) { sb.append('0'); }
			sb.append(s);
			
			String text = sb.toString();
			// The resource id is always appended, even when it is 0, e.g. "#ffff0000|@0";
			// parseColorResId then yields 0 and the summary shows only the hex.
			text += "|@" + layout.colorResId; 
			
			// The listener may veto the new string, and the stored value then stays as it was.
			if (callChangeListener(text)) {
				setText(text);
			}
		}
		
		// Cleared on every close, positive or not, so bind and close only ever touch a picker that
		// was set by onCreateDialogView.
		this.view = null;
	}
	
	@Override
	public final Object onGetDefaultValue(final TypedArray a, final int index) {
		return a.getString(index);
	}
	
	@Override
	public final void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
		// When restoring, the current text is the fallback if nothing was persisted.
		final String text = restoreValue ? getPersistedString(this.text) : (String)defaultValue;
		setText(text);
	}
	
	
	public void setText(final String text) {
		// The first call always persists, even when the value is unchanged (e.g. null onto null),
		// because hasValue starts false; listeners and dependents are notified only on an actual
		// change.
		final boolean changed = !TextUtils.equals(this.text, text);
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
	
	
	@Override
	public boolean shouldDisableDependents() { return TUtils.isEmpty(text) || super.shouldDisableDependents(); }
	
	private static int parseColorResId(final String text) {
		final int idx = text.indexOf("|@");
		if (idx < 0) { return 0; }
		try {
			return Integer.parseInt(text.substring(idx + 2).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	@Override
	public final CharSequence getSummaryText() {
		if (!TUtils.isEmpty(text)) {
			final int rgb = ColorPrefUtils.resolveColor(getContext(), text);
			final String hex = "#" + ColorPrefUtils.toHex(rgb);
			final int colorResId = parseColorResId(text);
			
			if (colorResId != 0) {
				// Produces e.g. "#ffff0000 | " followed by the resource's name from AUtils.
				return StringConcat.concatWithSeparator(hex, " | ").append(AUtils.getResourceName(getContext(), colorResId)).toString();
			}
			return hex;
		}
		return null;
	}
}
