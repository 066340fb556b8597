package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppCacheDirs;
import unnamed.ImageSearchServer;

/**
 * Select album art for a file, as the data commands open it: the list offers the default art, the picture in the
 * file's tag, the album's cover in its folder and the images the web search finds (the local search stand-in);
 * picking one, or a picture loaded from disk, writes it as the album's chosen cover.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectAlbumArtActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** A JPEG with a pattern (so that it isn't tiny) */
	private static byte[] jpeg(int size) throws Exception {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) img.setRGB(x, y, (x * 7 ^ y * 13) * 0x010203);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<File> jpgs(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files != null) for (File f : files) {
			if (f.isDirectory()) jpgs(f, out);
			else if (f.getName().endsWith(".jpg")) out.add(f);
		}
		return out;
	}

	/** A tagged song (title, artist, album, picture) with its album's cover beside it */
	private File song() throws Exception {
		File dir = tmp.newFolder("Music");
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		TaggedSongs.text(frames, "TIT2", "Harbour");
		TaggedSongs.text(frames, "TPE1", "Anna Vale");
		TaggedSongs.text(frames, "TALB", "Lights");
		ByteArrayOutputStream apic = new ByteArrayOutputStream();
		apic.write("\0image/jpeg\0\3\0".getBytes(StandardCharsets.ISO_8859_1));
		apic.write(jpeg(120));
		TaggedSongs.frame(frames, "APIC", apic.toByteArray());
		File song = TaggedSongs.mp3(new File(dir, "Harbour.mp3"), frames);
		Files.write(new File(dir, "Lights.jpg").toPath(), jpeg(200));
		return song;
	}

	/** Opened as the data commands open it for a file, once its list holds count items */
	private static SelectAlbumArtActivity open(File song, int count) throws Exception {
		Intent intent = TaggedSongs.started(2131558498, 1, 0, song);
		SelectAlbumArtActivity activity = Robolectric.buildActivity(SelectAlbumArtActivity.class, intent).setup().get();
		for (int i = 0; i < 500 && (activity.adapter == null || activity.adapter.count < count); i++) idle();
		return activity;
	}

	/** The chosen cover the dialog wrote (the album's name is in it) */
	private static File savedCover() throws Exception {
		List<File> saved = new ArrayList<>();
		for (int i = 0; i < 200 && saved.isEmpty(); i++) {
			idle();
			jpgs(AppCacheDirs.cacheRoot, saved);
			saved.removeIf(f -> f.length() == 0 || !f.getName().contains("Lights"));
		}
		assertEquals(1, saved.size());
		return saved.get(0);
	}

	@Test
	public void listsTagFolderAndWebArtAndThePickIsSaved() throws Exception {
		File song = song();
		try (ImageSearchServer web = new ImageSearchServer(300)) {
			TypedPrefs.aa_search_url = web.searchUrl();
			SelectAlbumArtActivity activity = open(song, 4);

			List<String> labels = new ArrayList<>();
			for (Object item : activity.adapter.items) labels.add(((SelectAlbumArtActivity.ArtItem) item).label);
			assertEquals(labels + " " + web.queries, 4, labels.size());
			assertEquals(activity.getString(R.string.default_album_art), labels.get(0));
			assertEquals("120x120\n" + activity.getString(R.string.embedded_aa), labels.get(1));
			// (the folder's file is read through the native file stand-in, whose descriptors the decoder can't measure)
			assertTrue(labels.get(2).endsWith("\n" + activity.getString(R.string.folder_aa)));
			assertEquals("300x300", labels.get(3));
			assertTrue(web.queries.get(0).contains("Anna Vale"));

			// the web's picture, tapped in the list (laid out in the window)
			for (int i = 0; i < 10; i++) idle();
			ScreenLayoutsTest.tap(row(activity, "300x300"));
			byte[] head = Files.readAllBytes(savedCover().toPath());
			assertEquals((byte) 0xff, head[0]);
			assertEquals((byte) 0xd8, head[1]);
		} finally {
			TypedPrefs.aa_search_url = null;
		}
	}

	/** A song whose album's name is too short to search for (two letters, no artist): the dialog tells the search failed */
	@Test
	public void anAlbumNameTooShortToSearchIsToldAsFailed() throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		TaggedSongs.text(frames, "TALB", "Up");
		SelectAlbumArtActivity activity = open(TaggedSongs.mp3(new File(tmp.newFolder("Music"), "Up.mp3"), frames), 1);
		for (int i = 0; i < 10; i++) idle();
		android.widget.TextView toast = activity.findViewById(R.id.dialog_frame_toast_text);
		assertEquals(activity.getString(R.string.aa_search_failed), toast.getText().toString());
		assertTrue(toast.isShown());
	}

	/** A folder's AlbumArt*.jpg is its album's cover, even one too small for an image of another name */
	@Test
	public void theFoldersAlbumArtImageIsListedAsItsCover() throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		TaggedSongs.text(frames, "TALB", "Lights");
		File dir = tmp.newFolder("Music");
		File song = TaggedSongs.mp3(new File(dir, "Harbour.mp3"), frames);
		byte[] small = jpeg(8);
		assertTrue(small.length < 4096);
		Files.write(new File(dir, "AlbumArtSmall.jpg").toPath(), small);
		try (ImageSearchServer web = new ImageSearchServer()) {
			TypedPrefs.aa_search_url = web.searchUrl();
			SelectAlbumArtActivity activity = open(song, 2);
			assertEquals(2, activity.adapter.count);
			assertTrue(((SelectAlbumArtActivity.ArtItem) activity.adapter.items.get(1)).label.endsWith("\n" + activity.getString(R.string.folder_aa)));
		} finally {
			TypedPrefs.aa_search_url = null;
		}
	}

	/** The row of the picker's list that reads label (its picture and label) */
	private static android.view.View row(SelectAlbumArtActivity picker, String label) {
		android.view.ViewGroup list = picker.findViewById(R.id.select_coverlist);
		for (int i = 0; i < list.getChildCount(); i++) {
			android.view.View title = list.getChildAt(i).findViewById(R.id.item_title);
			if (title != null && String.valueOf(((com.lanvobex.widget.FastTextView) title).getText()).endsWith(label)) return list.getChildAt(i);
		}
		throw new AssertionError(label);
	}

	@Test
	public void aPictureLoadedFromDiskIsSaved() throws Exception {
		File song = song();
		File picture = tmp.newFile("picked.jpg");
		Files.write(picture.toPath(), jpeg(150));
		try (ImageSearchServer web = new ImageSearchServer()) {
			TypedPrefs.aa_search_url = web.searchUrl();
			SelectAlbumArtActivity activity = open(song, 3);

			ScreenLayoutsTest.layOut(activity);
			ScreenLayoutsTest.tap(activity.findViewById(R.id.select_ok));
			Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
			Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
			assertEquals("image/*", pick.getType());

			activity.onActivityResult(20001, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
			byte[] head = Files.readAllBytes(savedCover().toPath());
			assertEquals((byte) 0xff, head[0]);
			assertEquals((byte) 0xd8, head[1]);
		} finally {
			TypedPrefs.aa_search_url = null;
		}
	}
}
