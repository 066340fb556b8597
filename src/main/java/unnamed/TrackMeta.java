package unnamed;

import java.util.Locale;

/**
 * The details line stored in folder_files.meta and shown under a track: format, sample rate, bits
 * and duration, e.g. "FLAC 44.1kHz 16bit 3:45".
 */
final class TrackMeta {
	private TrackMeta() {
	}

	static final class Formatter {
		private Formatter() {
		}

		/**
		 * Details of a scanned file: the codec the tag reader named, else the file's extension, then
		 * what is known of rate, bits and duration. The unknown artist and title placeholders are
		 * handed in by the tag scan; the line doesn't show them.
		 */
		static void appendDetailsLong(StringBuilder sb, String artistPlaceholder, String titlePlaceholder, int ext, String codec,
				int durationMs, int sampleRate, int bitsPerSample) {
			if (codec != null && codec.length() > 0) {
				sb.append(codec);
			} else if (ext >= 0 && ext < AudioExtensions.AUDIO_EXTENSIONS.length && AudioExtensions.AUDIO_EXTENSIONS[ext] != null) {
				sb.append(AudioExtensions.AUDIO_EXTENSIONS[ext].toUpperCase(Locale.ROOT));
			}
			if (sampleRate > 0) {
				sb.append(' ').append(DataUtils.formatSampleRate(sampleRate)).append("kHz");
			}
			if (bitsPerSample > 0) {
				sb.append(' ').append(bitsPerSample).append("bit");
			}
			sb.append(' ');
			DataUtils.appendTimeMillis(sb, durationMs, true);
		}

		/**
		 * Details of a cue track: its source file's details with the track's own duration in place of
		 * the file's. The scan time the cue writer holds is handed in as well and not shown.
		 */
		static void appendDetailsShort(StringBuilder sb, String fileMeta, long scanTime, int durationMs) {
			if (fileMeta != null) {
				int sp = fileMeta.lastIndexOf(' ');
				if (sp > 0) sb.append(fileMeta, 0, sp + 1);
			}
			DataUtils.appendTimeMillis(sb, durationMs, true);
		}
	}
}
