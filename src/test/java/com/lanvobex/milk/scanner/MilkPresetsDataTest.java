package com.lanvobex.milk.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.MilkRestUris;
import unnamed.PresetScanner;
import unnamed.PresetTables;
import unnamed.SortSettings;

/**
 * The visualizer presets data: milk.db through MilkRestProvider (declared in the manifest), the
 * scan service's container erase, and the milk.db upgrade. Rows are made by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MilkPresetsDataTest {
	private Application app;
	private SQLiteDatabase db;
	private long apkContainer, dirContainer;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// a plain Application serves no "__DbAPI": the provider opens milk.db itself (the real Application, loaded by
		// another test of this JVM, names its service statically)
		com.lanvobex.milk.data.MilkRestProvider.setServiceName(null);
		// the application's start names the provider's authority once per process
		if (MilkRestUris.matcher == null) MilkRestUris.init("com.lanvobex.milk.data");
		SortSettings.Counter.value = 1; // by name
		db = new PresetScanner(app).getDatabase();
		assertNotNull("MilkRestProvider hands out milk.db", db);
		apkContainer = container("apk://com.example.vis", "Example pack", 10);
		dirContainer = container("dir:///presets/", "<default dir>", 20);
		preset(apkContainer, "Blue Waves", "Anna", "blue.milk");
		preset(apkContainer, "Red Sky", "Boris", "red.milk");
		preset(dirContainer, "Aurora", "Carl", "aurora.milk");
	}

	private long container(String uri, String name, int type) {
		ContentValues cv = new ContentValues();
		cv.put("uri", uri);
		cv.put("name", name);
		cv.put("type", type);
		return db.insert("milk_preset_containers", null, cv);
	}

	private long preset(long parent, String name, String author, String fragment) {
		ContentValues cv = new ContentValues();
		cv.put("parent_id", parent);
		cv.put("name", name);
		cv.put("author", author);
		cv.put("fragment", fragment);
		return db.insert("milk_presets", null, cv);
	}

	private List<String> names(Uri uri) {
		ArrayList<String> res = new ArrayList<>();
		try (Cursor c = app.getContentResolver().query(uri, new String[] {"milk_presets.name"}, null, null, null)) {
			while (c.moveToNext()) res.add(c.getString(0));
		}
		return res;
	}

	@Test
	public void providerListsSortsAndFiltersPresets() {
		Uri presets = MilkRestUris.presets.contentUri;
		assertEquals(List.of("Aurora", "Blue Waves", "Red Sky"), names(presets));

		SortSettings.Counter.value = 1 | 0x40000000; // reversed
		assertEquals(List.of("Red Sky", "Blue Waves", "Aurora"), names(presets));

		// each word must match name, container name or author
		assertEquals(List.of("Red Sky"), names(presets.buildUpon().appendQueryParameter("flt", "pack boris").build()));

		try (Cursor c = app.getContentResolver().query(presets.buildUpon().appendPath("stats").build(), null, null, null, null)) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals(10, c.getInt(0));
			assertEquals(2, c.getInt(1));
		}
	}

	@Test
	public void ratingAPresetUpdatesOnlyItsRow() {
		long id = preset(dirContainer, "Nebula", "Dora", "nebula.milk");
		ContentValues cv = new ContentValues();
		cv.put("rating", 5);
		int n = app.getContentResolver().update(PresetTables.buildUri(MilkRestUris.presets.contentUri, id, null), cv, null, null);
		assertEquals(1, n);
		try (Cursor c = db.rawQuery("SELECT name FROM milk_presets WHERE rating=5", null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Nebula", c.getString(0));
		}
	}

	@Test
	public void containerEraseThroughTheScanServiceDropsOnlyThatContainer() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MilkScanService.startContainerScan(app, "test", true, "apk://com.example.vis", false);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.lanvobex.milk.ACTION_SCAN_CONTAINER", started.getAction());

		MilkScanService service = Robolectric.buildService(MilkScanService.class, started).create().get();
		service.onHandleIntent(started);

		assertEquals(List.of("Aurora"), names(MilkRestUris.presets.contentUri));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(MilkScanService.ACTION_SCAN_STARTED, sent.get(sent.size() - 2).getAction());
		assertEquals(MilkScanService.ACTION_SCAN_FINISHED, sent.get(sent.size() - 1).getAction());
		assertEquals(0, MilkScanService.getScanState());
	}

	@Test
	public void scanWithoutStoragePermissionTouchesNothing() {
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Intent si = new Intent(app, MilkScanService.class).setAction("com.lanvobex.milk.ACTION_SCAN_CONTAINER")
				.putExtra("erase", true).putExtra("container", "apk://com.example.vis");
		Robolectric.buildService(MilkScanService.class, si).create().get().onHandleIntent(si);
		assertEquals(3, names(MilkRestUris.presets.contentUri).size());
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}
	@Test
	public void fullScanFindsPresetFilesAndZipsInThePresetsFolder() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File dir = PresetScanner.getPresetsDir(app);
		Files.write(new File(dir, "Geiss - Swirl.milk").toPath(), "[preset00]\n".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(dir, "readme.txt").toPath(), "not a preset".getBytes(StandardCharsets.US_ASCII));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")))) {
			zip.putNextEntry(new ZipEntry("textures/"));
			zip.putNextEntry(new ZipEntry("Eve - Glow.milk"));
			zip.write("[preset00]\n".getBytes(StandardCharsets.US_ASCII));
		}

		MilkScanService.startScan(app, "test", false);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(MilkScanService.class, started).create().get().onHandleIntent(started);

		// the rows the test made belong to containers the scan no longer finds: they go
		assertEquals(List.of("Glow", "Swirl"), names(MilkRestUris.presets.contentUri));
		try (Cursor c = db.rawQuery("SELECT milk_presets.author, milk_preset_containers.type, milk_preset_containers.uri_extra FROM milk_presets"
				+ " INNER JOIN milk_preset_containers ON milk_preset_containers._id=milk_presets.parent_id ORDER BY milk_presets.name", null)) {
			c.moveToFirst();
			assertEquals("Eve", c.getString(0));
			assertEquals(15, c.getInt(1));
			assertEquals("?tex=textures%2F", c.getString(2));
			c.moveToNext();
			assertEquals("Geiss", c.getString(0));
			assertEquals(20, c.getInt(1));
		}
	}
}
