package _u5c5;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Arrays;

/**
 * Indexes the preferences of a preference XML for the settings search: each element with a key and a title
 * becomes one entry. A delegate indexer hands its entries on to its parent, the indexer that writes them.
 */
public abstract class BaseIndexer {
	private static final int[] ENTRY_ATTRS = sorted(android.R.attr.key, android.R.attr.title, android.R.attr.summary, android.R.attr.icon);

	public final Context context;
	public BaseIndexer parent;
	public boolean partialReindex;

	public BaseIndexer(Context context) {
		this.context = context;
	}

	public void setPartialReindex(boolean partialReindex) {
		this.partialReindex = partialReindex;
	}

	public void insertIndexEntry(String prefUri, String breadcrumb, String prefKey, String title, String summary, int icon, int type) {
		if (parent != null && parent != this) {
			parent.insertIndexEntry(prefUri, breadcrumb, prefKey, title, summary, icon, type);
		}
	}

	/**
	 * Indexes the elements below the parser's current one (attrs follows the parser).
	 */
	public void indexXml(XmlResourceParser parser, String prefUri, String nodeName, AttributeSet attrs, String breadcrumb)
			throws IOException, XmlPullParserException {
		final int depth = parser.getDepth();
		for (int type; (type = parser.next()) != XmlPullParser.END_DOCUMENT
				&& (type != XmlPullParser.END_TAG || parser.getDepth() > depth); ) {
			if (type != XmlPullParser.START_TAG) continue;
			final TypedArray a = context.obtainStyledAttributes(attrs, ENTRY_ATTRS);
			try {
				final String key = a.getString(index(android.R.attr.key));
				final String title = a.getString(index(android.R.attr.title));
				if (key != null && title != null) {
					insertIndexEntry(prefUri, breadcrumb, key, title, a.getString(index(android.R.attr.summary)),
							a.getResourceId(index(android.R.attr.icon), 0), 0);
				}
			} finally {
				a.recycle();
			}
		}
	}

	protected static boolean isDisabled(TypedArray a, int index, boolean defValue) {
		return a.getBoolean(index, defValue);
	}

	/**
	 * @param excluded comma-separated SDK levels the entries are left out on, or null
	 */
	protected static boolean isVersionExcluded(int sdk, String excluded) {
		if (excluded == null) return false;
		for (String level : excluded.split(",")) {
			if (level.trim().equals(String.valueOf(sdk))) return true;
		}
		return false;
	}

	private static int index(int attr) {
		return Arrays.binarySearch(ENTRY_ATTRS, attr);
	}

	private static int[] sorted(int... attrs) {
		Arrays.sort(attrs);
		return attrs;
	}
}
