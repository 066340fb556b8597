package common;

/**
 * One laid-out line of a text view: its top (start), text top and baseline, the char range
 * (end is the first char, length the count), left x0, width, right, and the ellipsis offsets
 * (Integer.MIN_VALUE for none).
 */
public class TextLine {
	public int start;
	public int top;
	public int baseline;
	public int end;
	public int length;
	public int x0;
	public int width;
	public int right;
	public int ellipsisStart = Integer.MIN_VALUE;
	public int ellipsisEnd = Integer.MIN_VALUE;
}
