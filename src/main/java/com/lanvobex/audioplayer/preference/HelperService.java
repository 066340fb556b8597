/*
 * Exports and imports the app's settings, one intent at a time on an IntentService worker thread.
 * Export copies the typed preferences, the "eq" shared preferences and the equalizer preset rows
 * into a fresh SQLite file. It then zips that file, Base64-encodes it, hands the text to Sync and
 * writes Sync's result to the settings path. Import runs the same chain backwards: the file text
 * goes through Sync and is Base64-decoded and unzipped into a temporary database. Its rows are
 * then written back into the preferences and the preset provider's database, and on success the
 * process exits. Both paths report through errorMessage and toasts.
 */
package com.lanvobex.audioplayer.preference;

import android.app.IntentService;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.Sync;
import com.lanvobex.audioplayer.dialogs.TextAlertDialogActivity;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.AppUtils;
import unnamed.FoldersDbHelper;
import unnamed.MessageBus;
import unnamed.RestLibrary;
import unnamed.StringConcat;
import unnamed.TypedPrefsManager;

public class HelperService extends IntentService {

	/**
	 * Set once in onCreate; writePresets reads the preset content URI from it.
	 */
	private RestLibrary settingsHolder;

	/**
	 * Reset at the start of each action and set by its catch block; a non-null value after the try
	 * makes the failure text the one that is toasted.
	 */
	private String errorMessage;

	public HelperService() {
		// IntentService uses this name for its worker thread, on which onHandleIntent runs.
		super(HelperService.class.getCanonicalName());
	}

	@SuppressWarnings("null")
	@Override public void onCreate() {
		super.onCreate();

		settingsHolder = RestLibrary.get(this);
	}

