package misc;

/** What a dialog's list reports for a clicked item: its position and whether it is now checked. */
public class ItemClickResult {
	public int position;
	public boolean checked;
}
