package com.lanvobex.audioplayer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import common.BackgroundExecutor;
import common.IndexTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FoldersDbHelper;

/**
 * Settings search: the first start of the app (its version upgrade) queues IndexTask, which indexes the settings
 * screens into pref_search / pref_search_fts; a word of a preference's title finds that preference.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSearchTest {
	@Test
	public void theIndexOfTheFirstStartFindsAPreferenceByAWordOfItsTitle() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final CountDownLatch done = new CountDownLatch(1);
		BackgroundExecutor.executor.execute(done::countDown); // runs after the IndexTask the start queued
		assertTrue(done.await(30, TimeUnit.SECONDS));

		final SQLiteDatabase db = ((FoldersDbHelper) app.getSystemService("__DbAPI")).getReadableDatabase();
		try (Cursor c = db.rawQuery("SELECT pref_key, pref_uri, title FROM pref_search_fts JOIN pref_search ON pref_search._id=docid"
				+ " WHERE pref_search_fts MATCH ?", new String[] {"sample"})) {
			assertTrue(c.getCount() > 0);
			c.moveToFirst();
			assertEquals("audio_output_device_opts", c.getString(1));
			assertTrue(c.getString(2), c.getString(2).startsWith("Sample"));
		}

		// The pages the settings helpers fill are the ones indexed: "crossfade" finds the fades page's rows.
		try (Cursor c = db.rawQuery("SELECT pref_key, pref_uri FROM pref_search_fts JOIN pref_search ON pref_search._id=docid"
				+ " WHERE pref_search_fts MATCH ?", new String[] {"crossfade"})) {
			assertTrue(c.moveToFirst());
			assertEquals("fade", c.getString(1));
		}

		// Indexing again (a later upgrade) replaces the index rather than adding to it.
		final long rows = android.database.DatabaseUtils.queryNumEntries(db, "pref_search");
		assertTrue(rows > 0);
		new IndexTask(1).run();
		assertEquals(rows, android.database.DatabaseUtils.queryNumEntries(db, "pref_search"));
		assertEquals(rows, android.database.DatabaseUtils.queryNumEntries(db, "pref_search_fts"));
	}
}
