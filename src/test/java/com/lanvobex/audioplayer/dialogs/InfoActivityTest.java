package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.player.data.IdAndPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DataCommandExecutor;

/**
 * The track-info command opens the info dialog for the file: it shows the file's tags, and its edit button hands
 * the file on to the tag editor.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void infoCommandShowsTheTracksTags() throws Exception {
		// An ID3v2.3 tag with a title and an artist (Latin-1 text frames)
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		byte[] title = "\0Harbour Lights".getBytes(StandardCharsets.ISO_8859_1), artist = "\0Night Ferries".getBytes(StandardCharsets.ISO_8859_1);
		int n = 20 + title.length + artist.length;
		file.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) n});
		file.write(new byte[] {'T', 'I', 'T', '2', 0, 0, 0, (byte) title.length, 0, 0});
		file.write(title);
		file.write(new byte[] {'T', 'P', 'E', '1', 0, 0, 0, (byte) artist.length, 0, 0});
		file.write(artist);
		file.write(new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, 0x00});
		File song = new File(tmp.getRoot(), "harbour.mp3");
		Files.write(song.toPath(), file.toByteArray());

		Context context = RuntimeEnvironment.getApplication();
		DataCommandExecutor commands = (DataCommandExecutor) context.getSystemService("DataCmdExecutor");
		commands.onBusMsg(commands.bus, 2131558494, 0, 0, new IdAndPath(1, song.getPath()));
		Intent intent = null;
		for (int i = 0; i < 100 && intent == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(intent);
		assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());

		InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
		assertEquals(song.getPath(), ((TextView) activity.findViewById(R.id.tag_filename_value)).getText().toString());
		assertEquals("Harbour Lights", ((TextView) activity.findViewById(R.id.tag_title_value)).getText().toString());
		assertEquals("Night Ferries", ((TextView) activity.findViewById(R.id.tag_artist_value)).getText().toString());
		assertEquals(activity.getString(R.string.no_embed_album_art), ((TextView) activity.findViewById(R.id.album_art)).getText().toString());
		// No lyrics in the tag: the lyrics button stays off
		assertFalse(activity.findViewById(R.id.lyrics_button).isEnabled());

		activity.findViewById(R.id.edit_button).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditTagActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(song.getPath(), edit.getStringExtra("obj"));
		assertTrue(activity.isFinishing());
	}
}