	@SuppressWarnings("boxing")
	@Override protected void onHandleIntent(final Intent intent) {
		// If the Application's shutdown flag is set, the intent is dropped with only a log line.
		if (((Application)getApplication()).shutdown) {
			Log.e("HelperService", "skipping service run, device is shutting down");
			return;
		}
		final String action = intent.getAction();

		// The "ui" extra controls the export result toast and the scanner-busy alert; other import
		// messages are toasted regardless.
		final boolean showToast = intent.getBooleanExtra("ui", false);

		if ("com.lanvobex.audioplayer.ACTION_EXPORT_SETTINGS".equals(action)) {
			final Application app = (Application)getApplication();
			SQLiteDatabase db = null;
			errorMessage = null;
			final String settingsPath = SettingsActivity.getSettingsFilePath(this);
			final File settingsFile = new File(settingsPath);

			// An existing export is renamed to the same path plus ".previous" before the new one
			// is written.
			if (settingsFile.exists()) settingsFile.renameTo(new File(settingsPath + ".previous"));

			// The parent directories are created so that the FileWriter below can open the
			// settings path.
			settingsFile.getParentFile().mkdirs();

			// The temporary database lives under the app's database directory and is deleted
			// first, so every table and row comes from this run.
			final File tempFile = getDatabasePath("settings-export");
			if (tempFile.exists()) tempFile.delete();
			try {
				db = FoldersDbHelper.openOrCreate(this, tempFile.getAbsolutePath());
				setJournalModeMemory(db);
				db.beginTransaction();
				// The exported file is stamped with the version number of the app's own database.
				db.setVersion(app.dbApi.getReadableDatabase().getVersion());
				db.setTransactionSuccessful();
				db.endTransaction();

				db.beginTransaction();
				try {
					// Dropping and recreating prefs guarantees an empty table even if the delete
					// above left a file behind.
					db.execSQL(joinStrings("DROP TABLE IF EXISTS ", "prefs"));
					db.execSQL(joinStrings("CREATE TABLE IF NOT EXISTS ", "prefs", " (",
														 "_id INTEGER PRIMARY KEY, ",
														 "file INTEGER,",
														 "name TEXT, ",
														 "type TEXT,",
														 "value TEXT)"));
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

				// Force pending typed prefs commit
				((TypedPrefsManager)getApplicationContext().getSystemService("TypedPrefsManager")).commit();

				// The numbers 1 and 2 tag which preferences each row came from; readPreferences
				// uses the same numbers to send rows back to the same stores.
				writePreferences(db, 1, TypedPrefsManager.getPrefs(app));
				writePreferences(db, 2, getSharedPreferences("eq", MODE_PRIVATE));
				
				writePresets(db);

				try {
					// A failed VACUUM is only logged, and the export continues with the unvacuumed
					// file.
					db.execSQL("VACUUM");
				} catch (final SQLiteException e) {
					Log.e("HelperService", "", e);
				}

				// The database is closed before zipping so that zipFiles reads the complete file.
				db.close();

				final String tempFileName = tempFile.getAbsolutePath();
				final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// The whole zip is built in memory and then encoded as one Base64 line (NO_WRAP).
				zipFiles(new String[]{tempFileName}, outputStream);
				final String base64 = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);

				final String result;
				// The acquire, release and lock calls run as one block under the Sync.class lock,
				// so they cannot interleave with another caller. decodeSettings uses the same lock
				// with its own tag.
				synchronized (Sync.class) {
					Sync.acquire("eS");
					Sync.release(base64);
					result = Sync.lock();
				}
				// A null result writes nothing and fails the export.
				if (result == null) throw new IOException("Sync returned no data");
				if (result != null) {
					FileWriter writer = null;
					try {
						writer = new FileWriter(settingsPath);
						writer.write(result);
						writer.close();
					} finally {
						if (writer != null) {
							try {
								writer.close();
							} catch (final IOException e) {
								Log.e("HelperService", "", e);
							}
						}
					}
				}
				// The temporary file is deleted only on success; after a failure it stays until
				// the next export deletes it before starting.
				tempFile.delete();
			} catch (final Throwable e) {
				Log.e("HelperService", "", e);
				errorMessage = "Failed to export settings: " + e.getMessage();
			} finally {
				if (db != null && db.isOpen()) db.close();
			}
			if(showToast) showToast(errorMessage != null ? errorMessage : getString(R.string.settings_export_ok, settingsPath));
		} else if ("com.lanvobex.audioplayer.ACTION_IMPORT_SETTINGS".equals(action)) {
			// Import is refused while the media scanner is not idle.
			if (ScanDispatcherService.getScanState() != ScanDispatcherService.SCAN_STATE_IDLE) {
				if(showToast) TextAlertDialogActivity.showAlertRes(this, R.string.settings_import_title, R.string.settings_media_scanner_in_progress);
				Log.e("HelperService", getString(R.string.settings_media_scanner_in_progress));
				return;
			}
			errorMessage = null;
			final String settingsPath = SettingsActivity.getSettingsFilePath(this);
			final File settingsFile = new File(settingsPath);
			if (!settingsFile.canRead() || !settingsFile.exists()) {
				errorMessage = "Can't read file=" + settingsFile;
				showToast(errorMessage);
				Log.e("HelperService", errorMessage);
				return;
			}

			final File tempFile = getDatabasePath("settings-import");
			if (tempFile.exists()) tempFile.delete();

			final MessageBus mb = MessageBus.MessageBusHelper.findBus(this, R.id.activity_preferences);
			// The preferences screen, if its bus is found, is told asynchronously to close before
			// its values are overwritten.
			if (mb != null) mb.postAsync(R.id.message_close, 0, 0, null);
			final Application app = (Application)getApplication();
			SQLiteDatabase db = null;
			try {
				// This fills tempFile with the unzipped database; it throws if the file cannot be
				// read or Sync returns nothing.
				decodeSettings(settingsFile, tempFile);
				db = FoldersDbHelper.openOrCreate(app, tempFile.getAbsolutePath());
				setJournalModeMemory(db);

				// Force pending typed prefs commit
				((TypedPrefsManager)getApplicationContext().getSystemService("TypedPrefsManager")).commit();

				// Rows tagged 1 go to the typed preferences and rows tagged 2 to "eq", mirroring
				// the export.
				readPreferences(db, 1, TypedPrefsManager.getPrefs(app));
				readPreferences(db, 2, getSharedPreferences("eq", MODE_PRIVATE));

				importPresets(db);

				db.close();

				tempFile.delete();
			} catch (final Throwable e) {
				Log.e("HelperService", "", e);
				errorMessage = "Failed to import settings: " + e.getMessage();
			} finally {
				if (db != null && db.isOpen()) db.close();
			}

			if(errorMessage != null) showToast(errorMessage);
			else {
				showToast(getString(R.string.settings_import_ok, settingsFile.getName()) + "\n" + getString(R.string.exiting_message));

				// After a successful import the process is exited one second later through a
				// Runnable posted on the main looper.
				final Handler h = new Handler(Looper.getMainLooper());
				h.postDelayed(new Runnable() {
					@Override public void run() {
						System.exit(0);
					}
				}, 1000);
			}
		}
	}

