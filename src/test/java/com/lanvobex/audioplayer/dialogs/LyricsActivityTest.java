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
		Intent intent = TaggedSongs.started(2131558496, 0, 1, song);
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

	@Test
	public void noLyricsAndNoLyricsAppSaysSo() throws Exception {
		LyricsActivity activity = open(song("Quiet", null));
		TextView message = activity.findViewById(R.id.artist_info_message);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(activity.getString(R.string.lyrics_app_not_available), message.getText().toString());

		activity.findViewById(R.id.btn_close).performClick();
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
