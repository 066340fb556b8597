/*
 * Builds a searchable index of preference screens in SQLite: pref_search holds breadcrumb, uri,
 * key and icon for each entry, and pref_search_fts holds title and summary under a docid equal to
 * that row's id. updateIndex chooses a full or partial rebuild and parses preference XML
 * resources. parseResource hands each root tag either to this object or to a BasePref subclass
 * named in the XML, and both report entries to addPref through the listener.
 */
package com.lanvobex.audioplayer.preference;

import common.BasePref;
import common.DbService;
import common.ThemeManager;
import common.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PrefSearchIndexer extends BasePref implements BasePref.Listener {
	private final SQLiteDatabase database;
	private SQLiteStatement prefStatement;
	private SQLiteStatement ftsStatement;
	
	/**
	 * Shared by every instance in the process. Once set, updateIndex skips the partial pass until
	 * resetIndexed clears it, though a version or language change still forces a full rebuild.
	 */
	private static boolean indexed;
	

	
	public PrefSearchIndexer(Context context) {
		super(context);
		this.database = (SQLiteDatabase) Utils.requireNonNull(
				( (DbService) Utils.requireNonNull(context.getApplicationContext().getSystemService("__DbAPI")) ).getWritableDatabase());
		try {
			prefStatement = database.compileStatement("INSERT INTO pref_search(breadcrumb, pref_uri, pref_key, icon) VALUES (?, ?, ?, ?)");
			ftsStatement = database.compileStatement("INSERT INTO pref_search_fts(docid, title, summary) VALUES (?, ?, ?)");
			
			setListener(this);
		} catch (Throwable e) {
			Log.e("PrefSearchIndexer", "", e);
			releaseStatements();
		}
	}
	
	
	@Override
	protected void finalize() throws Throwable {
		releaseStatements();
		super.finalize();
	}
	
	
	private void releaseStatements() {
		if(prefStatement != null) {
			prefStatement.close();
			ftsStatement.close();
			prefStatement = null;
		}
	}
	
	
	public static void resetIndexed() {
		indexed = false;
	}
	
	
	//- BasePref.Listener impl
	@Override
	public final void addPref(String uri, String breadcrumb, String key, String title, String summary, int icon) {
		// Each call rebinds every parameter of the reused statements. A null breadcrumb or summary
		// is stored as SQL NULL, while uri, key and title go through bindString, which rejects
		// null.
		final SQLiteStatement prefStatement = this.prefStatement;
		if(prefStatement != null) {
			if(breadcrumb != null) {
				prefStatement.bindString(1, breadcrumb);
			} else {
				prefStatement.bindNull(1);
			}
			prefStatement.bindString(2, uri);
			prefStatement.bindString(3, key);
			prefStatement.bindLong(4, icon);
			
			try {
				// The new pref_search row id becomes the FTS docid, which links the two tables for
				// the partial delete in updateIndex. A failed insert is only logged, so later
				// entries are still indexed.
				final long id = prefStatement.executeInsert();

				ftsStatement.bindLong(1, id);
				ftsStatement.bindString(2, title);
				if(summary != null) {
					ftsStatement.bindString(3, summary);
				} else {
					ftsStatement.bindNull(3);
				}
				ftsStatement.executeInsert();
			} catch(Throwable e) {
				Log.e("PrefSearchIndexer", "", e);
			}
		}
	}
	
	
	public final void updateIndex() {
		final Application app = (Application) context.getApplicationContext();
		final SharedPreferences sp = (SharedPreferences) Utils.requireNonNull(app.getSystemService("__SharedPrefs"));
		final String lang = ( (ThemeManager) app.getSystemService("__ThemeManager") ).lang;
		
		// Full reindex when the indexed version or language changed
		final boolean reset;
		// A missing stored version reads as -1 and a missing language reads as the empty string,
		// and either mismatch forces a full rebuild.
		if(sp.getInt("_indexed_version", -1) != Application.getIndexVersion(app)) {
			reset = true;
		} else {
			reset = !Utils.stringEquals(sp.getString("_indexed_lang", ""), lang);
		}
		
		if(reset) {
			// Both tables are cleared and refilled in one transaction. If anything throws,
			// endTransaction runs without setTransactionSuccessful, so the deletes roll back, and
			// the return skips saving the version and setting indexed.
			database.beginTransactionNonExclusive();
			try {
				database.execSQL("DELETE FROM pref_search");
				database.execSQL("DELETE FROM pref_search_fts");
				
				final int[] prefIds = {2131296288, 2131296269, 2131296258, 2131296290, 2131296292, 2131296293, 2131296295,
						2131296294, 2131296291, 2131296259, 2131296271, 2131296283, 2131296261, 2131296266, 2131296260,
						2131296264, 2131296262, 2131296263, 2131296267, 2131296265, 2131296296, 2131296257, 2131296256,
						2131296272, 2131296275, 2131296285, 2131296282, 2131296278, 2131296284, 2131296274, 2131296270,
						2131296276, 2131296277, 2131296273, 2131296289};
				// indexResource logs and swallows its own errors, so one resource that fails to
				// parse drops its entries without aborting the rebuild.
				for(int prefId : prefIds) {
					indexResource(prefId);
				}

				database.setTransactionSuccessful();
			} catch (Throwable e) {
				Log.e("PrefSearchIndexer", "", e);
				return;
			} finally {
				database.endTransaction();
			}

			// This runs after endTransaction only when the transaction committed.
			sp.edit().putInt("_indexed_version", Application.getIndexVersion(app)).putString("_indexed_lang", lang).apply();
			
			indexed = true;
			
		} else if(!indexed) {
			// Only the theme options are reindexed
			database.beginTransactionNonExclusive();
			try {
				// In LIKE the ? is a literal character and % matches any tail, so this selects
				// uris that start with 'ui_theme_opts?'.
				final String where = " WHERE pref_uri LIKE 'ui_theme_opts?%'";

				// The FTS rows are deleted first because their docids are found through the
				// pref_search rows that the next statement removes.
				database.execSQL("DELETE FROM pref_search_fts"
						+ " WHERE docid IN (SELECT _id FROM pref_search" + where + ")");
				database.execSQL("DELETE FROM pref_search" + where);

				setPartial(true);
				indexResource(2131296292);
				
				database.setTransactionSuccessful();
			} catch (Throwable e) {
				Log.e("PrefSearchIndexer", "", e);
			} finally {
				database.endTransaction();
			}

			indexed = true;
		}
	}
	
	
	private void indexResource(int xmlId) {
		try {
			// The parser is closed in finally. Every error, including an InflateException from
			// parseResource, is logged here rather than thrown.
			final XmlResourceParser parser = context.getResources().getXml(xmlId);
			
			try {
				parseResource(xmlId, parser);
			} finally {
				parser.close();
			}
		} catch (Throwable e) {
			Log.e("PrefSearchIndexer", "", e);
		}
	}
	
	
	private void parseResource(int xmlRes, XmlResourceParser parser) {
		final AttributeSet set = (AttributeSet) Utils.requireNonNull(Xml.asAttributeSet(parser));
		
		try {
			int type;
			// Look for the root node.
			while ((type=parser.next()) != XmlPullParser.START_TAG &&
					type != XmlPullParser.END_DOCUMENT) {
				// Empty loop
			}
			
			if (type != XmlPullParser.START_TAG) {
				throw new InflateException(parser.getPositionDescription()
						+": No start tag found!");
			}
			
			final String name = (String) Utils.requireNonNull(context.getResources().getResourceEntryName(xmlRes));

			// Reads the root tag through the PrefResource styleable. Index 0 is the uri, index 2
			// is an optional class name, and index 4 is a flag that, when true, makes inflate
			// receive a null uri.
			final TypedArray array = context.obtainStyledAttributes(set, R.styleable.PrefResource);
			try {
				final boolean id = array.getBoolean(1, false);
				final boolean noFts = array.getBoolean(4, false);
				final String prefUrl = array.getString(0);
				final String klass = array.getString(2);
				
				BasePref pref;
				if(Utils.isNotEmpty(klass)) {
					try {
						String className = klass;
						// A leading dot is relative to the app package, so ".Foo" becomes the
						// package name followed by ".Foo".
						if(className.charAt(0) == '.') {
							className = context.getPackageName() + className;
						}
						final Class<?> clazz = Class.forName(className.toString());
						// The class needs a public constructor that takes only a Context. The new
						// instance gets this indexer as its listener and the current partial flag,
						// so its entries land in the same tables.
						final Constructor<?> ctor = clazz.getConstructor(Context.class);
						pref = (BasePref) ctor.newInstance(context);
						pref.setListener(this);
						pref.setPartial(partial);
					} catch (Throwable e) {
						final InflateException ex = new InflateException(e.getMessage());
						ex.initCause(e);
						throw ex;
					}
				} else {
					pref = this;
				}
				pref.inflate(parser, name, Utils.normalizeTag(parser.getName()), set, noFts ? null : prefUrl);
			} finally {
				array.recycle();
			}
			
		} catch (InflateException e) {
			// An InflateException passes through unchanged. Parser and IO errors are wrapped as
			// InflateException, and the IO case also gets the parser position.
			throw e;
		} catch (XmlPullParserException e) {
			final InflateException ex = new InflateException(e.getMessage());
			ex.initCause(e);
			throw ex;
		} catch (IOException e) {
			final InflateException ex = new InflateException(
					parser.getPositionDescription()
					+ ": " + e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}
}
