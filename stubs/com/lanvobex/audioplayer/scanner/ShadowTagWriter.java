// Stand-in for the native tag writer behind TagWriter (in the audio core library, which doesn't exist
// here). A Robolectric shadow, the counterpart of ShadowTagReader: it writes the TagAndMeta's texts as
// an ID3v2.4 tag (UTF-8 text frames TIT2, TPE1, TPE2, TALB, TCON, TCOM, TRCK, TDRC, TXXX "CUESHEET")
// in front of the file's audio, keeping the frames of the old tag it doesn't write (TLEN ...). The
// descriptor form writes through /proc/self/fd. Audio is left as it is.
package com.lanvobex.audioplayer.scanner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TagWriter.class)
public class ShadowTagWriter {
	private static final List<String> WRITTEN = Arrays.asList("TIT2", "TPE1", "TPE2", "TALB", "TCON", "TCOM", "TRCK", "TDRC", "TYER", "TXXX");

	@Implementation
	protected static boolean native_write_tags(String path, int type, TagAndMeta tag) {
		return write(new File(path), tag);
	}

	@Implementation
	protected static boolean native_write_tags_fd(int fd, int type, TagAndMeta tag) {
		return write(new File("/proc/self/fd/" + fd), tag);
	}

	private static boolean write(File file, TagAndMeta tag) {
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			int audio = 0;
			if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
				int version = data[3];
				audio = 10 + syncsafe(data, 6);
				// keep the frames this writer doesn't write
				for (int pos = 10; pos + 10 <= audio && data[pos] != 0; ) {
					int size = version >= 4 ? syncsafe(data, pos + 4) : ((data[pos + 4] & 0xff) << 24) | ((data[pos + 5] & 0xff) << 16)
							| ((data[pos + 6] & 0xff) << 8) | (data[pos + 7] & 0xff);
					if (size <= 0 || pos + 10 + size > audio) break;
					String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
					if (!WRITTEN.contains(id)) {
						frames.write(data, pos, 4);
						frames.write(syncsafe(size));
						frames.write(data, pos + 8, 2 + size);
					}
					pos += 10 + size;
				}
			}
			frame(frames, "TIT2", tag.title);
			frame(frames, "TPE1", tag.artist);
			frame(frames, "TPE2", tag.albumArtist);
			frame(frames, "TALB", tag.album);
			frame(frames, "TCON", tag.genre);
			frame(frames, "TCOM", tag.composer);
			frame(frames, "TRCK", tag.track > 0 ? Integer.toString(tag.track) : null);
			frame(frames, "TDRC", tag.year > 0 ? Integer.toString(tag.year) : null);
			frame(frames, "TXXX", tag.cueSheet != null && tag.cueSheet.length() > 0 ? "CUESHEET\0" + tag.cueSheet : null);
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(new byte[] {'I', 'D', '3', 4, 0, 0});
				out.write(syncsafe(frames.size()));
				frames.writeTo(out);
				out.write(data, audio, data.length - audio);
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void frame(ByteArrayOutputStream out, String id, String text) throws IOException {
		if (text == null || text.length() == 0) return;
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		out.write(id.getBytes(StandardCharsets.ISO_8859_1));
		out.write(syncsafe(b.length + 1));
		out.write(new byte[] {0, 0, 3});
		out.write(b);
	}

	private static int syncsafe(byte[] b, int off) {
		return ((b[off] & 0x7f) << 21) | ((b[off + 1] & 0x7f) << 14) | ((b[off + 2] & 0x7f) << 7) | (b[off + 3] & 0x7f);
	}

	private static byte[] syncsafe(int n) {
		return new byte[] {(byte) ((n >> 21) & 0x7f), (byte) ((n >> 14) & 0x7f), (byte) ((n >> 7) & 0x7f), (byte) (n & 0x7f)};
	}
}
