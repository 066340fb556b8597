package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import unnamed.LyricsClient;

/**
 * The lyrics dialog that the data commands open for a file: lyrics kept in the file's tag are shown; a tag with
 * none, and no lyrics app installed, says the app isn't there, and its button searches the web for the song's lyrics.
 */
@RunWith(RobolectricTestRunner.class)
public class LyricsActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** An ID3v2.3 tag with a title and, when given, unsynchronised lyrics (Latin-1, language "eng", no description) */
	private File song(String name, String lyrics) throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		TaggedSongs.text(frames, "TIT2", name);
		if (lyrics != null) TaggedSongs.frame(frames, "USLT", ("\0eng\0" + lyrics).getBytes(StandardCharsets.ISO_8859_1));
		return TaggedSongs.mp3(new File(tmp.getRoot(), name + ".mp3"), frames);
	}

	private static LyricsActivity open(File song) throws Exception {
		Intent intent = TaggedSongs.started(R.id.cmd_data_lyrics, 0, 1, song);
		assertEquals(LyricsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LyricsActivity.class, intent).setup().get();
	}

	@Test
	public void lyricsFromTheTagAreShown() throws Exception {
		LyricsActivity activity = open(song("Harbour", "Lanterns on the water\rwait for the evening tide"));
		TextView lyrics = activity.findViewById(R.id.artist_info);
		assertEquals(View.VISIBLE, lyrics.getVisibility());
		assertEquals("Lanterns on the water\nwait for the evening tide", lyrics.getText().toString());
	}

	/** From the launched main screen: a long press on the files page's row, Details, Lyrics; the lyrics read under the title
	 * (target/lyrics.png), and the finger-high button, which says that it searches the web, starts the search and closes the screen */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void lyricsAreReadAndTheScreenCloses() throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		TaggedSongs.text(frames, "TIT2", "Harbour");
		TaggedSongs.frame(frames, "USLT", "\0eng\0Lanterns on the water\rwait for the evening tide".getBytes(StandardCharsets.ISO_8859_1));
		File song = TaggedSongs.mp3(new File(tmp.newFolder("Music"), "Harbour.mp3"), frames);
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, TaggedSongs.fromFilesPage(song, "Details")).setup().get();
		ScreenLayoutsTest.layOut(info);
		ScreenLayoutsTest.tap(info.findViewById(R.id.lyrics_button));
		LyricsActivity activity = Robolectric.buildActivity(LyricsActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.stacked(activity, R.id.title, R.id.artist_info, R.id.btn_close);
		com.lanvobex.audioplayer.StartTest.writeScreen(activity, new File("target/lyrics.png"));
		assertEquals("Lanterns on the water\nwait for the evening tide", ((TextView) activity.findViewById(R.id.artist_info)).getText().toString());

		com.lanvobex.widget.FastButton button = activity.findViewById(R.id.btn_close);
		assertEquals("Search the web", String.valueOf(button.getText()));
		assertTrue(button.getHeight() >= 48 * activity.getResources().getDisplayMetrics().density - 1);
		ScreenLayoutsTest.tap(button);
		Intent search = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("lyrics  Harbour", search.getStringExtra(SearchManager.QUERY));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(activity.isFinishing());
	}

	/** Forty lines of lyrics, opened from Details' Lyrics: a finger's drag up the text scrolls it, and the dialog stays */
	@Test
	public void longLyricsScrollByAFingersDrag() throws Exception {
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 40; i++) lines.append("Lantern ").append(i).append(" on the water\r");
		File song = song("Harbour", lines.toString());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, TaggedSongs.fromFilesPage(song, "Details")).setup().get();
		ScreenLayoutsTest.layOut(info);
		ScreenLayoutsTest.tap(info.findViewById(R.id.lyrics_button));
		LyricsActivity activity = Robolectric.buildActivity(LyricsActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View text = activity.findViewById(R.id.artist_info);
		int[] before = new int[2], after = new int[2];
		text.getLocationInWindow(before);

		FolderTreeScrollTest.dragUp((View) text.getParent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		text.getLocationInWindow(after);
		assertTrue("the text stands at " + after[1] + " after the drag", after[1] < before[1]);
		assertTrue("the drag closed the dialog", !activity.isFinishing());
	}

	@Test
	public void noLyricsAndNoLyricsAppSaysSo() throws Exception {
		LyricsActivity activity = open(song("Quiet", null));
		TextView message = activity.findViewById(R.id.artist_info_message);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(activity.getString(R.string.lyrics_app_not_available), message.getText().toString());

		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.tap(activity.findViewById(R.id.btn_close));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent search = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("lyrics  Quiet", search.getStringExtra(SearchManager.QUERY));
	}

	/** With a lyrics app installed, a song without lyrics in its tag is asked of the app's lyrics service, and the dialog closes */
	@Test
	public void noLyricsInTheTagAsksTheLyricsApp() throws Exception {
		List<Bundle> asked = new ArrayList<>();
		Messenger service = new Messenger(new Handler(Looper.getMainLooper(), m -> asked.add(m.getData())));
		ComponentName app = new ComponentName("org.example.lyrics", "org.example.lyrics.LyricsService");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addServiceIfNotPresent(app);
		pm.addIntentFilterForService(app, new IntentFilter(LyricsClient.ACTION_SERVICE));
		pm.addResolveInfoForIntent(LyricsClient.createLyricsIntent(), new ResolveInfo());
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(app, service.getBinder());

		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		TaggedSongs.text(frames, "TIT2", "Harbour");
		TaggedSongs.text(frames, "TPE1", "Pier Band");
		LyricsActivity activity = open(TaggedSongs.mp3(new File(tmp.getRoot(), "Harbour.mp3"), frames));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, asked.size());
		assertEquals("Pier Band", asked.get(0).getString("artist"));
		assertEquals("Harbour", asked.get(0).getString("track"));
		assertTrue(activity.isFinishing());
	}
}
