/*
 * A picker for milk presets. PresetAdapter lists them from the presets content URI, and a
 * broadcast receiver shows or hides scan progress. Choosing a preset builds a URI with the preset
 * id, the current filter and the row position, then posts it to the player service handler. When
 * the player API connects, its current selection is selected in the list and its "flt" filter is
 * restored. One player event code selects an item without restoring the filter. The options menu
 * offers a sort order dialog and a manual scan, and each row's quick menu offers rating.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.common.BaseActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.widget.EmbedListView;
import com.lanvobex.milk.scanner.MilkScanService;

import java.util.HashMap;

import unnamed.AlertDialogs;
import unnamed.CursorListAdapter;
import unnamed.ItemSelection;
import unnamed.MilkRestUris;
import unnamed.SortSettings;
import unnamed.TypedPrefsManager;
import unnamed.ScanState;
import unnamed.WidgetListener;

public class MilkPresetActivity extends BasePresetSelectionDialog implements TextWatcher,
		EmbedListView.QuickMenuHandler
{
	@Override public void jasi2169teamuret() {}

	/**
	 * Registered in onCreate after scanProgress has been looked up, and unregistered in onDestroy.
	 */
	private BroadcastReceiver scanReceiver = new BroadcastReceiver()
	{
		public void jasi2169teamuret() {}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.example.milk.ACTION_SCAN_STARTED".equals(action))
			{
				scanProgress.setVisibility(View.VISIBLE);
			}
			else if("com.example.milk.ACTION_SCAN_FINISHED".equals(action))
			{
				scanProgress.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Player callbacks can arrive before initList has set the adapter and list, so the method
	 * returns early then. A null selection selects id -1. Setting the filter text fires
	 * onTextChanged, which applies it to the list.
	 */
	private void selectFromItem(ItemSelection itemSelection, boolean fromFilterService)
	{
		if(adapter == null || listView == null) return;

		long itemId = -1;
		if(itemSelection != null)
		{
			itemId = itemSelection.id;
			if(fromFilterService)
			{
				String constraint = itemSelection.uri.getQueryParameter("flt");
				if(!TextUtils.isEmpty(constraint))
				{
					filterEdit.setText(constraint);
				}
			}
		}

		selectItem(itemId);
	}

	@Override
	public final void onPlayerEvent(int event, int arg1, int arg2, Object obj)
	{
		switch(event)
		{
			// For this event code, obj is cast to an ItemSelection.
			case 2131689573:
				selectFromItem((ItemSelection)obj, false);
				break;
		}
		super.onPlayerEvent(event, arg1, arg2, obj);
	}

	@Override
	protected final void playPreset(long presetId, int position)
	{
		// Example: id 42, filter "rock" and position 3 build the presets URI plus
		// "/42?flt=rock&pos=3". A negative position, as on a replay after the filter is cleared,
		// leaves out "pos".
		Uri.Builder builder = MilkRestUris.presets.contentUri.buildUpon().appendEncodedPath(Long.toString(presetId));

		String constraint = filterEdit.getText().toString();
		if(!TextUtils.isEmpty(constraint))
		{
			builder.appendQueryParameter("flt", constraint);
		}
		if(position >= 0) builder.appendQueryParameter("pos", Integer.toString(position));

		final Uri data = builder.build();

		WidgetListener api = playerApi;
		ScanState.prepare();
		PlayerService.PlayerHandler playerService = api.playerHandler;
		// With no player handler the preset is not sent; otherwise the URI travels as the
		// message's obj.
		if(playerService != null)
		{
			Message msg = playerService.obtainMessage(2131689639);
			msg.obj = data;
			msg.sendToTarget();
		}
	}

	@Override
	protected final void deletePreset(long presetId, String presetName)
	{
	}

	@Override
	public final void onMenuItemClick(MenuItem menuItem, int position, final long presetId)
	{
		switch(menuItem.getItemId())
		{
			case R.id.rate_item:
			{
				Cursor c = adapter.getCursor();
				if(c != null && c.moveToPosition(position))
				{
					// Column 0 holds the id. If the row at this position no longer has the clicked
					// id, nothing is rated, so a stale position cannot change the wrong preset.
					if(c.getLong(0) != presetId) return;

					// Column 5 is the rating, matching PROJECTION.
					final int rating = c.getInt(5);

					AlertDialogs.Builder builder = new AlertDialogs.Builder(this);
					builder.setTitle(R.string.dialog_title_rate_track);

					LayoutInflater inflater = getLayoutInflater();
					View content = inflater.inflate(R.layout.rate_preset, null);

					final RatingBar bar = (RatingBar)content.findViewById(R.id.rating_bar);
					bar.setRating(rating);

					// The inflated rating view is set directly as the dialog's custom view, with
					// no layout resource and no explicit spacing.
					builder.params.view = content;
					builder.params.viewLayoutResId = 0;
					builder.params.viewSpacingSpecified = false;

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						public void jasi2169teamuret() {}

						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							// The cast drops half stars, so 3.5 is stored as 3.
							int newRating = (int)bar.getRating();

							ContentValues values = new ContentValues();
							values.put("rating", newRating);

							// Writes the rating to this preset's own URI, then refreshes the
							// adapter so the row shows it.
							getContentResolver().update(MilkRestUris.presets.contentUri.buildUpon().appendEncodedPath(Long.toString(presetId)).build(),
									values, null, null);
							adapter.refresh();
						}
					});

					builder.show();
				}
			}
			break;
		}
	}


	@Override
	public final void onPlayerApiConnected(WidgetListener playerAPI)
	{
		// Reads the selection from the playerApi field, not the parameter, and restores the
		// selection's filter.
		selectFromItem(playerApi.getCurrentSelection(), true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// initList runs the base onCreate and wires the list, so scanProgress must be looked up
		// after it.
		initList(savedInstanceState, new PresetAdapter(this), R.menu.preset_list_contextual);
		try
		{
			scanProgress = (ProgressBar)findViewById(R.id.scan_progress);

			IntentFilter f = new IntentFilter();
			f.addAction("com.example.milk.ACTION_SCAN_STARTED");
			f.addAction("com.example.milk.ACTION_SCAN_FINISHED");
			registerReceiver(scanReceiver, f);
		}
		catch(RuntimeException e)
		{
			handleException(e, true);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.preset_list, menu);
		}
		catch(RuntimeException e)
		{
			try
			{
				handleException(e, false);
			}
			catch(RuntimeException e1)
			{
				Log.e("MilkPresetActivity", "", e1);
			}
		}
		return true;
	}

	@Override
	public void onDestroy()
	{
		try
		{
			unregisterReceiver(scanReceiver);
		}
		catch(Throwable e)
		{
			// The receiver may not have been registered
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case 2131690507:
			{
				AlertDialogs.Builder builder = new AlertDialogs.Builder(this);
				builder.setTitle(2131231047);
				// The stored sort index is shown as the checked choice.
				int checkedItem = SortSettings.Counter.value;
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					public void jasi2169teamuret() {}

					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Tapping a choice stores the index, commits the typed preferences and
						// refreshes the list, before OK is pressed.
						SortSettings.Counter.value = which;
						((TypedPrefsManager)getApplication().getSystemService("TypedPrefsManager")).commit();
						adapter.refresh();
					}
				};
				// Single-choice list of the options
				builder.params.items = builder.params.context.getResources().getTextArray(R.array.milk_preset_sort_orders);
				builder.params.onClickListener = listener;
				builder.params.checkedItem = checkedItem;
				builder.params.isSingleChoice = true;
				builder.setPositiveButton(R.string.ok, null);
				builder.show();
				break;
			}
			case 2131690508:
				// The scan service's start and finish broadcasts drive scanProgress through
				// scanReceiver.
				MilkScanService.startScan(this, "manual menu", false);
				break;
		}
		// Both handled cases still fall through to the base handler.
		return super.onOptionsItemSelected(item);
	}

	public static final class PresetAdapter extends CursorListAdapter
	{
		/**
		 * bindView and onMenuItemClick read these columns by index, so the order must not change.
		 */
		private static final String[] PROJECTION =
		{
			"milk_presets._id", // col 0
			"milk_presets.name", // col 1
			"milk_presets.author", // col 2
			"milk_preset_containers.name", // col 3
			"milk_preset_containers.type", // col 4
			"milk_presets.rating", // col 5
		};

		static final class PresetViewHolder extends CursorListAdapter.PresetCursorViewHolderBase
		{
			TextView authorText;
			TextView containerText;
			RatingBar ratingBar;
		}

		private SparseArray containerTypeLabels;
		/**
		 * Maps package name to label, including the package-name fallback, so each package is
		 * resolved at most once per adapter.
		 */
		private HashMap appLabelCache;
		private PackageManager packageManager;

		@Override
		protected final String[] getProjection()
		{
			return PROJECTION;
		}

		public PresetAdapter(BaseActivity activity)
		{
			super(activity, R.layout.preset_list_item, MilkRestUris.presets.contentUri);

			containerTypeLabels = new SparseArray(8);
			containerTypeLabels.put(10, context.getString(2131231010));
			containerTypeLabels.put(5, context.getString(2131231819));
			containerTypeLabels.put(1, context.getString(2131231820));
			containerTypeLabels.put(20, context.getString(2131231821));
			containerTypeLabels.put(15, context.getString(2131231011));
			containerTypeLabels.put(8, context.getString(2131231012));

			appLabelCache = new HashMap(8);
			packageManager = activity.getPackageManager();
		}

		/**
		 * For a package that cannot be found, the label stays null, the package name itself is
		 * used, and that name is cached.
		 */
		private String getAppLabel(String packageName)
		{
			String label = (String)appLabelCache.get(packageName);
			if(label == null)
			{
				try
				{
					final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
					label = packageManager.getApplicationLabel(applicationInfo).toString();
				}
				catch(final PackageManager.NameNotFoundException e)
				{
				}
				if(TextUtils.isEmpty(label)) label = packageName;

				appLabelCache.put(packageName, label);
			}
			return label;
		}

		@Override
		public final void bindView(View view, Context context, Cursor cursor)
		{
			final PresetViewHolder holder = (PresetViewHolder)bindHolder(view, cursor);

			final int PRESET_NAME = 1;
			final int PRESET_AUTHOR = 2;
			final int CONTAINER_NAME = 3;
			final int CONTAINER_TYPE = 4;
			final int PRESET_RATING = 5;

			String name = cursor.getString(PRESET_NAME);
			String author = cursor.getString(PRESET_AUTHOR);
			String packageName = cursor.getString(CONTAINER_NAME);

			int type = cursor.getInt(CONTAINER_TYPE);
			int rating = cursor.getInt(PRESET_RATING);

			holder.headerText.setText(name);

			if(TextUtils.isEmpty(author)) holder.authorText.setVisibility(View.GONE);
			else
			{
				holder.authorText.setText(author);
				holder.authorText.setVisibility(View.VISIBLE);
			}

			// Type 10 treats the container name as a package and shows its app label. Type 15
			// shows the raw name. Other types use the label map, or the unknown type string when
			// no label exists.
			if(type == 10) holder.containerText.setText(getAppLabel(packageName));
			else if(type == 15)
				holder.containerText.setText(packageName);
			else
			{
				String typeName = (String)containerTypeLabels.get(type);
				if(typeName == null) typeName = context.getString(R.string.preset_type_unknown);

				holder.containerText.setText(typeName);
			}


			// A rating of 0 or less hides the bar.
			if(rating > 0)
			{
				holder.ratingBar.setVisibility(View.VISIBLE);
				holder.ratingBar.setRating(rating);
			}
			else
			{
				holder.ratingBar.setVisibility(View.GONE);
			}
		}

		@Override public void jasi2169teamuret() {}

		@Override
		public final View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			View view = super.newView(context, cursor, parent);

			// The holder is created once per row view and kept as its tag. bindView casts it back,
			// and the base class's onViewClick reads headerText from it.
			PresetViewHolder holder = new PresetViewHolder();
			holder.headerText = (TextView)view.findViewById(R.id.header);
			holder.authorText = (TextView)view.findViewById(R.id.sub_header);
			holder.containerText = (TextView)view.findViewById(R.id.text);
			holder.subIcon = (ImageView)view.findViewById(R.id.sub_icon);
			holder.ratingBar = (RatingBar)view.findViewById(R.id.rating_bar);

			view.setTag(holder);

			return view;
		}
	}
}
