/*
 * Indexes preference screens defined in XML resources into two SQLite tables: pref_search holds
 * one row per entry, and pref_search_fts holds the searchable title and summary under the same id.
 * indexResource opens a resource and hands it to indexResourceParser. That method reads the root
 * element's attributes, may skip the resource, and may pass it to another BaseIndexer built by
 * reflection, which then walks the XML through indexXml. Both compiled insert statements are
 * shared by every insertIndexEntry call; they are created in the constructor and closed in
 * finalize.
 */
package com.lanvobex.preference;

import _u5c5.BaseIndexer;
import common.StyleableAttrs;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;
import android.view.InflateException;

import com.lanvobex.utils.TUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import unnamed.FoldersDbHelper;

public class PrefSearchIndexer extends BaseIndexer {
	public static boolean indexInProgress;
	public final SQLiteDatabase database;
	/**
	 * Null when compiling failed; insertIndexEntry then does nothing. Whenever this is non-null,
	 * ftsStatement is non-null too, which finalize relies on.
	 */
	public SQLiteStatement prefSearchStatement;
	public SQLiteStatement ftsStatement;

	public PrefSearchIndexer(Context context) {
		super(context);
		FoldersDbHelper db = (FoldersDbHelper)context.getApplicationContext().getSystemService("__DbAPI");
		database = db.getWritableDatabase();
		try {
			String prefSearchSQL = "INSERT INTO pref_search(breadcrumb, pref_uri, pref_key, icon, type) VALUES (?, ?, ?, ?, ?)";
			prefSearchStatement = database.compileStatement( prefSearchSQL );
			String ftsSQL = "INSERT INTO pref_search_fts(docid, title, summary) VALUES (?, ?, ?)";
			ftsStatement = database.compileStatement( ftsSQL );
			parent = this;
		} catch (Throwable th) {
			Log.e("PrefSearchIndexer", "", th);
			// ftsStatement is compiled second, so it can only exist if this one does; closing both
			// and nulling this one turns later inserts into no-ops.
			if( prefSearchStatement != null ) {
				prefSearchStatement.close();
				if( ftsStatement != null ) {
					ftsStatement.close();
				}
				prefSearchStatement = null;
			}
		}
	}

	public void optimizeFtsIndex() {
		try {
			// FTS tables accept this special insert into the column named after the table as a
			// command to merge their index segments, so it is best run after a batch of inserts.
			database.execSQL("INSERT INTO pref_search_fts(pref_search_fts) VALUES('optimize')");
		} catch (Throwable th) {
			Log.e("PrefSearchIndexer", "", th);
		}
	}

	@Override
	public void finalize() throws Throwable {
		// The null check on one statement covers both, following the rule noted on the field.
		if( prefSearchStatement != null ) {
			prefSearchStatement.close();
			ftsStatement.close();
			prefSearchStatement = null;
		}
		super.finalize();
	}

	@Override
	public void insertIndexEntry( String prefUri, String breadcrumb, String prefKey, String title, String summary, int icon, int type ) {
		SQLiteStatement fts = this.ftsStatement;

		SQLiteStatement pref_search = this.prefSearchStatement;
		// Every parameter is rebound on each call, so no value carries over from the previous
		// entry on the reused statement.
		if( pref_search != null ) {
			if( breadcrumb != null ) {
				pref_search.bindString(1, breadcrumb);
			} else {
				pref_search.bindNull(1);
			}
			pref_search.bindString(2, prefUri);
			pref_search.bindString(3, prefKey);
			pref_search.bindLong(4, icon);
			pref_search.bindLong(5, type);


			try {
				long docId = pref_search.executeInsert();
				// The new pref_search rowid becomes the FTS docid, which links a text match back
				// to its row. If the FTS insert fails, the error is logged and the pref_search row
				// is kept.
				fts.bindLong(1, docId);
				fts.bindString(2, title);
				if( summary != null ) {
					fts.bindString(3, summary);
				} else {
					fts.bindNull(3);
				}
				fts.executeInsert();
			} catch( Throwable th) {
				Log.e("PrefSearchIndexer", "", th );
			}
		}
	}

