package com.lanvobex.audioplayer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PresetScanner;

/** The visualizer presets' file provider, through the manifest's authority: list (all, or by a glob), open, delete. */
@RunWith(RobolectricTestRunner.class)
public class MilkPresetsFileProviderTest {
	private ContentResolver resolver;
	private File dir;

	private static Uri uri(String path) {
		return new Uri.Builder().scheme("content").authority("com.lanvobex.audioplayer.milk_presets").path(path).build();
	}

	private static void write(File f, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Before
	public void presets() throws IOException {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		dir = PresetScanner.getPresetsDir(RuntimeEnvironment.getApplication());
		write(new File(dir, "Aurora.milk"), "per_frame_1=zoom=1.01");
		write(new File(dir, "Bloom.milk"), "wave_r=0.5");
		write(new File(dir, "pack.zip"), "PK");
	}

	private int count(String path) {
		try (Cursor c = resolver.query(uri(path), null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void listsOpensAndDeletesPresets() throws IOException {
		assertEquals(3, count("/"));
		try (Cursor c = resolver.query(uri("/*.milk"), null, null, null, null)) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("Aurora.milk", c.getString(0));
			assertEquals(new File(dir, "Aurora.milk").lastModified() / 1000, c.getLong(1) / 1000);
			assertEquals(21, c.getLong(2));
		}
		assertEquals(1, count("/{Bloom,Other}.milk"));
		assertEquals(1, count("/pack.zip"));

		// read through the descriptor, left open: Robolectric's close of it needs java.io opened to it, which this JVM doesn't
		ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri("/Bloom.milk"), "r");
		assertEquals("wave_r=0.5", new String(new FileInputStream(pfd.getFileDescriptor()).readAllBytes(), StandardCharsets.UTF_8));

		assertEquals(1, resolver.delete(uri("/Bloom.milk"), null, null));
		assertFalse(new File(dir, "Bloom.milk").exists());
		assertEquals(0, resolver.delete(uri("/Bloom.milk"), null, null));
	}

	@Test
	public void namesStayInsideThePresetsFolder() throws IOException {
		File outside = new File(dir.getParentFile(), "Aurora.milk");
		write(outside, "keep");
		// "/../Aurora.milk" loses its slashes and dots: the preset of that name goes, the file beside the folder stays
		assertEquals(1, resolver.delete(uri("/../Aurora.milk"), null, null));
		assertTrue(outside.exists());
		try {
			resolver.query(uri("/Missing.milk"), null, null, null, null);
			fail("a missing preset has no row");
		} catch (RuntimeException expected) {
		}
		try {
			resolver.query(uri("/[Aurora.milk"), null, null, null, null);
			fail("an unclosed [ is no pattern");
		} catch (IllegalArgumentException expected) {
		}
		try {
			resolver.delete(uri("/"), null, null);
			fail("the folder itself is not deleted");
		} catch (RuntimeException expected) {
		}
	}
}
