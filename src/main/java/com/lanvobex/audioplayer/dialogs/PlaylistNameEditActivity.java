/*
 * Names a playlist, either creating a new row or renaming the one given by the "rename_id" extra,
 * through the playlists provider URI with the "plain" parameter. onCreate loads the current name
 * and path, or generates a unique default name. onStart and onTextChanged keep the save button's
 * enabled state and label in step with the typed name. Saving appends the original file's
 * extension to the name for playlists that have a path, renames the file on disk, deletes any
 * other row that already has that name, then updates or inserts the row. It returns RESULT_OK,
 * with the new row id in "id" when a row was created.
 */
package com.lanvobex.audioplayer.dialogs;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.data.IconSource;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.rest.contract.PlaylistsContract;
import com.lanvobex.audioplayer.widget.MessageHelper;

import java.io.File;

public class PlaylistNameEditActivity extends BaseDialogActivity implements TextWatcher
{
	private EditText nameEdit;
	private Button saveButton;

	/**
	 * A value of 0 selects create mode; any other value is the id of the row being renamed.
	 */
	private long renameId;
	/**
	 * Null in create mode or when the row has no path; a non-null value turns on extension
	 * handling when names are built and compared.
	 */
	private String originalPath;

	/**
	 * The save button is disabled while the typed text equals this value; it stays null in create
	 * mode, so no typed name matches it there.
	 */
	private String originalName; // without extension

	/**
	 * A single-element array reused by every findPlaylistId query, so those queries must stay on
	 * one thread.
	 */
	private String[] selectionArgs = new String[1];

	private static final String[] ID_PROJECTION = new String[]{"folder_playlists._id"};

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			applyFeatureLayout(R.layout.dialog_frame);

			final ViewGroup contentView = findViewById(R.id.dialog_content);
			final TextView titleView = (TextView)findViewById(R.id.summary);

			getLayoutInflater().inflate(R.layout.dialog_playlist_name, contentView);

