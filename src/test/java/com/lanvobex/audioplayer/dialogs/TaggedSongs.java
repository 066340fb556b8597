package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.lanvobex.widget.player.data.IdAndPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

import unnamed.DataCommandExecutor;

/** Invented tagged songs for the dialog tests, and the dialog the data commands start for one. */
public final class TaggedSongs {
	private TaggedSongs() {
	}

	/** An ID3v2.3 frame: its id, its size, no flags, then body */
	public static void frame(ByteArrayOutputStream out, String id, byte[] body) throws IOException {
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		out.write(new byte[] {0, 0, (byte) (body.length >> 8), (byte) body.length, 0, 0});
		out.write(body);
	}

	/** A Latin-1 text frame */
	public static void text(ByteArrayOutputStream out, String id, String value) throws IOException {
		frame(out, id, ("\0" + value).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Writes f: an ID3v2.3 tag of these frames, then an MPEG frame's header */
	public static File mp3(File f, ByteArrayOutputStream frames) throws IOException {
		int n = frames.size();
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)});
		frames.writeTo(file);
		file.write(new byte[] {(byte) 0xff, (byte) 0xfb, 0x10, 0x00});
		Files.write(f.toPath(), file.toByteArray());
		return f;
	}

	/** The activity start that the data command cmd (with arg1, for the file of id) hands to the system */
	static Intent started(int cmd, int arg1, long id, File song) throws InterruptedException {
		DataCommandExecutor commands = (DataCommandExecutor) RuntimeEnvironment.getApplication().getSystemService("DataCmdExecutor");
		commands.onBusMsg(commands.bus, cmd, arg1, 0, new IdAndPath(id, song.getPath()));
		Intent intent = null;
		for (int i = 0; i < 100 && intent == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(intent);
		return intent;
	}
}
