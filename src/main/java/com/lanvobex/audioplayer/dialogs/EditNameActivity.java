/*
 * Dialog that reads a name from an EditText for the field and content uri carried by a UriAndIds,
 * either to edit an existing value or to enter a new one. In insert mode with a default name, a
 * background query finds the next free numbered variant and the main thread fills it in. Each text
 * change queries on a background executor how many rows already hold that exact name, and
 * updateOkState on the main executor enables OK only when none do. Every chained step passes one
 * EditState along, and the query steps leave a cursor in it for the next step. confirm puts the
 * value into the ContentValues and extras, attaches a listener that posts bus messages, and posts
 * an edit or insert command.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.FastButton;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.CursorQueries;
import unnamed.MessageBus;
import unnamed.Operation;
import unnamed.RestLibrary;
import unnamed.UiUtils;
import unnamed.UriHandler;

/**
 * Dialog for editing/entering name of album, artist etc, renaming playlists etc
 */
public class EditNameActivity extends BaseDialogActivity implements TextWatcher {
	/** Dialog can work in two modes: either editing name of existing items in db, or
	 * just show edit field and then just return the query result */
	private boolean editMode;

	/** Field name in db */
	private @Nullable String fieldName;

	/**
	 * Counts rows. ExistsQueryOperation reads this projection from the activity, and
	 * ExistsResultOperation treats a count above zero as a clash.
	 */
	protected final @NonNull String[] projection = new String[]{"COUNT(_id)"};

	/**
	 * Set only when the "obj" extra resolves to a UriAndIds. confirm returns early while it is
	 * null.
	 */
	private @Nullable UriAndIds uriAndIds;

	protected @Nullable EditText editText;
	private @Nullable FastButton okButton;
	/**
	 * Built on the first non-empty edit and then reused, so later edits cancel and re-enqueue the
	 * same chain instead of building a new one.
	 */
	private @Nullable Operation existsCheckTask;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle bundle = getIntent().getExtras();
		UriAndIds uriAndIds = null;
		Bundle extraParams = null;

		// The "obj" extra is either the UriAndIds itself or a Bundle that holds it under the same
		// key, so one level is unwrapped.
		Object objParam = bundle.get("obj");
		if( objParam instanceof Bundle ) {
			objParam = ((Bundle) objParam).getParcelable("obj");
		}
		if( objParam instanceof UriAndIds ) {
			uriAndIds = (UriAndIds) objParam;
			this.uriAndIds = uriAndIds;
			extraParams = uriAndIds.extraParams;
		}

		// Without extraParams there is no field, text or mode to use, so the dialog cancels right
		// away.
		if( uriAndIds == null || extraParams == null ) {
			setResult(RESULT_CANCELED);
			collapseDialog();
			return;
		}

		final String field = extraParams.getString("dialog_edit_field");
		final String defName = extraParams.getString("dialog_default_text");
		final String editLabel = extraParams.getString("dialog_edit_label");
		String dialogTitle = extraParams.getString("dialog_title");

		this.fieldName = field;
		editMode = extraParams.getBoolean("dialog_edit_mode", false);

		if( !UiUtils.isNullOrEmpty(dialogTitle) ) {
			setTitle(dialogTitle);
		} else {
			setTitle(R.string.edit);
		}

