package com.lanvobex.audioplayer.data.cue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads CUE sheets: FILE, TRACK, INDEX mm:ss:ff (75 frames a second), TITLE and PERFORMER, on the sheet
 * or on a track. Other lines are skipped; a TRACK or INDEX before any FILE is dropped.
 */
public final class CueReader {
	private Charset charset = Charset.defaultCharset();

	/** The charset of sheets without a UTF-8 byte order mark */
	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	public CueSheet read(File file) throws IOException {
		final CueSheet sheet = new CueSheet();
		try (FileInputStream in = new FileInputStream(file)) {
			final byte[] bom = new byte[3];
			final int n = in.read(bom);
			final boolean utf8 = n == 3 && (bom[0] & 0xff) == 0xef && (bom[1] & 0xff) == 0xbb && (bom[2] & 0xff) == 0xbf;
			final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), utf8 ? Charset.forName("UTF-8") : charset));
			try {
				if (utf8) reader.skip(1);
				CueFile cueFile = null;
				CueTrack track = null;
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					final int sp = line.indexOf(' ');
					if (sp <= 0) continue;
					final String keyword = line.substring(0, sp).toUpperCase(Locale.ROOT);
					final String rest = line.substring(sp + 1).trim();
					if ("FILE".equals(keyword)) {
						// the name is quoted, or runs up to the file type word
						final String name = rest.startsWith("\"") && rest.indexOf('"', 1) > 0 ? rest.substring(1, rest.indexOf('"', 1))
								: rest.lastIndexOf(' ') > 0 ? rest.substring(0, rest.lastIndexOf(' ')) : rest;
						cueFile = new CueFile(name);
						sheet.files.add(cueFile);
						track = null;
					} else if ("TRACK".equals(keyword) && cueFile != null) {
						track = new CueTrack(parseInt(rest.split(" ")[0]));
						cueFile.tracks.add(track);
					} else if ("INDEX".equals(keyword) && track != null) {
						final String[] parts = rest.split("\\s+");
						final int ms = parts.length == 2 ? parseTime(parts[1]) : -1;
						if (ms >= 0) track.indices.add(new CueIndex(parseInt(parts[0]), ms));
					} else if ("TITLE".equals(keyword)) {
						if (track != null) track.title = unquote(rest); else sheet.title = unquote(rest);
					} else if ("PERFORMER".equals(keyword)) {
						if (track != null) track.performer = unquote(rest); else sheet.performer = unquote(rest);
					}
				}
			} finally {
				reader.close();
			}
		}
		return sheet;
	}

	private static String unquote(String s) {
		return s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"' ? s.substring(1, s.length() - 1) : s;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** "mm:ss:ff" in ms, -1 when malformed: "01:59:00" gives 119000 */
	private static int parseTime(String s) {
		final String[] p = s.split(":");
		if (p.length != 3) return -1;
		try {
			return (Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1])) * 1000 + Integer.parseInt(p[2]) * 1000 / 75;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
