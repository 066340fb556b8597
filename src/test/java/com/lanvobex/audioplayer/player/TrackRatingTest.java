package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DatabaseProvider;

/** The public API's rating command rates the playing library track through the data commands. */
@RunWith(RobolectricTestRunner.class)
public class TrackRatingTest extends PlayerServiceHarness {
	@Test
	public void ratingCommandRatesThePlayingTrack() throws Exception {
		startService();
		play(libraryTrack());
		command(24, new Intent().putExtra("rating", 4));
		SQLiteDatabase db = ((DatabaseProvider) RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		waitFor(() -> rating(db) == 4);
		assertEquals(4, rating(db));
	}

	private static int rating(SQLiteDatabase db) {
		try (Cursor c = db.rawQuery("SELECT rating FROM folder_files WHERE _id=7", null)) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}
}
