/*
 * An abstract preset list dialog: initList wires the adapter, list view, filter field and clear
 * button, then connects the player. A row click plays the preset, or in save mode asks to confirm
 * an overwrite and then calls deletePreset. Text typed in the filter field becomes the list's
 * filter text, and clearing it replays the previously selected preset. Subclasses supply
 * playPreset and deletePreset, and must call initList from onCreate in place of super.onCreate,
 * because initList runs the base onCreate itself.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.widget.EmbedListView;

import unnamed.CursorListAdapter;
import unnamed.DialogFactory;

public abstract class BasePresetSelectionDialog extends BasePSDialogActivity implements TextWatcher,
		EmbedListView.QuickMenuHandler
{
	/**
	 * Assigned only in initList and null before it, which is why onDestroy checks it.
	 */
	protected CursorListAdapter adapter;
	protected EmbedListView listView;
	protected Toolbar toolbar;

	/**
	 * True when the launching intent carries the boolean extra "save_mode". It disables selection
	 * and turns row clicks into an overwrite confirmation.
	 */
	protected boolean saveMode;

	@Override public void afterTextChanged(Editable s) {}
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	protected EditText filterEdit;
	protected ProgressBar scanProgress;

	@Override public void jasi2169teamuret() {}

	public final void selectItem(long presetId)
	{
		adapter.setSelectedItemId(presetId);
	}

	protected abstract void playPreset(long presetId, int position);
	protected abstract void deletePreset(long presetId, String presetName);

	/**
	 * The adapter is stored before the base onCreate runs. The result defaults to canceled, so
	 * leaving without a choice reports RESULT_CANCELED. Any runtime failure while wiring views
	 * goes to handleException(e, true).
	 */
	protected final void initList(Bundle savedInstanceState, CursorListAdapter adapter, int menuResId)
	{
		this.adapter = adapter;
		super.onCreate(savedInstanceState);

		setResult(RESULT_CANCELED);

		try
		{
			listView = (EmbedListView)findViewById(R.id.left_drawer);
			filterEdit = (EditText)findViewById(R.id.filter_edit);
			filterEdit.addTextChangedListener(this);
			// The activity is the click listener; onClick routes filter_clear to clearFilter.
			findViewById(R.id.filter_clear).setOnClickListener(this);

			final Intent intent = getIntent();
			if(intent.getBooleanExtra("save_mode", false))
			{
				saveMode = true;
			}

			this.adapter.setListView(listView);
			listView.setAdapter(this.adapter);
			listView.setQuickMenuClickHandler(this);
			listView.setMenuResId(menuResId);

			this.adapter.setSelectionEnabled(!saveMode);

			TypedArray ta = obtainStyledAttributes(new int[]{R.attr.colorForegroundSecondary});
			toolbar = (Toolbar)findViewById(R.id.toolbar);

			ta.recycle();

			// Connecting here starts the player link during creation, and onStart's isConnected
			// check avoids connecting twice.
			connectPlayer();
		}
		catch(RuntimeException e)
		{
			handleException(e, true);
		}
	}

	@Override
	public void onMenuItemClick(MenuItem item, int position, long id)
	{
	}

	@Override
	public final void onViewClick(View view, int position, final long id)
	{
		if(saveMode)
		{
			// The name comes from the row's tag, so the adapter's newView must have tagged each
			// row with a PresetCursorViewHolderBase.
			final String name = ((CursorListAdapter.PresetCursorViewHolderBase)view.getTag()).headerText.getText().toString();

			Resources res = getResources();
			DialogFactory.Builder builder = new DialogFactory.Builder(this)
			.setTitle(R.string.presets_confirmation_label)
			.setMessage(res.getString(R.string.presets_save_overwrite_confirm_msg,
					name))
			.setPositiveButton(R.string.preset_save_overwrite, new DialogInterface.OnClickListener()
			{
				public void jasi2169teamuret() {}

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Confirming the overwrite hands the clicked row's id and name to
					// deletePreset.
					deletePreset(id, name);
				}
			})
			.setNegativeButton(R.string.cancel, null);

			builder.show();
		}
		else
		{
			playPreset(id, position);
		}
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.filter_clear:
				clearFilter();
				break;
		}
	}

	protected final void clearFilter()
	{
		filterEdit.setText("");
	}

	@Override
	public void onDestroy()
	{
		// Detaches the adapter's cursor before the base teardown disconnects the player.
		if(adapter != null) adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		final CharSequence oldConstraint = adapter.constraint;
		final String newConstraint = s.toString();

		// Skips text that has not changed, and also skips empty text while no constraint has been
		// set yet. For example, a null constraint with "" is ignored, but constraint "ab" with ""
		// passes.
		if(!TextUtils.equals(oldConstraint, newConstraint) && (oldConstraint != null || !TextUtils.isEmpty(newConstraint)))
		{
			if(TextUtils.isEmpty(newConstraint))
			{
				// When the filter is cleared, the selected preset is replayed with position -1,
				// which tells playPreset there is no list position. An id of 0 means nothing was
				// selected.
				long previousSelectedItem  = adapter.getSelectedItemId();
				if(previousSelectedItem != 0) playPreset(previousSelectedItem, -1);
			}
			listView.setFilterText(newConstraint);
		}
	}
}
