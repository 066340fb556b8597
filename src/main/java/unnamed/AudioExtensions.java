/*
 * Maps a path to the position of its extension in a fixed table of audio extensions.
 * findAudioExtensionIndex takes the text after the last dot and compares it with each table entry,
 * ignoring ASCII case. The returned number is a slot in AUDIO_EXTENSIONS, so an entry keeps its
 * number only while every entry before it keeps its slot.
 */
package unnamed;

public final class AudioExtensions extends PlayerConstants.Sentinels.Placeholder {
    /**
     * Order matters because callers get back a slot number. The null entry is skipped by the
     * matcher but still takes up its slot, so later entries keep their numbers, e.g. "3gp" stays
     * 13.
     */
    public final static String[] AUDIO_EXTENSIONS = new String[] {
            "mp3",
            "flac",
            "m4a",
            "mp4",
            "ogg",
            "wma",
            "wav",
            "tta",
            "ape",
            "wv",
            "aac",
            "mpga",
            null,
            "3gp",
            "mpc",
            "aiff",
            "aif",
            "flv",
            "opus",
            "dff",
            "dsf",
            "mka",
            "tak"
    };

    // Returns the index in AUDIO_EXTENSIONS of the path's extension (case-insensitive), or -1
    public static final int findAudioExtensionIndex(String path) {
        if (path == null || path.length() == 0) return -1;

        final int pathLen = path.length();

        int dotPos = path.lastIndexOf('.');
        // A path with no dot, or one that ends in a dot, has no extension, so nothing can match.
        if (dotPos == -1 || dotPos == pathLen-1) return -1;

        int extensionPos = dotPos + 1;

        for (int i=0, len=AUDIO_EXTENSIONS.length; i<len; i++) {
            String extension = AUDIO_EXTENSIONS[i];
            if (extension == null) continue;

            final int extensionLen = extension.length();
            // The extension must run exactly to the end of the path, so "song.mp3x" fails every
            // entry. For "a.MP3": extensionPos 2 + length 3 = path length 5.
            if (extensionPos + extensionLen != pathLen) {
                continue;
            }

            boolean matches = true;
            for (int j=0; j < extensionLen; j++) {
                char extensionChar = extension.charAt(j);
                int pathChar = path.charAt(extensionPos + j);
                // Only ASCII A-Z are lowered. Every table entry is lowercase, so "A.MP3" gives 0,
                // and non-ASCII letters never match.
                if ('A' <= pathChar && pathChar <= 'Z') {
                    pathChar = (pathChar - 'A') + 'a';
                }

                if (pathChar != extensionChar) {
                    matches = false;
                    break;
                }
            }

            if (matches) {
                return i;
            }
        }

        return -1;
    }
}
