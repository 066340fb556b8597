package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads cue sheets, from a .cue file or from the text of an embedded CUESHEET tag. Unknown or
 * malformed lines are skipped; TITLE and PERFORMER before the first TRACK belong to the album.
 */
public final class CueParser {
	/** The default charset the scanner reads its .cue files in (the reader it hands over decodes them) */
	Charset charset;

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/** Reads a .cue file: a Unicode BOM gives its charset, else {@link #charset} */
	public CueSheet read(File file) throws IOException {
		return parse(new UnicodeBomReader(new FileInputStream(file), charset));
	}

	CueSheet parse(Reader in) throws IOException {
		final CueSheet sheet = new CueSheet();
		final BufferedReader reader = new BufferedReader(in);
		try {
			CueFile file = null;
			CueTrack track = null;
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				int sp = line.indexOf(' ');
				if (sp <= 0) continue;
				final String keyword = line.substring(0, sp).toUpperCase(Locale.ROOT);
				final String rest = line.substring(sp + 1).trim();
				switch (keyword) {
					case "REM": {
						int sp2 = rest.indexOf(' ');
						if (sp2 <= 0) break;
						final String key = rest.substring(0, sp2).toUpperCase(Locale.ROOT);
						final String value = unquote(rest.substring(sp2 + 1).trim());
						if ("GENRE".equals(key)) {
							sheet.albumTitle = value;
						} else if ("DATE".equals(key)) {
							sheet.rate = parseInt(value.length() > 4 ? value.substring(0, 4) : value);
						}
						break;
					}
					case "TITLE":
						if (track != null) track.setTitle(unquote(rest));
						else sheet.setTitle(unquote(rest));
						break;
					case "PERFORMER":
						if (track != null) track.setPerformer(unquote(rest));
						else sheet.setPerformer(unquote(rest));
						break;
					case "FILE": {
						// FILE "name" TYPE: the name is quoted, or the words before the type
						String name;
						if (rest.startsWith("\"")) {
							int end = rest.indexOf('"', 1);
							name = end > 0 ? rest.substring(1, end) : rest.substring(1);
						} else {
							int type = rest.lastIndexOf(' ');
							name = type > 0 ? rest.substring(0, type) : rest;
						}
						file = new CueFile(name);
						sheet.files.add(file);
						track = null;
						break;
					}
					case "TRACK":
						if (file == null) break;
						int sp2 = rest.indexOf(' ');
						track = new CueTrack(parseInt(sp2 > 0 ? rest.substring(0, sp2) : rest));
						file.tracks.add(track);
						break;
					case "INDEX": {
						if (track == null) break;
						int sp3 = rest.indexOf(' ');
						if (sp3 <= 0) break;
						int time = parseTime(rest.substring(sp3 + 1).trim());
						if (time >= 0) track.indexes.add(new CueIndex(parseInt(rest.substring(0, sp3)), time));
						break;
					}
					default:
						break;
				}
			}
		} finally {
			reader.close();
		}
		return sheet;
	}

	CueSheet parseText(String text) throws IOException {
		return parse(new StringReader(text));
	}

	private static String unquote(String s) {
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** "mm:ss:ff" to ms, 75 frames a second; -1 when it is not such a time */
	private static int parseTime(String s) {
		String[] parts = s.split(":");
		if (parts.length != 3) return -1;
		try {
			int min = Integer.parseInt(parts[0]);
			int sec = Integer.parseInt(parts[1]);
			int frames = Integer.parseInt(parts[2]);
			return (min * 60 + sec) * 1000 + frames * 1000 / 75;
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