		final FastButton okButton = findViewById(R.id.positiveButton);
		okButton.setText(R.string.ok);
		// OK starts disabled. Only updateOkState, fed by the exists check, turns it on.
		okButton.setEnabled(false);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				// A click acts only while isDialogInteractive() is false, and confirm repeats the
				// same guard.
				if( !isDialogInteractive() ) {
					confirm();
				}
			}
		});
		this.okButton = okButton;

		final FastButton cancelButton = findViewById(R.id.negativeButton);
		cancelButton.setText(R.string.cancel);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override public void onClick(View v) {
				if( !isDialogInteractive() ) {
					setResult(RESULT_CANCELED);
					collapseDialog();
				}
			}
		});

		findViewById(R.id.negativeButtonEmpty).setVisibility(View.GONE);

		final EditText editText = findViewById(R.id.edit_text);
		this.editText = editText;

		// The text is set here before the listener is attached further down, so this prefill runs
		// no exists check, and OK stays disabled until the user edits.
		if( editMode ) {
			editText.setText(defName);
			editText.selectAll();
		} else if( UiUtils.isNotEmpty(defName) ) {
			// In insert mode the default is only a base. FillNameOperation fills the field later,
			// after the listener is attached, so that fill does trigger the exists check.
			final String name = UiUtils.nonNull(defName);
			// Look up the next free numbered variant of the default name
			final CursorQueries cursorQueries = (CursorQueries) UiUtils.assertNonNull(getApplication().getSystemService("__DataAPI"));
			final EditState state = new EditState();
			state.name = name;
			if( uriAndIds != null ) {
				state.uri = uriAndIds.uri;
				state.field = UiUtils.assertNonNull(this.fieldName);
				// FindNextNameOperation runs on the background executor, then FillNameOperation
				// runs on mainExecutor. Both share this EditState.
				new FindNextNameOperation(this, cursorQueries).setExecutor(cursorQueries.executor.getExecutor())
						.chain(new FillNameOperation(this))
						.setExecutor(cursorQueries.executor.mainExecutor).enqueue(state);

			}

		}

		editText.addTextChangedListener(this);

		final TextView editLabelView = findViewById(R.id.edit_label);

		if( !UiUtils.isNullOrEmpty(editLabel) ) {
			editLabelView.setText(editLabel);
			editLabelView.setVisibility(View.VISIBLE);
		}
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override public void afterTextChanged(Editable s) { }

	/**
	 * A name that is blank after trim disables OK without a query. Any other name is checked
	 * against the rows under uriAndIds.uri.
	 */
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
		final EditText editText = this.editText;
		final FastButton okButton = this.okButton;
		if( editText == null || okButton == null ) {
			return;
		}
		final String name = editText.getText().toString().trim();
		if( name.length() == 0 ) {
			okButton.setEnabled(false);
		} else {
			final CursorQueries cursorQueries = (CursorQueries) UiUtils.assertNonNull(getApplication().getSystemService("__DataAPI"));

			final EditState state = new EditState();
			state.name = name;
			if( uriAndIds != null ) {
				state.uri = uriAndIds.uri;
				state.field = UiUtils.assertNonNull(fieldName);

				Operation task = existsCheckTask;
				if( task == null ) {
					// Checks whether an item with the same name already exists
					task = new ExistsQueryOperation(this, cursorQueries).setExecutor(cursorQueries.executor.getExecutor())
							.chain(new ExistsResultOperation(this)).setExecutor(cursorQueries.executor.mainExecutor);

					existsCheckTask = task;
				} else {
					// The reused chain has cancelAll called on its earlier run before the new
					// state is queued.
					task.cancelAll();
				}

				task.enqueue(state);
			}
		}
	}

	/**
	 * Re-reads the current text instead of the queried name, so a field that has gone blank keeps
	 * OK off whatever the query found. Otherwise OK follows alreadyExists, and the error text is
	 * set or cleared with it.
	 */
	protected final void updateOkState(boolean alreadyExists) {
		final EditText editText = this.editText;
		final FastButton okButton = this.okButton;
		if( editText == null || okButton == null ) {
			return;
		}
		String name = editText.getText().toString().trim();
		if( name.length() == 0 ) {
			okButton.setEnabled(false);
		} else {
			okButton.setEnabled(!alreadyExists);
			if( alreadyExists ) {
				editText.setError(getString(R.string.error_name_already_exists));
			} else {
				editText.setError(null);
			}
		}
	}

	protected final void confirm() {
		final EditText editText = this.editText;
		UriAndIds uriAndIds = this.uriAndIds;
		// Requires a non-interactive dialog, the UriAndIds, the EditText and a non-empty field
		// name. Otherwise nothing is posted and the dialog stays open.
		if( isDialogInteractive() || uriAndIds == null || editText == null || !UiUtils.isNotEmpty(fieldName) ) {
			return;
		}
		String newValue = editText.getText().toString().trim();
		ContentValues values = uriAndIds.values;
		// A blank trimmed value is rejected. Insert mode also needs ContentValues to put the value
		// into.
		if( !UiUtils.isNotEmpty(newValue) || (!editMode && values == null) ) {
			return;
		}
		// In edit mode the values may be null. Then only the "new_name" extra carries the new
		// text.
		if( values != null ) {
			values.put(fieldName, newValue);
		}
		if( editMode ) {
			UiUtils.assertNonNull(uriAndIds.extraParams).putString("new_name", newValue);
		}

		// Replaces any listener already on uriAndIds. An update is posted as an ItemUpdate on the
		// app bus, and a delete posts the optional "dialog_msg_on_update" text as an app dialog
		// message.
		uriAndIds.listener = new UriAndIds.EmptyListener() {
			@Override public void onItemUpdate(Context c, UriHandler uriHandler, UriAndIds uriAndIds, Uri uri) {
				UriAndIds.ItemUpdate msg = new UriAndIds.ItemUpdate(uriAndIds, uri, uriHandler);
				MessageBus.Helper.getBus(EditNameActivity.this, R.id.bus_app).postAsync(R.id.MSG_LIBRARY_ENTITY_INSERTED, 0, 0, msg);
			}

			@Override public void onDelete(Context c, UriAndIds uriAndIds, int rowId) {
				Bundle bundle = uriAndIds.extraParams;
				if( bundle != null ) {
					String msg = bundle.getString("dialog_msg_on_update");
					if( UiUtils.isNotEmpty(msg) ) {
						MessageBus.Helper.getBus(c, R.id.messageBusObs).postAsync(R.id.msg_app_dialog, 0, 0, msg);
					}
				}

			}
		};

		// postNow sends edit_and_apply_uri_and_ids in edit mode and db_insert otherwise. The
		// result is then set and the dialog collapses.
		MessageBus.Helper.getBus(this, R.id.bus_data_cmd).postNow(this, editMode? R.id.edit_and_apply_uri_and_ids : R.id.db_insert, 0, 0, uriAndIds);

		setResult(RESULT_OK);
		collapseDialog();
	}

	/**
	 * Mutable carrier handed from step to step: uri, field and name are inputs, and cursor is
	 * filled by a query step for the step after it.
	 */
	public static final class EditState {
		Uri uri;
		String name;
		String field;
		Cursor cursor;

		@Override public final String toString() {
			return super.toString() + " field=" + field + " name=" + name + " uri=" + uri + " cursor=" + cursor;
		}

		protected EditState() { }
	}

	static final class FillNameOperation extends Operation {

		final EditNameActivity activity;

		FillNameOperation(EditNameActivity activity) {
			this.activity = activity;
		}

		/**
		 * Runs on the main executor and writes the already suffixed name from
		 * FindNextNameOperation into the field, selected so typing replaces it.
		 */
		@Override public final boolean process(Object o) {
			EditNameActivity.EditState state = (EditNameActivity.EditState) o;
			String text = state.name;
			EditText editText = activity.editText;
			if( editText != null ) {
				editText.setText(text);
				editText.selectAll();
			}

			return true;
		}

	}

	static final class FindNextNameOperation extends Operation {

		final CursorQueries cursorQueries;
		final EditNameActivity activity;

		FindNextNameOperation(EditNameActivity activity, CursorQueries cursorQueries) {
			this.activity = activity;
			this.cursorQueries = cursorQueries;
		}

		@Override public final boolean process(Object o) {
			return findNextName((EditNameActivity.EditState) o);
		}

		/**
		 * For base "Mix" (length 3), substrPos is 4 and the pattern is "Mix %", and the default
		 * becomes "Mix 1". SUBSTR gives " 7" for a row "Mix 7". Rows sort by that tail cast to an
		 * integer, descending, so the top row yields "Mix 8". With no match "Mix 1" stays.
		 */
		private boolean findNextName(EditNameActivity.EditState state) {
			String name = state.name;
					
			int substrPos = name.length() + 1;
			// The escaped base plus a trailing '%' matches values that start with the base and a
			// space, with no case distinction, which fits the ESCAPE '\\' clause of the query.
			final String pattern = RestLibrary.escapeLike(name + ' ') + '%';
			name = name + ' ';
			state.name = name + "1";
			String field = state.field;
			final String[] projection = new String[]{"SUBSTR(" + field + ", " + substrPos + ") AS _name",};
			final Cursor c = state.cursor = cursorQueries.provider.query(state.uri, projection, field + " LIKE ? ESCAPE '\\' COLLATE NOCASE", new String[]{pattern}, "CAST(SUBSTR(" + field + ", " + substrPos + ") AS INTEGER) DESC LIMIT 1" );
			if( c != null ) {
				try {
					// LIMIT 1 leaves at most one row, the highest number.
					if( c.moveToNext() ) {
						state.name = name + (c.getInt(0) + 1);
					}
				} finally {
					// Closed here while state.cursor still refers to it, and FillNameOperation
					// never reads the cursor.
					c.close();
				}
			}
			return true;
		}

	}

	static final class ExistsResultOperation extends Operation {

		final EditNameActivity activity;

		ExistsResultOperation(EditNameActivity activity) {
			this.activity = activity;
		}

		/**
		 * Runs on the main executor. A null cursor counts as no clash. The cursor is closed here
		 * after its first row is read.
		 */
		@Override public final boolean process(Object o) {
			boolean alreadyExists = false;
			final Cursor c = ((EditNameActivity.EditState) o).cursor;
			if( c != null ) {
				alreadyExists = c.moveToFirst() && c.getInt(0) > 0;
				c.close();
			}
			activity.updateOkState(alreadyExists);

			return true;
		}

	}

	static final class ExistsQueryOperation extends Operation {
		final CursorQueries cursorQueries;
		final EditNameActivity activity;

		ExistsQueryOperation(EditNameActivity activity, CursorQueries cursorQueries) {
			this.activity = activity;
			this.cursorQueries = cursorQueries;
		}

		/**
		 * Matches the trimmed name exactly with field=?. The cursor stays open for
		 * ExistsResultOperation to read and close.
		 */
		@Override public final boolean process(Object o) {
			EditNameActivity.EditState state = (EditNameActivity.EditState) o;
			state.cursor = cursorQueries.provider.query(state.uri, activity.projection, state.field + "=?", new String[]{state.name}, null);

			return true;
		}

	}
}
