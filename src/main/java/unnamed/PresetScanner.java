/*
 * Keeps a SQLite catalogue of Milk presets grouped into containers: built-in, compiled, a presets
 * directory, ZIPs nested in it, and APK assets. getDatabase reaches the writable database behind
 * the in-process content provider. PresetDbWriter walks each source with native name iterators,
 * inserting new rows or restamping existing ones with a single scanTime, and commits writes in
 * batches of about a thousand operations. scanAll then deletes every container and preset whose
 * timestamp predates that scan. The expected order is to construct the writer, call scanAll, then
 * closeStatements.
 */
package unnamed;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.lanvobex.milk.NativePresetNamesIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Access to the Milk presets database and the presets directory.
 */
public final class PresetScanner {
	private static final String TAG = "MilkPresetScanner";
	
	public Context context;
	
	public PresetScanner(Context context) {
		this.context = context;
	}
	
	@Nullable
	public final SQLiteDatabase getDatabase() {
		SQLiteDatabase db = null;		
		ContentResolver resolver = context.getApplicationContext().getContentResolver();
		// A client is released right after use; the database it yields comes from the provider
		// object itself.
		ContentProviderClient client = resolver.acquireContentProviderClient(MilkRestUris.getAuthority());

		if (client != null) {
			// getLocalContentProvider returns null when the provider runs in another process, so
			// this method returns null then as well.
			ContentProvider provider = client.getLocalContentProvider();
			if (provider != null) {
				// The provider behind MilkRestUris' authority is assumed to implement
				// WritableDbSource; any other type throws ClassCastException.
				WritableDbSource src = (WritableDbSource)provider;
				db = src.getWritableDatabase();
			}
			client.release();
		}
		return db;
	}
	public static boolean waitUntilUnlocked(@NonNull SQLiteDatabase db) {
		// Checks at most five times, sleeping one second each time, so it blocks for up to about
		// five seconds: i counts 5, 4, 3, 2, 1, then breaks at 0.
		for (int i = 5; db.inTransaction(); i--) {
			if(i <= 0) break;

			Log.e(TAG, "db is locked, waiting");
			
			SystemClock.sleep(1000);
		}
		boolean success = true;
		// The final check decides the result, so a transaction that closes during the last sleep
		// still counts as success.
		if (db.inTransaction()) {
			Log.e(TAG, "failed to lock db", new Exception());
			success = false;
		}
		return success;
	}
	@NonNull
	public static File getPresetsDir(Context context) {
		// Resolves to <external storage>/Android/data/_<package>/milk_presets/ and creates the
		// directories when absent.
		File f = new File(
				new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/_" + context.getPackageName() + "/")
				, "milk_presets/");
		if (!f.exists()) {
			f.mkdirs();
		}
		return f;
	}

	
	public static final class PresetDbWriter {
		/**
		 * Counters for this writer's scans, reported in scanAll's log lines.
		 */
		public int presetsAdded, presetsUpdated;
		int containersAdded, containersUpdated;
		String[] nameParts = new String[2];
		public Context context;
		SQLiteStatement totalChangesStmt;
		/**
		 * Seconds since the epoch; every row inserted or restamped during a scan gets this value
		 * as updated_at.
		 */
		public long scanTime;
		SQLiteDatabase db;
		private SQLiteStatement findContainerStmt
				, insertContainerStmt
				, updateContainerStmt
				, findPresetStmt
				, insertPresetStmt
				, updatePresetStmt
				, changesStmt
				;
		private PresetNamesFactory source;
		
