/*
 * Shows a one-field dialog for naming a preset, prefilled either with a rename target or with a
 * suggested name from the intent. On confirm it returns the trimmed name as the "name" extra with
 * RESULT_OK. As the text changes, the confirm button is enabled only for a non-blank name that
 * differs from the rename target. Its label switches to overwrite when the intent's data URI
 * already holds a row with that name in the nameCol column.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastButton;

public class ReverbPresetEditActivity extends BasePSDialogActivity implements TextWatcher, View.OnClickListener {
	/**
	 * Counting rows is enough to tell whether a name is taken; no row data is read.
	 */
	private static final String[] COUNT_PROJECTION = new String[] {"COUNT(*)"};
	EditText nameEdit;
	private FastButton confirmButton;
	/**
	 * Set only in rename mode; a name equal to it keeps the confirm button disabled.
	 */
	private String originalName;

	private Uri dataUri;
	private String nameColumn;

	/**
	 * A single reused argument array; each lookup overwrites its one slot.
	 */
	private String[] selectionArgs = new String[1];

	@Override public void afterTextChanged(final Editable s) {}
	@Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
	@Override public void jasi2169teamuret() {}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setDialogContent(R.layout.input_text_dialog);

			ViewGroup tools = (ViewGroup)findViewById(R.id.dialog_buttons_layout);

			TextView title = (TextView)findViewById(R.id.title);
			getLayoutInflater().inflate(R.layout.btn_confirm, tools);

			FastButton confirmBtn = (FastButton)findViewById(R.id.positive_btn);
			confirmBtn.setText(R.string.confirm);
			confirmBtn.setOnClickListener(new View.OnClickListener() {
				public void jasi2169teamuret() {}

				@Override
				public void onClick(final View v) {
					if (isDismissed()) return;
					String newName = nameEdit.getText().toString().trim();
					// A blank name is ignored silently, although updateConfirmButton normally
					// keeps the button disabled in that case.
					if (newName.length() > 0) {
						Intent result = new Intent();
						result.putExtra("name", newName);
						setResult(RESULT_OK, result);
						collapseDialog();
					}
				}
			});
			confirmButton = confirmBtn;

			FastButton cancelBtn = (FastButton)findViewById(R.id.neutral_btn);
			cancelBtn.setText(R.string.cancel);
			cancelBtn.setVisibility(View.VISIBLE);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				public void jasi2169teamuret() {}

				@Override
				public void onClick(final View v) {
					if (isDismissed()) return;
					setResult(RESULT_CANCELED);
					collapseDialog();
				}
			});

			nameEdit = (EditText)findViewById(R.id.name_edit);
			nameEdit.addTextChangedListener(this);
			String rename = getIntent().getStringExtra("rename");
			// A non-empty rename extra switches to rename mode and takes precedence over the name
			// extra.
			if (!TextUtils.isEmpty(rename)) {
				originalName = rename;
				TextView titleRenameText = (TextView)findViewById(R.id.rename_from_text);
				titleRenameText.setText(getString(R.string.rename_from, rename));
				titleRenameText.setVisibility(View.VISIBLE);
				nameEdit.setText(rename);
				title.setText(R.string.rename_preset);
			} else {
				originalName = null;
				String name = getIntent().getStringExtra("name");
				nameEdit.setText(name);
				title.setText(R.string.save_reverb_preset);
			}

			dataUri = getIntent().getData();
			nameColumn = getIntent().getStringExtra("nameCol");
			// Without nameCol, the lookup falls back to a column called name.
			if (TextUtils.isEmpty(nameColumn)) nameColumn = "name";

			// Cancelled is preset as the result, so any exit other than confirm reports
			// RESULT_CANCELED.
			setResult(RESULT_CANCELED);
		} catch (RuntimeException re) {
			handleException(re, true);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The setText calls in onCreate already fire onTextChanged, but before dataUri and
		// nameColumn are set, so the overwrite label is only right after this recheck.
		updateConfirmButton();
	}

	@Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		updateConfirmButton();
	}

	private void updateConfirmButton() {
		String newName = nameEdit.getText().toString();
		// The untrimmed text is compared with originalName, so "Hall " differs from a rename
		// target "Hall" and the button stays enabled.
		if (newName.trim().length() != 0 && !newName.equals(originalName)) {
			long foundId = findPresetIdByName(newName.trim());
			// Any count above zero means the name is taken, so confirming will overwrite that
			// preset.
			if (foundId > 0) {
				confirmButton.setText(R.string.overwrite_preset);
			} else {
				confirmButton.setText(R.string.confirm);
			}
			confirmButton.setEnabled(true);
		} else {
			confirmButton.setEnabled(false);
		}
	}

	// Returns the number of rows whose name matches case-insensitively.
	private long findPresetIdByName(final String name) {
		if (dataUri != null) {
			selectionArgs[0] = name;
			// The column name is joined into the selection and the value goes in as an argument;
			// with NOCASE, "hall" also counts a row named "Hall".
			final Cursor c = getContentResolver().query(dataUri, COUNT_PROJECTION, nameColumn + "=? COLLATE NOCASE", selectionArgs, null);
			// A null cursor counts as no match.
			if (c == null) {
				return 0;
			}
			try {
				if (c.moveToNext()) {
					return c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		return 0;
	}
}
