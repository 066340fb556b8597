/*
 * Runs a dialog for adding or updating a named preset, with the subclass supplying the table, URI,
 * projection, store setup and confirm action. onCreate wires the buttons and calls
 * onPresetStoreReady, then looks up any preset name by exact match: the query runs on a background
 * executor and its result is applied on the main executor. Each edit to the name field repeats
 * this lookup, so the dialog switches between add and update mode as the user types. The nested
 * listener posts bus messages after REST writes, and the adapter offers up to five name
 * suggestions.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.FastButton;

import java.util.ArrayList;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AbstractVolumeControl;
import unnamed.CursorQueries;
import unnamed.MessageBus;
import unnamed.Operation;
import unnamed.RestLibrary;
import unnamed.StateBus;
import unnamed.UiUtils;
import unnamed.UriHandler;

public abstract class BaseAddPresetActivity extends BaseDialogActivity implements TextWatcher {
	/**
	 * Zero means add mode; any other value is the row id of the existing preset with the typed
	 * name, set only through applyPreset.
	 */
	protected long presetId;
	
	@Nullable
	protected StateBus stateBus;
	
	@Nullable
	protected Operation queryTask;
	
	@Nullable
	protected String presetName;
	/** EditText | AutoCompleteTextView */
	@Nullable
	protected EditText nameInput;
	
	@Nullable
	private FastButton confirmButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The bus is stored in the field before onPresetStoreReady receives it.
		StateBus bus = stateBus = StateBus.StateBusLookup.getBus(this, R.id.bus_primary);
		
		final FastButton confirmButton = (FastButton)findViewById(R.id.confirm);
		confirmButton.setText(2131230783);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks that arrive after the dialog is dismissed are ignored, so onConfirm runs
				// only while it is showing.
				if(!isDismissed()) {
					onConfirm();
				}
			}
		});
 		this.confirmButton = confirmButton;
		
 		FastButton cancelButton = (FastButton)findViewById(R.id.cancel);
		cancelButton.setText(R.string.cancel);
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!isDismissed()) {
					setResult(RESULT_CANCELED);
					collapseDialog();
				}
			}
		});
		
		View applyButton = findViewById(R.id.divider_1);
		applyButton.setVisibility(View.GONE);
		
		EditText input = nameInput = (EditText)findViewById(R.id.input_1);
		input.setHint(R.string.name_hint);
		
		// This hook runs before presetName is tested, so it is where a subclass can set a name to
		// start in update mode.
		onPresetStoreReady(bus);
		
		if(UiUtils.isNotEmpty(presetName)) {
			setTitle(R.string.preset_update_title);
			loadPreset(UiUtils.assertNonNull(presetName));
		}
		else {
			applyPreset(0, null);
		}
		
		// The text is set before the watcher is added, so this initial fill does not start a
		// second lookup.
		input.setText(presetName);
		input.selectAll();
		input.addTextChangedListener(this);
		
		if(input instanceof AutoCompleteTextView) {
			((AutoCompleteTextView)input).setAdapter(new NameSuggestAdapter(this, getTableName()));
		}
	}
	
	/**
	 * Builds a two-stage chain: the first stage queries off the main thread and fills the holder's
	 * cursor, the second reads it on the main executor.
	 */
	private void loadPreset(@NonNull String name) {
		final CursorQueries cursorQueries = (CursorQueries)UiUtils.assertNonNull(getApplication().getSystemService("__DataAPI"));
		final QueryHolder h = new QueryHolder();
		h.name = name;
		Operation t = this.queryTask;
		if(t == null) {
 			t = new Operation() {
				@Override
				public boolean process(Object data) {
					QueryHolder h = (QueryHolder)data;
					// Matches the name exactly; the projection's first column must hold the id,
					// since the next stage reads it with getLong(0).
					h.cursor = cursorQueries.provider.query(getContentUri(), getProjection(), "name=?", new String[] {h.name}, null);
					return true;
				}
			}.setExecutor(cursorQueries.executor.getExecutor()).chain(new Operation() {
				@Override
				public boolean process(Object data) {
					boolean found = false;
					QueryHolder h = (QueryHolder)data;
					Cursor c = h.cursor;
					if(c != null) {
						if(c.moveToFirst()) {
							found = true;
							applyPreset(c.getLong(0), h.name);
							
							// The cursor is still on its first row here and is closed right after,
							// so subclasses must read what they need now.
							onPresetLoaded(c);
						}
						c.close();
					}
					// A null or empty cursor returns the dialog to add mode and clears presetName.
					if(!found) {
						applyPreset(0, null);
					}
					
					return true;
				}
			}).setExecutor(cursorQueries.executor.mainExecutor);
			this.queryTask = t;
		}
		else {
			// Later calls reuse the existing chain, running cancelAll before the new name is
			// enqueued.
			t.cancelAll();
		}
		t.enqueue(h);
	}
	
	protected void onPresetLoaded(@NonNull Cursor c) {
	}

	/**
	 * Sets mode from the id: applyPreset(42, "Rock") gives the update title and the save label,
	 * while applyPreset(0, null) restores the add title and the label set in onCreate.
	 */
	protected final void applyPreset(long id, @Nullable String name) {
		presetId = id;
		presetName = name;
		if(presetId == 0) {
			setTitle(R.string.preset_add_title);
		}
		else {
			setTitle(R.string.preset_update_title);
		}
		if(confirmButton != null) {
			if(presetId == 0) {
				confirmButton.setText(2131230783);
			}
			else {
				confirmButton.setText(R.string.save);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Re-evaluated on every start, so a blank name leaves confirm disabled.
		updateConfirmButton();
	}
	
	protected abstract void onConfirm();

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateConfirmButton();
		
		EditText input = nameInput;
		if(input != null) {
			// The trimmed text is looked up, so "  Rock " is queried as "Rock".
			loadPreset(input.getText().toString().trim());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
	
	private void updateConfirmButton() {
		EditText input = nameInput;
		FastButton button = confirmButton;
		if(input != null && button != null) {
			// Whitespace-only input counts as empty and disables confirm.
			if(input.getText().toString().trim().length() == 0) {
				button.setEnabled(false);
			}
			else {
				button.setEnabled(true);
			}
		}
	}
	
	@NonNull
	protected abstract Uri getContentUri();
	
	@NonNull
	protected abstract String getTableName();
	
	@NonNull
	protected abstract String[] getProjection();
	
	protected abstract void onPresetStoreReady(@NonNull StateBus bus);
	
	/**
	 * Each lookup gets its own holder, carrying the name into the background stage and the cursor
	 * out to the main stage.
	 */
	public static final class QueryHolder {
		protected QueryHolder() {}
		String name;
		Cursor cursor;
	}
	
	/**
	 * Reacts to REST write results by posting a data-changed message with the payload and, on
	 * updates, a volume snapshot.
	 */
	public static final class PresetResultListener extends UriAndIds.EmptyListener {
		private int requestCode;
		
		@Nullable
		private String nameValue;
		@Nullable
		private String extraValue;
		@Nullable
		private Object payload;

		public PresetResultListener(int requestCode, @Nullable String nameValue, @Nullable String extraValue, @Nullable Object obj) {
			this.requestCode = requestCode;
			this.nameValue = nameValue;
			this.extraValue = extraValue;
			this.payload = obj;
		}
		
		private void showMessage(Context app) {
			Object obj = payload;
			if(obj != null) {
 				MessageBus messageBus = MessageBus.MessageBusHelper.getBus(app, R.id.msg_bus_main);
				messageBus.postAsync(R.id.msg_app_data_changed, 0, 0, obj);
			}
		}
		
		@Override
		public final void onItemUpdate(Context app, @NonNull UriHandler handler, @NonNull UriAndIds extra, @NonNull Uri uri) {
			// An id of zero from the result URI is treated as no update, and nothing is posted.
			long id = RestLibrary.parseLastSegmentId(uri);
			if(id != 0) {
				showMessage(app);
				
				String nameV = nameValue;
				String extraV = extraValue;
				// The snapshot is sent only when both name and extra values were given, using
				// requestCode as the message code.
				if(nameV != null && extraV != null) {
					MessageBus messageBus = MessageBus.MessageBusHelper.getBus(app, R.id.msg_bus_volume_handler);
					messageBus.postAsync(requestCode, 0, 0, new AbstractVolumeControl.Snapshot(id, nameV, extraV));
				}
			}
		}
		
		@Override
		public final void onDelete(Context app, UriAndIds extra, int result) {
			int len = extra.ids.length;
			// With no ids the result must exceed 1; otherwise it must exceed the id count, so 2
			// ids and a result of 3 post a message while a result of 2 does not.
			if(len == 0 && result > 1
			 || result > len) {
				showMessage(app);
			}
		}
		
		@Override
		public final void onInsert(Context app, UriAndIds extra, int result) {
			int len = extra.ids.length;
			if(len == 0 && result > 1
			 || result > len) {
				showMessage(app);
			}
		}
	}
	
	public static final class NameSuggestAdapter extends ArrayAdapter {
		
		@NonNull
		protected final String tableName;
		
		@NonNull
		protected RestProvider restProvider;
 		
		public NameSuggestAdapter(Context context, String tableName) {
			super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList());
			this.restProvider = ((RestProvider)UiUtils.assertNonNull(context.getApplicationContext().getSystemService("__RestProvider")));
			this.tableName = tableName;
		}
		
		@NonNull
		private SuggestFilter filter = new SuggestFilter();

		public final class SuggestFilter extends Filter {

			@Override
			protected final FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// An empty constraint returns zero results with null values, which clears the
				// suggestions.
				if(UiUtils.isNotEmpty(constraint)) {
					StringBuilder selection = new StringBuilder();
 					ArrayList selectionArgsArray = new ArrayList();
 					selection
 					.append("SELECT _id, name FROM ")
 					.append(tableName)
 					.append(" WHERE ");
 					// The query runs only if LIKE clauses were appended; their arguments are
 					// collected into selectionArgsArray.
 					if(RestLibrary.appendLikeClauses(constraint, new String[] {"name"}, selection, selectionArgsArray)) {
 						// Sorts names case-insensitively and caps suggestions at five.
 						selection.append(" ORDER BY name COLLATE NOCASE LIMIT 5");
 						
 						String[] selectionArgs = (String[])selectionArgsArray.toArray(new String[selectionArgsArray.size()]);
 						final Cursor c = restProvider.rawQueryWithArgs(selection.toString(), selectionArgs);
 						if(c != null) {
 							results.count = c.getCount();
 							if(results.count > 0) {
 								ArrayList names = new ArrayList();
 								results.values = names;
 								while(c.moveToNext()) {
 									// Column 1 is the name, since column 0 is _id.
 									names.add(c.getString(1));
 								}
 							}
 							c.close();
 						}
 					}
				}
				return results;
			}

			@Override
			protected final void publishResults(CharSequence constraint, FilterResults results) {
				// Auto-notify is turned off so clear and addAll do not each notify; a single
				// notification follows.
				setNotifyOnChange(false);
				
				clear();
				if(results.values != null && results.count > 0) {
					addAll((ArrayList)results.values);
				}
				if(results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					// With no results the data is reported invalid rather than changed.
					notifyDataSetInvalidated();
				}
				 
			}
			
		}
		
		@Override
		public final Filter getFilter() {
			return filter;
		}
	}
}