			final Button saveButton = findViewById(R.id.dialog_apply_button);
			saveButton.setText(R.string.save);
			saveButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public final void onClick(final View v)
				{
					// Ignores taps once finishing has begun, so the rename and insert are not
					// repeated.
					if(!isFinishing())
					{
						final String name = nameEdit.getText().toString();
						if(name.trim().length() > 0)
						{
							String newName = name;
							// Keep the original file extension
							if(originalPath != null)
							{
								final String extension = IconSource.getExtension(originalPath);
								final StringBuilder sb = new StringBuilder(name);
								sb.append(extension);
								newName = sb.toString();
							}
							// The lookup uses the name with its extension, the same form that is
							// written to the row.
							final long existing = findPlaylistId(newName);

							final ContentValues values = new ContentValues();
							values.put("name", newName);
							// Stored in seconds, and refreshed on rename as well as on create.
							values.put("created_at", System.currentTimeMillis() / 1000);
							if(originalPath != null)
							{
								final File originalFile = new File(originalPath);
								final File newFile = new File(originalFile.getParent() + File.separatorChar + newName);
								values.put("path", newFile.getAbsolutePath());
								// A file is renamed only if it exists and is writable; a failed
								// renameTo returns before any database change and leaves the
								// dialog open, while a missing file still gets the new path
								// written to its row.
								if(originalFile.exists() && originalFile.canWrite() && !originalFile.renameTo(newFile))
								{
									MessageHelper.show(getString(R.string.err_unable_to_rename), null, MessageHelper.TYPE_ERROR);
									return;
								}
							}

							// A match on the row being renamed is skipped; because the lookup
							// ignores case, a case-only rename finds the row itself.
							if(existing != 0 && existing != renameId)
							{
								// Remove the existing playlist with the same name
								getContentResolver().delete(playlistsUri(),
										"_id = ?",
										new String[]{String.valueOf(existing)});
							}

							final Intent data = new Intent();

							if(renameId != 0)
							{
								getContentResolver().update(playlistsUri(), values, "_id = ?", new String[]{String.valueOf(renameId)});
							}
							else
							{
								// The new row's id is the last segment of the returned Uri and
								// goes back to the caller as a string.
								data.putExtra("id", getContentResolver().insert(playlistsUri(), values).getLastPathSegment());
							}

							PlaylistNameEditActivity.this.setResult(RESULT_OK, data);
							PlaylistNameEditActivity.this.finish();
						}
					}
				}
			});
			this.saveButton = saveButton;

			final Button cancelButton = findViewById(R.id.dialog_discard_button);
			cancelButton.setText(R.string.cancel);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public final void onClick(final View v)
				{
					if(!isFinishing())
					{
						PlaylistNameEditActivity.this.setResult(RESULT_CANCELED);
						PlaylistNameEditActivity.this.finish();
					}
				}
			});


			final EditText nameEdit = findViewById(R.id.name);
			nameEdit.addTextChangedListener(this);
			this.nameEdit = nameEdit;

			renameId = getIntent().getLongExtra("rename_id", 0);

			if(renameId != 0)
			{
				// Rename
				originalName = "";
				final Cursor cur = getContentResolver().query(playlistsUri(), new String[]{"name", "path"},
						"_id = ?", new String[]{Long.toString(renameId)}, null);
				if(cur != null)
				{
					try
					{
						if(cur.moveToFirst())
						{
							originalName = cur.getString(0);
							final String path = originalPath = cur.getString(1);
							// An empty path is treated as no file, so the stored name is used
							// without extension handling.
							if(TextUtils.isEmpty(path)) originalPath = null;
						}
					}
					finally
					{
						cur.close();
					}
				}
				if(originalPath != null)
				{
					// Names with a path are stored with their extension, because saving appends
					// it, so the extension is stripped here for editing and comparison.
					originalName = IconSource.stripExtension(originalName);
				}

				final TextView currentName = findViewById(R.id.msg);
				currentName.setText(getString(R.string.dlg_msg_playlist_rename, originalName));
				currentName.setVisibility(View.VISIBLE);
				nameEdit.setText(originalName);

				titleView.setText(R.string.title_playlist_rename);
			}
			else
			{
				// Create
				final ContentProviderClient cl = getContentResolver().acquireContentProviderClient("com.lanvobex.audioplayer.data");
				// The client is released right after the provider object is obtained;
				// makeUniqueName then picks a name not already used in folder_playlists.
				final RestProvider provider = (RestProvider)cl.getLocalContentProvider();
				cl.release();

				final String newName = IconSource.makeUniqueName(provider, getString(R.string.new_plist), "folder_playlists");
				nameEdit.setText(newName);

				titleView.setText(R.string.title_playlist_save);
			}
		}
		catch(RuntimeException e)
		{
			showError(e, true);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Sets the initial button state and checks again whenever the dialog returns to view,
		// since other playlists may have changed in the meantime.
		updateSaveButton();
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
	{
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
		// Each keystroke runs a provider query to refresh the button label.
		updateSaveButton();
	}

	@Override
	public final void afterTextChanged(final Editable s)
	{
	}

	private void updateSaveButton()
	{
		// * Disable if target name is empty
		// * Disable if target name matches original name
		// * Inform if target name matches an existing playlist

		final String name = nameEdit.getText().toString();
		if(name.trim().length() == 0 || name.equals(originalName))
		{
			saveButton.setEnabled(false);
		}
		else
		{
			String newName = name;
			// Compare with the original file extension
			if(originalPath != null)
			{
				final String extension = IconSource.getExtension(originalPath);
				newName = name + extension;
			}
			final long id = findPlaylistId(newName);
			// Any positive id shows the overwrite label, including the id of the row being
			// renamed.
			if(id > 0)
			{
				saveButton.setText(R.string.save_overwrite);
			}
			else
			{
				saveButton.setText(R.string.save);
			}
			saveButton.setEnabled(true);
		}
	}

	private long findPlaylistId(final String name)
	{
		long result = 0;
		final Uri uri = playlistsUri();
		final String[] a = selectionArgs;
		a[0] = name;
		// This is a case-insensitive exact match; the first row's id is returned, or 0 when no row
		// matches.
		final Cursor cur = getContentResolver().query(uri, ID_PROJECTION, "name=? COLLATE NOCASE", a, null);
		if(cur != null)
		{
			try
			{
				while(cur.moveToNext())
				{
					result = cur.getLong(0);
					break;
				}
			}
			finally
			{
				cur.close();
			}
		}
		return result;
	}

	private static Uri playlistsUri()
	{
		// Every query, insert, update and delete in this dialog goes through this URI with plain=1
		// added.
		return PlaylistsContract.CONTENT_URI.buildUpon().appendQueryParameter("plain", "1").build();
	}
}