	/**
	 * The toast is built inside a Runnable passed to AppUtils.mainHandler with zero delay, so it
	 * is not created on onHandleIntent's worker thread.
	 */
	private void showToast(final String msg) {
		final Application app = (Application)getApplication();

		AppUtils.mainHandler.sendMessageDelayed(AppUtils.mainHandler.obtainMessage(new Runnable() {
			@Override public void run() {
				Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
			}
		}), 0);
	}

	/**
	 * Copies every entry of sp into the prefs table as one row tagged with file, with a one-letter
	 * type code. Everything runs in one transaction and uses one compiled statement that is
	 * rebound for each key.
	 */
	private static void writePreferences(final SQLiteDatabase db, final int file, final SharedPreferences sp) {
		// Locking on sp holds back any other code that synchronizes on the same preferences object
		// while its entries are copied.
		synchronized (sp) {
			db.beginTransaction();
			try {
				final String insertSql = joinStrings("INSERT INTO ",
																						 "prefs",
																						 "(file, name, type, value)",
																						 "VALUES",
																						 "(?, ?, ?, ?)");
				final SQLiteStatement st = db.compileStatement(insertSql);
				final Map<String, ?> all = sp.getAll();
				final Set<String> keys = all.keySet();
				for (final String key : keys) {
					final Object value = all.get(key);
					// Clearing the bindings matters for unsupported types. There, parameters 3 and
					// 4 stay NULL and a row with a NULL type is still inserted, which
					// readPreferences later skips.
					st.clearBindings();
					st.bindLong(1, file);
					st.bindString(2, key);
					// The type codes written here are s, l, i, b, f and n; readPreferences parses
					// the value column according to them.
					if (value instanceof String) {
						st.bindString(3, "s");
						st.bindString(4, (String)value);
					} else if (value instanceof Long) {
						st.bindString(3, "l");
						st.bindLong(4, (Long)value);
					} else if (value instanceof Integer) {
						st.bindString(3, "i");
						st.bindLong(4, (Integer)value);
					} else if (value instanceof Boolean) {
						st.bindString(3, "b");
						// Booleans are stored as 1 or 0; for example, true becomes 1 and reads
						// back as true because 1 == 1.
						st.bindLong(4, (Boolean)value ? 1 : 0);
					} else if (value instanceof Float) {
						st.bindString(3, "f");
						st.bindDouble(4, (Float)value);
					} else if (value == null) {
						st.bindString(3, "n");
						st.bindNull(4);
					} else {
						Log.e("HelperService", "Unsupported value key=" + key + " type=" + value.getClass() + " val=" + value);
					}
					st.executeInsert();
				}
				db.setTransactionSuccessful();
				st.close();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Rebuilds eq_presets in the export database, then copies every row of the preset provider
	 * into it in one transaction. The five bind_to_* columns are folded into a single bind_flags
	 * integer.
	 */
	private void writePresets(final SQLiteDatabase db) {
		db.beginTransaction();
		try {
			db.execSQL(joinStrings("DROP TABLE IF EXISTS ", "eq_presets"));
			db.execSQL(joinStrings("CREATE TABLE IF NOT EXISTS ", "eq_presets", " (",
					"_id INTEGER PRIMARY KEY,",
					"preset INTEGER,",
					"_data TEXT NOT NULL,",
					"name TEXT,",
					"bind_flags INTEGER DEFAULT 0",
					")"));

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		final String insSql = joinStrings("INSERT INTO ", "eq_presets",
																			"(_id, preset, _data, name, bind_flags)",
																			"VALUES",
																			"(?, ?, ?, ?, ?)");
		final SQLiteStatement st = db.compileStatement(insSql);

		int count = 0;

		db.beginTransaction();
		try {
			final String[] cols = new String[]{
					"_id", "preset", "_data", "name",
					"bind_to_speaker", "bind_to_wired", "bind_to_bt", "bind_to_usb",
					"bind_to_other"
			};
			// Rows are read in _id order. If the query returns null, the empty table is still
			// committed.
			final Cursor c = getContentResolver().query(settingsHolder.eqPresets.presetsUri, cols, null, null, "_id");
			if (c != null) {
				try {
				while(c.moveToNext()) {
					st.clearBindings();
					st.bindLong(1, c.getLong(0));
					st.bindLong(2, c.getInt(1));

					final String presetData = c.getString(2);
					if (presetData == null) st.bindNull(3);
					else st.bindString(3, presetData);

					final String presetName = c.getString(3);
					if (presetName == null) st.bindNull(4);
					else st.bindString(4, presetName);

					// Pack the bind_to_* columns into a single bit mask
					int flags = 0;
					// For example, a preset bound to speaker and Bluetooth only gives 1 | 4 = 5.
					if (c.getInt(4) != 0) flags |= 1;
					if (c.getInt(5) != 0) flags |= 2;
					if (c.getInt(6) != 0) flags |= 4;
					if (c.getInt(7) != 0) flags |= 8;
					if (c.getInt(8) != 0) flags |= 0x10;

					st.bindLong(5, flags);
					// executeInsert returns -1 on failure, so count only includes rows that were
					// actually inserted.
					if(st.executeInsert() >= 0) count++;
				}
				} finally {
					c.close();
				}
			}
			db.setTransactionSuccessful();
			st.close();
		} finally {
			db.endTransaction();
		}
		Log.w("HelperService", "Exported presets=" + count);
	}


	/**
	 * Writes a single zip archive to outputStream, built in memory by the caller, and closes the
	 * stream when done.
	 */
	private static void zipFiles(final String[] filenames, final OutputStream outputStream) throws IOException {
		final ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream));
		try {
			final int BUFFER = 16384;
			final byte data[] = new byte[BUFFER];

			// The loop runs once, so only filenames[0] is added to the archive.
			for(int i = 0; i <= 0; i++) {
				final FileInputStream fi = new FileInputStream(filenames[0]);
				final BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);

				try {
					// The entry takes the part of the path after the last "/"; for example,
					// ".../databases/settings-export" gives "settings-export".
					final ZipEntry entry = new ZipEntry(filenames[0].substring(filenames[0].lastIndexOf("/") + 1));	
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, BUFFER)) != -1) {
						out.write(data, 0, count);
					}
				} finally {
					origin.close();
				}
			}
		} finally {
			out.close();
		}
	}

	private static String joinStrings(final String... strings) {
		return StringConcat.concatAll(strings);
	}

	/**
	 * Puts the journal in memory, so no journal file is written next to the temporary database.
	 */
	private static void setJournalModeMemory(final SQLiteDatabase db) {
		final Cursor c = db.rawQuery("PRAGMA journal_mode=memory;", null);
		try {
			c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * Reads the whole settings file as one string and passes it through Sync under the "dS" tag.
	 * It then Base64-decodes the result and unzips each non-directory entry into settingsSink.
	 */
	private static void decodeSettings(final File settings, final File settingsSink) throws IOException {
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(settings);
			BufferedReader reader = null;
			try {
				// The text is decoded with the platform default charset.
				reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
				final StringBuilder sb = new StringBuilder();
				final char[] buf = new char[8192];
				for (;;) {
					final int readCount = reader.read(buf, 0, buf.length);
					// read returns -1 at end of stream, which ends the loop.
					if (readCount <= 0) break;
					
					sb.append(buf, 0, readCount);
				}
				final String base64 = sb.toString();

				reader.close();
				if (base64 != null) {
					final String result;
					synchronized (Sync.class) {
						Sync.acquire("dS");
						Sync.release(base64);
						result = Sync.lock();
					}
					// An empty or null Sync result aborts the import before any preference is
					// touched.
					if (TextUtils.isEmpty(result)) throw new RuntimeException("Failed to parse settings");

					// Base64.DEFAULT accepts input with or without line breaks, so the single-line
					// export text decodes.
					final byte[] zip = Base64.decode(result, Base64.DEFAULT);
					if (zip != null) {
						FileOutputStream outputStream = null;
						final ByteArrayInputStream zinputStream = new ByteArrayInputStream(zip);
						final ZipInputStream zipInputStream = new ZipInputStream(zinputStream);

						try {
							for (;;) {
								final ZipEntry entry = zipInputStream.getNextEntry();
								if (entry == null) break;
								if (entry.isDirectory()) continue;
								entry.getName(); // entry name is not used, every entry goes to settingsSink
								// Opening with append false truncates the sink, so each entry
								// overwrites the previous one and the last entry wins.
								outputStream = new FileOutputStream(settingsSink, false);
								try {
									// The entry is copied one byte at a time until read returns -1
									// at the end of the entry.
									for (int c = zipInputStream.read(); c != -1; c = zipInputStream.read()) {
										outputStream.write(c);
									}
									zipInputStream.closeEntry();
									outputStream.close();
								} finally {
									if (outputStream != null) outputStream.close();
								}
							}
						} finally {
							zipInputStream.close();
						}
					}
				}
			} finally {
				if (reader != null) reader.close();
			}
		} finally {
			if (inputStream != null) inputStream.close();
		}
	}

	/**
	 * Reads the rows tagged file from the prefs table and writes them into sp through one editor,
	 * committed once at the end. Rows with an empty name or type, an unknown type code or an
	 * unparsable value are logged and skipped.
	 */
	private static void readPreferences(final SQLiteDatabase db, final int file, final SharedPreferences sp) {
		synchronized (sp) {
			Cursor cursor = null;
			try {
				final String query = joinStrings("SELECT ", "name, type, value ",
																				 " FROM ", "prefs",
																				 " WHERE file=?");
				// The file number is passed as a string argument; for example, 2 becomes "2".
				cursor = db.rawQuery(query, new String[]{String.valueOf(file)});
				if (cursor != null) {
					final SharedPreferences.Editor edit = sp.edit();
					int count = 0;
					while(cursor.moveToNext()) {
						final String name = cursor.getString(0);
						final String type = cursor.getString(1);
						final String value = cursor.getString(2);

						if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
							Log.e("HelperService", "skipping empty key=" + name + " or type=" + type);
							continue;
						}

						try {
							if ("s".equals(type)) edit.putString(name, value);
							else if ("i".equals(type)) edit.putInt(name, (int)Long.parseLong(value, 10));
							else if ("l".equals(type)) edit.putLong(name, Long.parseLong(value, 10));
							else if ("f".equals(type)) edit.putFloat(name, Float.parseFloat(value));
							else if ("b".equals(type)) edit.putBoolean(name, Long.parseLong(value, 10) == 1);
							else if ("n".equals(type)) edit.remove(name);
							else {
								Log.e("HelperService", "invalid type=" + type + " for key=" + name);
								continue;
							}
							count++;
						} catch (final Throwable t) {
							Log.e("HelperService", "failed to parse key=" + name + " type=" + type + " value=" + value + " " + t.getMessage());
							continue;
						}
					}
					// commit writes all accepted keys in a single synchronous step.
					edit.commit();
					Log.w("HelperService", "imported prefs=" + count);
				}
			} finally {
				if (cursor != null) cursor.close();
			}
		}
	}


	/**
	 * Copies the presets from the imported file into the provider's live database, expanding
	 * bind_flags back into five columns, in one transaction.
	 */
	private void importPresets(@NonNull final SQLiteDatabase oldDb) {
		final ContentProviderClient provider = getContentResolver().acquireContentProviderClient(RestLibrary.get(this).authority);
		// getLocalContentProvider only returns the provider object when it runs in this process.
		// The client is released at once, and the database handle is used after that.
		final SQLiteDatabase db = ((RestProvider)provider.getLocalContentProvider()).getWritableDatabase();
		provider.release();

		if (db == null) {
			Log.e("HelperService", "no db", new Exception());
			return;
		}

		// REPLACE overwrites presets with the same _id; existing rows whose _id is absent from the
		// file are not deleted here.
		final String insSql = joinStrings("REPLACE INTO ", "eq_presets",
																			"(_id, preset, _data, name, bind_to_speaker, bind_to_wired, bind_to_bt, bind_to_usb, bind_to_other)",
																			"VALUES",
																			"(?, ?, ?, ?, ?, ?, ?, ?, ?)");
		final SQLiteStatement st = db.compileStatement(insSql);

		Cursor cursor = null;
		int count = 0;
		db.beginTransaction();
		try {
			final String query = joinStrings("SELECT ", "_id, preset, _data, name, bind_flags", " FROM ", "eq_presets");
			cursor = oldDb.rawQuery(query, null);

			if (cursor != null) {

				while(cursor.moveToNext()) {
					st.clearBindings();
					st.bindLong(1, cursor.getLong(0));
					st.bindLong(2, cursor.getInt(1));

					final String presetData = cursor.getString(2);
					if (presetData == null) st.bindNull(3);
					else st.bindString(3, presetData);

					final String presetName = cursor.getString(3);
					if (presetName == null) st.bindNull(4);
					else st.bindString(4, presetName);

					// Unpack the bit mask into the bind_to_* columns
					final int flags = cursor.getInt(4);
					st.bindLong(5, (flags & 1) != 0 ? 1 : 0);
					st.bindLong(6, (flags & 2) != 0 ? 1 : 0);
					st.bindLong(7, (flags & 4) != 0 ? 1 : 0);
					st.bindLong(8, (flags & 8) != 0 ? 1 : 0);
					st.bindLong(9, (flags & 0x10) != 0 ? 1 : 0);

					if (st.executeInsert() >= 0) count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			if (cursor != null) cursor.close();
			st.close();
		}
		Log.w("HelperService", "Imported presets=" + count);
	}
}