	public void indexResource( int resId ) {
		XmlResourceParser parser = null;
		try {
			// Any failure, including the InflateException thrown below, is logged here, so one bad
			// resource does not stop the caller.
			parser = context.getResources().getXml(resId);
			indexResourceParser(resId, parser);
		} catch (Throwable th) {
			Log.e("PrefSearchIndexer", "", th);
		} finally {
			if( parser != null ) {
				parser.close();
			}
		}
	}

	public void indexResourceParser( int resId, XmlResourceParser parser ) {
		Context context = this.context;
		AttributeSet attrs = Xml.asAttributeSet(parser);
		try {
			int type;
			// Skips any prolog so that attrs and parser.getName() describe the root element.
			while ((type = parser.next()) != XmlPullParser.START_TAG
			   && type != XmlPullParser.END_DOCUMENT) {
				// Empty loop
			}

			if (type != XmlPullParser.START_TAG) {
				throw new InflateException(parser.getPositionDescription()
					+ ": No start tag found!");
			}

			TypedArray ta = null;
			// For a resource file res/xml/foo.xml this yields "foo".
			String prefUri = context.getResources().getResourceEntryName(resId);
			try {
				ta = context.obtainStyledAttributes(attrs, StyleableAttrs.PREFERENCE_ATTRS );
				boolean searchDisabled = isDisabled(ta, 1, false );
				if( searchDisabled ) {
					return;
				}

				String versionExclude = ta.getString(5);
				if( isVersionExcluded(Build.VERSION.SDK_INT, versionExclude)) {
					return;
				}
				boolean breadcrumbLast = ta.getBoolean(4, false);

				String breadcrumb = ta.getString(0);
				String indexerClassName = ta.getString(2);
				BaseIndexer delegateIndexer = this;
				if( TUtils.isNotEmpty( indexerClassName )) {
					try {
						// A leading '.' is relative to the package, so ".FooIndexer" becomes
						// "com.lanvobex.audioplayer.FooIndexer". The class needs a public Context
						// constructor and must be a BaseIndexer. Any failure becomes an
						// InflateException.
						if( indexerClassName.charAt( 0 ) == '.' ) {
							indexerClassName = "com.lanvobex.audioplayer" + indexerClassName;
						}
						Class< ? > indexerClass = Class.forName(indexerClassName.toString());
						Constructor< ? > constructor = indexerClass.getConstructor(Context.class);
						delegateIndexer = (BaseIndexer)constructor.newInstance( context);
						delegateIndexer.parent = this;
						delegateIndexer.setPartialReindex( partialReindex );
					} catch (Throwable th) {
						throw new InflateException(th.getMessage(), th);
					}
				}

				// The override wins over everything. Without it, breadcrumbLast drops the
				// breadcrumb to null. For example, an override "Audio" with breadcrumbLast true
				// still gives "Audio".
				String breadcrumbOverride = ta.getString(3);
				if( breadcrumbOverride != null ) {
					breadcrumb = breadcrumbOverride;
				} else if( breadcrumbLast ) {
					breadcrumb = null;
				}
				String nodeName = parser.getName();
				if( nodeName == null ) {
					nodeName = "";
				}
				delegateIndexer.indexXml(parser, prefUri, nodeName, attrs, breadcrumb);

			} finally {
				// Runs on the early returns above as well, so the TypedArray is always recycled.
				if( ta != null ) {
					ta.recycle();
				}
			}
		} catch( XmlPullParserException e ) {
			InflateException ex = new InflateException(e.getMessage(), e);
			throw ex;
		} catch( IOException e ) {
			InflateException ex = new InflateException(parser.getPositionDescription()
				+ ": " + e.getMessage(), e);
			throw ex;
		}
	}

}
