/*
 * Configuration screen for the 4x4 widget that extends the shared style editor with one more saved
 * setting, an integer theme. readExtraField and writeExtraFields read and write the theme under
 * the name "theme" alongside the base style fields. On the advanced page, a spinner picks the
 * theme and a checkbox toggles flag bit 4096. refreshAdvancedPage pushes stored values into those
 * controls while listeners are muted. The two listeners write user changes back into the current
 * style.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import java.io.IOException;

import unnamed.ThemedStyleSettings;
import unnamed.StyleSettings;
import unnamed.PrefsReader;
import unnamed.PrefsWriter;

public class Widget4x4Configure extends BaseWidgetConfigure {

	public Widget4x4Configure() {
		widgetProvider = new Widget4x4Provider();
		layoutResId = R.layout.O;
		configResId = R.raw.ll1l;
		colorStyleCount = 6;
	}

	@Override
	protected final int[] getOptionLayoutIds() {
		return new int[] {R.layout.Q, R.layout.S, R.layout.L};
	}

	@Override
	protected final boolean readExtraField(final String name, final PrefsReader reader, final StyleSettings out) throws IOException {
		boolean handled = false;
		if ("theme".equals(name)) {
			((ThemedStyleSettings) out).theme = reader.readInt();
			handled = true;
		}
		// Returns false for any name other than "theme", leaving that field unread here.
		return handled;
	}

	@Override
	protected final void writeExtraFields(final PrefsWriter o, final StyleSettings settings) throws IOException {
		// Uses the same "theme" name that readExtraField matches, so a saved style reads back its
		// theme.
		o.name("theme").value(((ThemedStyleSettings) settings).theme);
	}

	@Override
	protected final void onStyleUpdated(final StyleSettings out) {
	}


	@Override
	protected void initWidgetConfig() {
		updateWidgetSize(R.dimen._ׅ0x1, false, R.dimen.l1l1);
	}

	@Override
	protected final void setupAdvancedPage(final ViewGroup page) {
		super.setupAdvancedPage(page);

		final Spinner sp = (Spinner) page.findViewById(R.id.R);
		// The spinner is optional in the page layout, so its setup is skipped when the id is not
		// found.
		if (sp != null) {
			final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ll1l, R.layout.B);
			adapter.setDropDownViewResource(R.layout.A);
			sp.setAdapter(adapter);
			// A non-null tag is put on the spinner; onItemSelected passes the spinner to
			// consumeProgrammaticTag and returns early whenever that reports true.
			sp.setTag(new Object());
			sp.setOnItemSelectedListener(this);
		}
		CheckBox cb = (CheckBox) page.findViewById(R.id._ׅ);
		cb.setOnCheckedChangeListener(this);
	}

	@Override
	protected final void refreshAdvancedPage(final StyleSettings s, final ViewGroup page) {
		super.refreshAdvancedPage(s, page);

		// Muting here makes onCheckedChanged return early, so binding the checkbox below does not
		// write the flag back as if the user had changed it.
		setSuppressed(true);
		Spinner sp = (Spinner) page.findViewById(R.id.R);
		// The stored theme is capped at the last spinner index: with 3 entries and theme 5, min(2,
		// 5) selects index 2.
		setSpinnerSelectionSilently(sp, Math.min(sp.getCount() - 1, ((ThemedStyleSettings) s).theme));
		// Bit 4096 is 0x1000, the same bit Widget4x4Provider.getAlbumArtLayoutId tests to choose
		// the album art layout.
		bindFlagCheckBox(s, page, R.id._ׅ, 4096);
		setSuppressed(false);
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id) {
		if (consumeProgrammaticTag(parent)) return;
		if (parent.getId() == R.id.R) {
			final StyleSettings s = getCurrentStyle();
			// Nothing is changed or saved when there is no current style or it carries no theme
			// field.
			if (s == null || !(s instanceof ThemedStyleSettings)) return;
			((ThemedStyleSettings) s).theme = pos;
			queueStyleSave(s);
		}
		else super.onItemSelected(parent, view, pos, id);
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (isSuppressed()) return;
		if (buttonView.getId() == R.id._ׅ) {
			// Other checkboxes and spinners fall through to the base handlers.
			setFlag(4096, isChecked);
		} else super.onCheckedChanged(buttonView, isChecked);
	}

}
