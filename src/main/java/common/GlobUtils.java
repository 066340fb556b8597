package common;

/**
 * Shell-style file name patterns.
 */
public final class GlobUtils {
	private GlobUtils() {
	}

	/**
	 * The regular expression of a glob: '*' any run of characters, '?' one character, "{a,b}" either
	 * word, "[...]" a character class ("[!...]" negated); every other character stands for itself.
	 * "*.milk" gives ".*\.milk".
	 */
	public static String toRegex(String glob) {
		final StringBuilder sb = new StringBuilder(glob.length() + 8);
		int braces = 0;
		for (int i = 0, len = glob.length(); i < len; i++) {
			final char c = glob.charAt(i);
			switch (c) {
				case '*': sb.append(".*"); break;
				case '?': sb.append('.'); break;
				case '{': braces++; sb.append("(?:"); break;
				case '}': if (braces > 0) { braces--; sb.append(')'); } else sb.append("\\}"); break;
				case ',': sb.append(braces > 0 ? "|" : ","); break;
				case '[': {
					final int end = glob.indexOf(']', i + 1);
					if (end < 0) throw new IllegalArgumentException("unclosed [ in " + glob);
					String set = glob.substring(i + 1, end);
					if (set.startsWith("!")) set = "^" + set.substring(1);
					sb.append('[').append(set.replace("\\", "\\\\")).append(']');
					i = end;
					break;
				}
				default:
					if ("\\.^$|+()]".indexOf(c) >= 0) sb.append('\\');
					sb.append(c);
			}
		}
		if (braces > 0) throw new IllegalArgumentException("unclosed { in " + glob);
		return sb.toString();
	}
}
