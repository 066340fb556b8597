package com.lanvobex.audioplayer.scanner;

public class TagWriter {
	/**
	 * @return False for formats which don't support code tag writing
	 */
	public static boolean supportsTagWrite(int type) {
		// Types -1, 17 and 21 can't have tags written; every other type returns true.
		switch (type) {
			case -1:
			case 17:
			case 21:
				return false;
		}

		return true;
	}

	public static native boolean native_write_tags(String path, int type, TagAndMeta tag);
	public static native boolean native_write_tags_fd(int fd, int type, TagAndMeta tag);
}
