package common;

/** A choice row's hint: its text or text resource, its icon and the item's data. */
public final class ItemTextInfo {
	public CharSequence text;
	public int hintResId;
	public int drawableResId;
	public Object data;
}
