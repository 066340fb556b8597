// Stand-in for the native tag reader behind TagReader (in the audio core library, which doesn't exist
// here). A Robolectric shadow: native_scan_file reads the text frames of a file's ID3v2.3/2.4 tag with
// java.io (TIT2 title, TPE1 artist, TPE2 album artist, TALB album, TCON genre, TCOM composer, TRCK
// track, TYER/TDRC year, TLEN length in ms, TXXX "CUESHEET" an embedded cue sheet, USLT lyrics, APIC the picture) into the
// TagAndMeta, encoding-0 text in the charset that native_create is given (through TagReader.decodeChars), and answers
// HAS_TAG, plus HAS_AA with a picture and HAS_PROPERTIES when the tag gives the length.
// Audio is not decoded: a file without such a tag answers NOT_SCANNED, so the scanner stores it as untagged.
package com.lanvobex.audioplayer.scanner;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TagReader.class)
public class ShadowTagReader {
	private static int maxTag;

	@RealObject private TagReader reader;

	/** charsetName is that of the reader's decoder: decodeChars decodes in it */
	@Implementation
	protected int native_create(String charsetName) {
		return 1;
	}

	@Implementation
	protected void native_release(int nativeHandle) {
	}

	/** No ashmem here: TagReader then keeps album art out of shared memory */
	@Implementation
	protected static int native_get_test_ashmem_fd() {
		return -1;
	}

	@Implementation
	protected static void native_set_max_tag(int max) {
		maxTag = max;
	}

	@Implementation
	protected int native_scan_file(int handle, String path, int fd, int type, TagAndMeta tm, int mode) {
		tm.reset();
		try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
			byte[] head = new byte[10];
			if (in.read(head) != 10 || head[0] != 'I' || head[1] != 'D' || head[2] != '3') return TagAndMeta.NOT_SCANNED;
			int version = head[3];
			byte[] tag = new byte[syncsafe(head, 6)];
			in.readFully(tag);
			String title = null, artist = null, albumArtist = null, album = null, genre = null, composer = null, cue = null, lyrics = null;
			int track = 0, year = 0, length = 0;
			for (int pos = 0; pos + 10 <= tag.length && tag[pos] != 0; ) {
				String id = new String(tag, pos, 4, StandardCharsets.ISO_8859_1);
				int size = version >= 4 ? syncsafe(tag, pos + 4) : ((tag[pos + 4] & 0xff) << 24) | ((tag[pos + 5] & 0xff) << 16)
						| ((tag[pos + 6] & 0xff) << 8) | (tag[pos + 7] & 0xff);
				pos += 10;
				if (size <= 0 || pos + size > tag.length) break;
				if (id.equals("APIC")) tm.albumArt = picture(tag, pos, size);
				String text = id.charAt(0) == 'T' ? text(tag, pos, size) : id.equals("USLT") && size > 4 ? lyrics(tag, pos, size) : null;
				pos += size;
				if (text == null) continue;
				switch (id) {
					case "TIT2": title = text; break;
					case "TPE1": artist = text; break;
					case "TPE2": albumArtist = text; break;
					case "TALB": album = text; break;
					case "TCON": genre = text; break;
					case "TCOM": composer = text; break;
					case "TRCK": track = number(text); break;
					case "TYER": case "TDRC": year = number(text); break;
					case "TLEN": length = number(text); break;
					case "TXXX":
						// description, a zero, then the value
						int zero = text.indexOf('\0');
						if (zero > 0 && text.substring(0, zero).equalsIgnoreCase("CUESHEET")) cue = text.substring(zero + 1);
						break;
					case "USLT": lyrics = text; break;
					default: break;
				}
			}
			tm.setTags(title, artist, albumArtist, album, genre, null, composer, lyrics, cue, track, year);
			int res = tm.hasAA() ? TagAndMeta.HAS_TAG | TagAndMeta.HAS_AA : TagAndMeta.HAS_TAG;
			if (length > 0) {
				tm.setAudioProperties(length, 0, 0, 0, 0);
				res |= TagAndMeta.HAS_PROPERTIES;
			}
			return res;
		} catch (IOException e) {
			return -2;
		}
	}

	private static int syncsafe(byte[] b, int off) {
		return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
	}

	/** A text frame: an encoding byte (0 the chosen tag encoding, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8), then the text */
	private String text(byte[] b, int off, int size) {
		Charset cs;
		switch (b[off]) {
			case 1: cs = StandardCharsets.UTF_16; break;
			case 2: cs = StandardCharsets.UTF_16BE; break;
			case 3: cs = StandardCharsets.UTF_8; break;
			default: cs = null; break;
		}
		String s = cs != null ? new String(b, off + 1, size - 1, cs) : reader.decodeChars(java.util.Arrays.copyOfRange(b, off + 1, off + size), size - 1);
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == '\0') end--;
		return s.substring(0, end);
	}

	/** An unsynchronised lyrics frame: an encoding byte, a 3-letter language, a description ended by a zero, then the text */
	private String lyrics(byte[] b, int off, int size) {
		byte[] frame = new byte[size - 3];
		frame[0] = b[off];
		System.arraycopy(b, off + 4, frame, 1, size - 4);
		String s = text(frame, 0, frame.length);
		return s.substring(s.indexOf('\0') + 1).replace("\uFEFF", "");
	}

	/** An attached picture: an encoding byte, a MIME type ended by a zero, the picture type, a description ended by a zero, then the image */
	private static byte[] picture(byte[] b, int off, int size) {
		int end = off + size, p = off + 1;
		while (p < end && b[p] != 0) p++;
		p += 2;
		boolean wide = b[off] == 1 || b[off] == 2;
		while (p < end && (b[p] != 0 || wide && p + 1 < end && b[p + 1] != 0)) p += wide ? 2 : 1;
		p += wide ? 2 : 1;
		return p < end ? java.util.Arrays.copyOfRange(b, p, end) : null;
	}

	/** Leading digits: "3/12" gives 3, "1999-05-01" gives 1999 */
	private static int number(String s) {
		int end = 0;
		while (end < s.length() && Character.isDigit(s.charAt(end))) end++;
		return end == 0 || end > 9 ? 0 : Integer.parseInt(s.substring(0, end));
	}
}