		/**
		 * All statements are compiled against db up front, so db must stay open until
		 * closeStatements.
		 */
		public PresetDbWriter(@NonNull Context context, @NonNull SQLiteDatabase db) {
			findContainerStmt = db.compileStatement("SELECT _id FROM milk_preset_containers WHERE uri=? LIMIT 1");
			insertContainerStmt = db.compileStatement("INSERT INTO milk_preset_containers (uri, type) VALUES (?, ?)");
			updateContainerStmt = db.compileStatement("UPDATE milk_preset_containers SET name=?, uri_extra=?, updated_at=? WHERE _id=?");
			findPresetStmt = db.compileStatement("SELECT _id FROM milk_presets WHERE parent_id=? AND fragment=? LIMIT 1");
			insertPresetStmt = db.compileStatement("INSERT INTO milk_presets (parent_id, fragment, author, name, updated_at) VALUES (?, ?, ?, ?, ?)");
			updatePresetStmt = db.compileStatement("UPDATE milk_presets SET updated_at=? WHERE _id=?");
			changesStmt = db.compileStatement("SELECT changes()");
			totalChangesStmt = db.compileStatement("SELECT total_changes()");
			
			this.db = db;
			source = new PresetNamesFactory(context);
			this.context = context;
		}
		
		/**
		 * Call only after scanning has finished: the scan methods use these statements without
		 * null checks.
		 */
		public final void closeStatements() {
			if (findContainerStmt != null) {
				findContainerStmt.close();
				findContainerStmt = null;
			}
			if (insertContainerStmt != null) {
				insertContainerStmt.close();
				insertContainerStmt = null;
			}
			if (updateContainerStmt != null) {
				updateContainerStmt.close();
				updateContainerStmt = null;
			}
			if (findPresetStmt != null) {
				findPresetStmt.close();
				findPresetStmt = null;
			}
			if (insertPresetStmt != null) {
				insertPresetStmt.close();
				insertPresetStmt = null;
			}
			if (updatePresetStmt != null) {
				updatePresetStmt.close();
				updatePresetStmt = null;
			}
			if (changesStmt != null) {
				changesStmt.close();
				changesStmt = null;
			}
			if (totalChangesStmt != null) {
				totalChangesStmt.close();
				totalChangesStmt = null;
			}
		}
		public final void scanAll(boolean refresh, @Nullable String dirToScan, @NonNull ArrayList<MilkPresetScanner.PresetApk> apks, @NonNull HashSet<String> toScan) {
			if (refresh) {
				// total_changes() is read before and after the delete, so any rows removed beyond
				// the container rows themselves are logged as presets.
				int before = (int)totalChangesStmt.simpleQueryForLong();			
				int cc = db.delete("milk_preset_containers", "", null);
				int pc = (int)totalChangesStmt.simpleQueryForLong() - before - cc;
				Log.w(TAG, "fully erased: containers=" + cc + " presets=" + pc);
			}
			// Rows touched later in this scan all carry this same stamp, which lets the cleanup
			// below tell touched from untouched rows.
			scanTime = System.currentTimeMillis() / 1000;  // this scan time before actual scan, so if it takes some time, last scanned elements are not considered deleted

			try {
			// Opens the first batch transaction, since none is active yet.
			commitBatchIfNeeded();

			if (!toScan.contains("builtin:")) {
				scanNative(false);
			}
			if (!toScan.contains("compiled:")) {
				scanNative(true);
			}
			scanApk(context.getApplicationInfo().publicSourceDir, context.getPackageName(), 8, toScan);
			if (!toScan.contains("dir:")) {
				if (dirToScan != null && dirToScan.length() > 0) {
					scanDirectory(dirToScan);
				}
			}
			for (MilkPresetScanner.PresetApk apk : apks) {
				scanApk(apk.path, apk.packageName, 10, toScan);
			}
			
			} finally {
			// Commits the last batch even when a scan step throws.
			endTransaction();  // outer transaction is no longer needed
			}
			{					
				String[] args = new String[] {Long.toString(scanTime)};
				int before = (int)totalChangesStmt.simpleQueryForLong();
				// Anything not restamped during this scan has updated_at below scanTime (or none)
				// and is removed here, first containers, then leftover presets.
				int cc = db.delete("milk_preset_containers", "updated_at < ? OR updated_at IS NULL", args);
				int pc = (int)totalChangesStmt.simpleQueryForLong() - before - cc;
				pc += db.delete("milk_presets", "updated_at < ? OR updated_at IS NULL", args);

				Log.w(TAG, "deleted old: containers=" + cc + " presets=" + pc);
				Log.w(TAG, "added: containers=" + containersAdded + " presets=" + presetsAdded);
				Log.w(TAG, "updated: containers=" + containersUpdated + " presets=" + presetsUpdated);
			}

		}
		/**
		 * @param container URI like <code>apk://com.example.presets</code> or types like <code>builtin:</code>, <code>dir:</code>
		 */
		public final int deleteContainerPresets(@NonNull String container, long updatedBefore) {
			String sel = null;
			String selType = null;
			int count = 0;

			// Built-in, compiled and APK containers are matched by their exact URI; "dir:" instead
			// matches every container of type 20 or 15, the types scanDirectory and its nested
			// ZIPs use.
			if (container.equals("builtin:") || container.equals("compiled:")) {
				sel = "uri=?";
			} else if (container.equals("dir:")) {  // delete old builtin dirs
				selType = "20,15";
			} else if (container.startsWith("apk://")) {
				sel = "uri=?";
			} else {
				Log.e(TAG, "scanContainer bad container=" + container, new Exception());
				return count;
			}
			if (sel == null && selType == null) return count;
			ArrayList<String> args = new ArrayList<>(2);
			// The age filter binds the writer's scanTime as the cutoff; updatedBefore only decides
			// whether that filter is added.
			if (updatedBefore > 0) {
				args.add(Long.toString(scanTime));
			}
			if (sel != null) {
				args.add(container);
			} else {
				sel = "type IN(" + selType + ")";
			}
			sel = updatedBefore > 0 ? ("(updated_at < ? OR updated_at IS NULL) AND parent_id IN (SELECT _id FROM milk_preset_containers WHERE " + sel + ")")
				: ("parent_id IN (SELECT _id FROM milk_preset_containers WHERE " + sel + ")");
			String[] _args = args.toArray(new String[args.size()]);
			count = db.delete("milk_presets", sel, _args);
			return count;
		}
		public final void scanApk(String apkPath, String packageName, int containerType, @Nullable HashSet<String> toScan) {
			if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(apkPath)) return;
			// The package name is URI-encoded so it forms the container key also used in toScan.
			String container = "apk://" + Uri.encode(packageName);
			if (toScan != null && toScan.contains(container)) return; 
			scanFiles(container, apkPath, packageName, true, containerType);
		}
		public final void scanNative(boolean compiled) {
			int pc = 0;
			// The iterator receives the inverse of compiled.
			NativePresetNamesIterator it = PresetNamesFactory.getCompiledNamesIterator(!compiled);
			if (it.hasNext()) {
				Uri.Builder uri = new Uri.Builder();
				uri.scheme(compiled ? "compiled" : "builtin");
				// Container URI is the bare scheme, type 5 for compiled and 1 for built-in.
				long cont = getOrInsertContainer(uri.build().toString(), compiled ? 5 : 1);
				while (it.hasNext()) {
					String preset = NativePresetNamesIterator.native_next(it.nativeContext);
					if (TextUtils.isEmpty(preset)) {
						Log.e(TAG, "", new Exception());
						continue;
					}
					insertPreset(cont, preset);
					pc++;
				}
				// The container's name and timestamp are set only when at least one preset was
				// stored.
				if (pc > 0) {
					updateContainer(cont, compiled ? "<compiled>" : "<builtin>", "");
				}
			}
			// The native iterator is released even when it has no names.
			it.release();
		}
		public final void scanDirectory(@NonNull String dirToScan) {
			if (!dirToScan.endsWith("/")) {
				dirToScan = dirToScan + "/";
			}
			// The root directory "/" is rejected.
			if (dirToScan.length() <= 1) return;  // "/"

			String dir = dirToScan;
			{
				Uri.Builder b = new Uri.Builder();
				b.scheme("dir");
				b.authority("");  // empty authority gives a "dir:///..." URI
				b.path(dir);
				dir = b.build().toString();
			}
			// The same iterator also collects ZIPs found under the directory, read below through
			// its native context.
			NativePresetNamesIterator it = PresetNamesFactory.getDirNamesIterator(dirToScan);
			try {
				if (it.hasNext()) {
					// The directory container is created only when it holds at least one preset.
					long cont = getOrInsertContainer(dir, 20);
					int pc = 0;  // presets
					while (it.hasNext()) {
						String preset = NativePresetNamesIterator.native_next(it.nativeContext);
						insertPreset(cont, preset);
						pc++;
					}
					if (pc > 0) {
						updateContainer(cont, "<default dir>", "");
					}
				}
				{  // scan nested ZIP
					for (String zip : NativePresetNamesIterator.native_get_found_zips(it.nativeContext)) {

						// Zip names come back relative to the scanned directory, so they are
						// joined to it to form a full path.
						String zipPath = dirToScan + zip;  // recreate correct directories as zip paths

						String uri;
						{
							Uri.Builder b = new Uri.Builder();
							b.scheme("zip");
							b.authority("");
							b.path(zipPath);
							uri = b.build().toString();
						}

						// Each nested ZIP becomes its own type-15 container, named by its relative
						// path and scanned as a ZIP.
						scanFiles(uri, zipPath, zip, false, 15);
					}
				}
			} finally {
				it.release();
			}
		}
		/**
		 * Caps the presets stored per container; a tenth of it is also the batch size in
		 * commitBatchIfNeeded.
		 */
		final private static int PRESET_LIMIT = 10_000;
		private void scanFiles(String container, String filePath, String name, boolean assets, int containerType) {
			// An empty or one-character path stops here, before any container row is created.
			if (filePath.length() <= 1) return;
			long cont = getOrInsertContainer(container, containerType);
			int pc = 0;  // presets
			StringBuilder tex = new StringBuilder();
			NativePresetNamesIterator it;
			if (assets) {
				it = PresetNamesFactory.getAssetNamesIterator(filePath);
			} else {
				it = PresetNamesFactory.getZipNamesIterator(filePath, "");
			}
			try {
				while (it.hasNext() && pc < PRESET_LIMIT) {
					String preset = NativePresetNamesIterator.native_next(it.nativeContext);
					// Entries ending in "/" are folders, not presets; for ZIPs the first one
					// becomes uri_extra, e.g. "?tex=" plus its encoded name, and later folders are
					// ignored.
					if (preset.endsWith("/")) {  // assume tex dir
						if (!assets && tex.length() == 0) {
							tex.append("?tex=");
							tex.append(Uri.encode(preset));
						}
						continue;
					}
					insertPreset(cont, preset);
					pc++;
				}
				if (pc > 0) {
					updateContainer(cont, name, tex.toString());
				}
			} finally {
				it.release();
			}
		}
		private void updateContainer(long id, String name, String texUri) {
			updateContainerStmt.bindString(1, name);
			updateContainerStmt.bindString(2, texUri);
			updateContainerStmt.bindLong(3, scanTime);
			updateContainerStmt.bindLong(4, id);
			updateContainerStmt.execute();
			updateContainerStmt.clearBindings();
			containersUpdated++;

			commitBatchIfNeeded();
		}
		/**
		 * An existing preset only gets its updated_at refreshed; its name and author are parsed
		 * only on first insert.
		 */
		private void insertPreset(long contId, String p_tmp) {
			if (p_tmp.length() == 0) return;
			findPresetStmt.bindLong(1, contId);
			findPresetStmt.bindString(2, p_tmp);
			long id;
			try {
				id = findPresetStmt.simpleQueryForLong();
				updatePresetStmt.bindLong(1, scanTime);
				updatePresetStmt.bindLong(2, id);
				updatePresetStmt.execute();
				updatePresetStmt.clearBindings();
				presetsUpdated++;
			} catch (SQLiteDoneException ex) {  // first line query throws this
				insertPresetStmt.bindLong(1, contId);  // preset container

				String p = p_tmp;

				{  // name: separate name & author
					// Drops everything up to the first slash unless that slash is the last
					// character, e.g. "pack/Author - Name.milk" becomes "Author - Name.milk".
					int slash = p.indexOf('/');
					if (slash != -1 && slash < p.length() - 1) {
						p = p.substring(slash + 1);
					}
					// Separators are tried in order " - ", space, "-", "_"; a match at index 0
					// counts as none, except "_" which then looks for the next underscore.
					int sep = p.indexOf(" - ");
					int len = " - ".length();
					int dot = p.lastIndexOf('.');
					if (dot == -1) dot = p.length();
					if (sep <= 0) {
						len = " ".length();
						sep = p.indexOf(" ");
						if (sep <= 0) {
							len = "-".length();
							sep = p.indexOf("-");
							if (sep <= 0) {
								len = "_".length();
								sep = p.indexOf("_");
								// For "_a_b.milk" the first "_" is at 0, so sep moves to 2, giving
								// author "_a" (trimmed to "a" below) and name "b".
								if (sep == 0 && p.length() > 2) {  // a_b_c.milk
									len = "_".length();
									sep = p.indexOf("_", sep + 1);
								}
							}
						}
					}
					String name, author;
					// With "Author - Name.milk", sep is 6 and len 3, so author is "Author" and
					// name "Name"; without a separator the whole stem becomes the name and author
					// is empty.
					if (sep != -1) {
						author = p.substring(0, sep);
						name = p.substring(sep + len, dot);
					} else {
						name = p.substring(0, dot);
						author = "";
					}
					if (author.length() > 1) {
						if (author.startsWith("_")) {
							author = author.substring(1);
						}
					}
					nameParts[0] = name;
					nameParts[1] = author;
					name = nameParts[0];
					author = nameParts[1];
					// The stored fragment is the full original entry, prefix included, since
					// lookups match on it.
					insertPresetStmt.bindString(2, p_tmp);  // preset fragment
					insertPresetStmt.bindString(3, author);  // preset author
					insertPresetStmt.bindString(4, name);  // preset name
				}
				insertPresetStmt.bindLong(5, scanTime);  // preset updated at
				insertPresetStmt.execute();
				insertPresetStmt.clearBindings();
				presetsAdded++;
			}
			findPresetStmt.clearBindings();

			commitBatchIfNeeded();
		}
		/**
		 * @param container URI of the container<br/>
		 *            <ul>
		 *            <li>Bundled APK assets have type 8 and URI like <code>apk://com.app.id<code></li>
		 *            <li>APK assets have type 10 and URI like <code>apk://com.app.id<code></li>
		 *            </ul>
		 */
		private long getOrInsertContainer(String container, int type) {
			long cont;
			findContainerStmt.bindString(1, container);  // container URI
			try {
				cont = findContainerStmt.simpleQueryForLong();				
			} catch (SQLiteDoneException ex) {
				insertContainerStmt.bindString(1, container);
				insertContainerStmt.bindLong(2, type);
				// executeInsert returns the new row id, which becomes the container id.
				cont = insertContainerStmt.executeInsert();
				insertContainerStmt.clearBindings();
				containersAdded++;
				commitBatchIfNeeded();
			}
			findContainerStmt.clearBindings();

			return cont;
		}

		/**
		 * Operations counted in the current batch transaction.
		 */
		private int transactionOps;

		/**
		 * Inside a transaction, returns until the 1000th call (PRESET_LIMIT / 10), then commits
		 * and opens a fresh batch; with no transaction open it just starts one.
		 */
		public final void commitBatchIfNeeded() {
			if (db.inTransaction()) {
				transactionOps++;
				if (transactionOps < PRESET_LIMIT / 10) return;
			}
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			// A non-exclusive transaction lets other connections keep reading while the batch is
			// written.
			db.beginTransactionNonExclusive();
			transactionOps = 0;
		}
		/**
		 * Commits any open batch without opening another, so later writes run outside a
		 * transaction until commitBatchIfNeeded is called again.
		 */
		public final void endTransaction() {
			if (db.inTransaction()) {
				db.setTransactionSuccessful();
				db.endTransaction();
			}
			transactionOps = 0;
		}
		

	}

}
