package com.lanvobex.audioplayer.scanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lanvobex.audioplayer.rest.RestProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The invented files the scan tests put in a music folder, and the library database the scans fill. */
public final class ScanFiles {
	/** A sheet of Live.mp3's two tracks: "Opening" from the start, "Encore" with a pregap at 1:59 and INDEX 01 at 2:00 */
	static final String LIVE_CUE = "PERFORMER \"Bob\"\nTITLE \"On Stage\"\nFILE \"Live.mp3\" MP3\n"
			+ "  TRACK 01 AUDIO\n    TITLE \"Opening\"\n    INDEX 01 00:00:00\n"
			+ "  TRACK 02 AUDIO\n    TITLE \"Encore\"\n    INDEX 00 01:59:00\n    INDEX 01 02:00:00\n";

	private ScanFiles() {
	}

	/** An invented mp3: an ID3v2.3 tag with the given text frames (id, value pairs), then some bytes */
	public static void mp3(File f, String... frames) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes(StandardCharsets.ISO_8859_1);
			body.write(frames[i].getBytes(StandardCharsets.ISO_8859_1));
			int size = text.length + 1;
			body.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
			body.write(text);
		}
		int n = body.size();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f)});
			body.writeTo(out);
			out.write(new byte[256]);
		}
	}

	static void write(File f, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Hands a scan request to the scan service, as the system starts it, then the tag scan that the request queues */
	public static void run(Context app, android.content.Intent request) {
		ScanDispatcherService service = org.robolectric.Robolectric.buildService(ScanDispatcherService.class).create().get();
		service.onHandleIntent(request);
		for (android.content.Intent started; (started = org.robolectric.Shadows.shadowOf((android.app.Application) app).getNextStartedService()) != null; ) {
			if ("com.lanvobex.audioplayer.ACTION_SCAN_TAGS".equals(started.getAction())) service.onHandleIntent(started);
		}
	}

	public static SQLiteDatabase db(Context app) {
		return ((RestProvider) app.getSystemService("__RestProvider")).getWritableDatabase();
	}
}
