package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The track-info command while a tagged library track plays: the dialog takes the player's current track and shows the file's tags. */
@RunWith(RobolectricTestRunner.class)
public class InfoWhilePlayingTest extends PlayerServiceHarness {
	@Test
	public void infoOfThePlayingTrackShowsItsTags() throws Exception {
		startService();
		File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib/Harbour Lights.mp3");
		song.getParentFile().mkdirs();
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		TaggedSongs.text(frames, "TIT2", "Harbour Lights");
		TaggedSongs.text(frames, "TPE1", "Nora Quill");
		TaggedSongs.mp3(song, frames);
		// The library's file, made 30 s long for the audio core's stand-in, its tag kept
		Uri uri = libraryTrack();
		play(uri);

		Intent intent = TaggedSongs.started(2131558494, 0, 7, song);
		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals("Harbour Lights", ((TextView) activity.findViewById(R.id.tag_title_value)).getText().toString());
		assertEquals("Nora Quill", ((TextView) activity.findViewById(R.id.tag_artist_value)).getText().toString());
	}
}
