package com.lanvobex.utils;

import android.text.SpannedString;

import java.util.ArrayList;
import java.util.Locale;

public abstract class TUtils {

	public static boolean hasTag(String s) {
		int p1, p2;
		// True only when a '>' follows the first '<'. s must be non-null.
		return ((p1=s.indexOf('<'))!=-1)&&((p2=s.indexOf('>', p1))>p1);
	}

	/**
	 * @param separator
	 * @param str
	 * @param maxCount
	 * @param ignoreEmptyTokens
	 * @return
	 */
	public static ArrayList<String> split(char separator, String str, int maxCount, final boolean ignoreEmptyTokens) {
		ArrayList<String> result=new ArrayList<String>();
		// An empty string gives one empty token unless empty tokens are ignored.
		if(str.isEmpty()) {
			if(!ignoreEmptyTokens) {
				result.add("");
			}
			return result;
		}

		int splitCount;
		final int maxSplits;
		if(maxCount<=0) {
			maxSplits=Integer.MAX_VALUE;
		} else {
			maxSplits=maxCount;
		}

		int index=0;
		// Stops one split short of maxSplits so the last token takes the rest: (',', "a,b,c", 2,
		// false) gives ["a", "b,c"].
		for(splitCount=0; splitCount+1<maxSplits; ) {
			int i;
			if((i=str.indexOf(separator, index))==-1) {
				break;
			} else {
				// Skipped empty tokens do not count toward maxCount.
				if(!ignoreEmptyTokens||i>index) {
					result.add(str.substring(index, i));
					++splitCount;
				}
				index=i+1;
			}
		}
		if(splitCount<maxSplits&&(!ignoreEmptyTokens||str.length()>index)) {
			result.add(str.substring(index));
		}
		return result;
	}

	/** Whether [text] may hold a web address worth turning into a link. */
	public static boolean mayContainLinks(CharSequence text) {
		return indexOfIgnoreCase(text.toString(), "http") >= 0 || indexOfIgnoreCase(text.toString(), "www.") >= 0;
	}

	public static boolean isNotEmpty(CharSequence str) {
		return str!=null&&str.length()>0;
	}

	public static boolean isEmpty(CharSequence str) {
		return str==null||str.length()==0;
	}

	public static boolean isMultiline(CharSequence str) {
		return indexOf(str, 0, '\n')!=-1;
	}

	/**
	 * True when the text is only a format specifier such as "%s" or "%1$s", i.e. it shows nothing of its own.
	 */
	public static boolean isPlaceholder(CharSequence str) {
		return str.toString().trim().matches("%(\\d+\\$)?s");
	}

	public static boolean hasFormatSpecifier(CharSequence str) {
		final int length=str.length();

		final int offset;
		final char c;

		// Only the first '%' is examined, so "50% off %s" returns false.
		if((offset=indexOf(str, 0, '%'))!=-1&&offset!=length-1) {
			c=str.charAt(offset+1);
			return Character.isDigit(c)||c=='s'||c=='d'||c=='f'||c=='.';
		}

		return false;
	}

	/**
	 * Compare two character sequences for equality.
	 * @param a first char sequence to compare.
	 * @param b second char sequence to compare.
	 * @return true if char sequences have equal length and chars, false if not.
	 */
	public static boolean contentEquals(final CharSequence a, final CharSequence b) {
		if(a==b) return true;

		int length;
		if(a==null||b==null||(length=a.length())!=b.length()) return false;

		if(a instanceof String&&b instanceof String) {
			return a.equals(b);

		} else {
			for(int i=0; i<length; i++) {
				if(a.charAt(i)!=b.charAt(i)) return false;
			}
			return true;
		}
	}

	public static boolean hasTagSequence(CharSequence str) {
		if(str==null||str.length()==0) return false;
		int p1;
		return ((p1=indexOf(str, 0, '<'))!=-1)&&(indexOf(str, p1, '>')>p1);
	}

	public static String capitalize(final String s) {
		if(s.length()==0) return s;

		final Locale locale=Locale.getDefault();
		if(s.length()==1) {
			return s.toUpperCase(locale);
		}

		// The rest is lowercased in the default locale: "hELLO" gives "Hello".
		return s.substring(0, 1).toUpperCase(locale)+s.substring(1).toLowerCase(locale);
	}

	/**
	 * A label for display: underscores become spaces and the first letter is upper case, so "post_notifications"
	 * gives "Post notifications".
	 */
	public static String cleanLabel(final String s) {
		return capitalize(s.replace('_', ' ').trim());
	}

	/**
	 * A file-system path ("/storage/emulated/0/Music") or a path that names its volume ("1234-ABCD:Music").
	 */
	public static boolean isStoragePath(final String s) {
		if(isEmpty(s)) return false;
		final int colon=s.indexOf(':');
		final int slash=s.indexOf('/');
		return slash==0||(colon>0&&(slash<0||slash>colon));
	}

	/**
	 * Case-insensitive search of str in source.
	 * @param source
	 * @param str
	 * @return index of the first match, or -1
	 */
	public static int indexOfIgnoreCase(String source, String str) {
		int sourceLength=source.length();
		int searchLength=str.length();

		// An empty source matches only an empty search, at 0.
		if(sourceLength<=0) {
			return searchLength==0?sourceLength:-1;
		}

		if(searchLength==0) {
			return 0;
		}

		char search0=Character.toLowerCase(str.charAt(0));
		int end=sourceLength-searchLength;
		for(int start=0; start<=end; ++start) {
			// Case folding is per char via Character.toLowerCase. The inner loop jumps to the next
			// candidate first char.
			if(Character.toLowerCase(source.charAt(start))!=search0) {
				while(++start<=end&&Character.toLowerCase(source.charAt(start))!=search0) {
				}
			}
			if(start<=end) {
				int i=1, o1=start+1, o2=o1+searchLength-1;
				for(; o1<o2&&Character.toLowerCase(source.charAt(o1))==Character.toLowerCase(str.charAt(i)); ++o1, ++i) {
				}
				if(o1==o2) {
					return start;
				}
			}
		}
		return -1;
	}

	public static int indexOf(CharSequence cs, int i, final char c) {
		if(cs instanceof String) {
			return ((String)cs).indexOf(c, i);
		} else if(cs instanceof StringBuilder) {
			return ((StringBuilder)cs).indexOf(String.valueOf(c), i);
		} else if(cs instanceof SpannedString) {
			// A SpannedString is converted to a String before searching.
			return cs.toString().indexOf(c, i);
		} else { // GENERIC
			final int length=cs.length();
			for(; i<length; ++i) {
				if(c==cs.charAt(i)) {
					return i;
				}
			}
			return -1;
		}
	}
}
