package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
 * The lyrics dialog that the data commands open for a file: lyrics kept in the file's tag are shown; a tag with
 * none, and no lyrics app installed, says the app isn't there, and its button searches the web for the song's lyrics.
 */
@RunWith(RobolectricTestRunner.class)
public class LyricsActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/** An ID3v2.3 tag with a title and, when given, unsynchronised lyrics (Latin-1, language "eng", no description) */
	private File song(String name, String lyrics) throws Exception {
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frame(frames, "TIT2", ("\0" + name).getBytes(StandardCharsets.ISO_8859_1));
		if (lyrics != null) frame(frames, "USLT", ("\0eng\0" + lyrics).getBytes(StandardCharsets.ISO_8859_1));
		int n = frames.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
		frames.writeTo(file);
		file.write(new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, 0x00});
		File f = new File(tmp.getRoot(), name + ".mp3");
		Files.write(f.toPath(), file.toByteArray());
		return f;
	}

	private static void frame(ByteArrayOutputStream out, String id, byte[] body) throws Exception {
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		out.write(new byte[] {0, 0, (byte) (body.length >> 8), (byte) body.length, 0, 0});
		out.write(body);
	}

	private static LyricsActivity open(File song) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		DataCommandExecutor commands = (DataCommandExecutor) context.getSystemService("DataCmdExecutor");
		commands.onBusMsg(commands.bus, 2131558496, 0, 0, new IdAndPath(1, song.getPath()));
		Intent intent = null;
		for (int i = 0; i < 100 && intent == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(intent);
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
}
