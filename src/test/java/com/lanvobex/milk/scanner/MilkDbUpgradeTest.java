package com.lanvobex.milk.scanner;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.MilkRestUris;
import unnamed.PresetScanner;

/** A milk.db of version 2 is upgraded to 4 when MilkRestProvider first opens it: rows stay. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MilkDbUpgradeTest {
	@Test
	public void upgradeFromVersion2KeepsPresetsAndPurgesCompiledContainer() {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("milk.db"), null);
		old.execSQL("CREATE TABLE milk_preset_containers (_id INTEGER PRIMARY KEY, uri TEXT, uri_extra TEXT NOT NULL DEFAULT '', name TEXT, type INTEGER, updated_at INTEGER)");
		old.execSQL("CREATE TABLE milk_presets (_id INTEGER PRIMARY KEY, parent_id INTEGER, fragment TEXT, author TEXT, name TEXT, rating INTEGER NOT NULL DEFAULT 0, category INTEGER NOT NULL DEFAULT 0, updated_at INTEGER)");
		old.execSQL("CREATE TRIGGER milk_preset_containers_trigger DELETE ON milk_preset_containers BEGIN DELETE FROM milk_presets WHERE parent_id=old._id;END");
		old.execSQL("INSERT INTO milk_preset_containers (_id, uri, type) VALUES (1, 'dir:///old/', 20), (2, 'compiled:', 5)");
		old.execSQL("INSERT INTO milk_presets (parent_id, name, rating) VALUES (1, 'Kept', 4), (2, 'Compiled', 0)");
		old.setVersion(2);
		old.close();

		if (MilkRestUris.matcher == null) MilkRestUris.init("com.lanvobex.milk.data");
		com.lanvobex.milk.data.MilkRestProvider.setServiceName(null); // a plain Application serves no "__DbAPI"
		SQLiteDatabase db = new PresetScanner(app).getDatabase();
		assertEquals(4, db.getVersion());
		try (Cursor c = db.rawQuery("SELECT name, rating, shuffle_order FROM milk_presets", null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Kept", c.getString(0));
			assertEquals(4, c.getInt(1));
			assertEquals(0, c.getInt(2));
		}
	}
}
