package misc;

/** One item of a list as its click listener hears of it: its position in the list. */
public class ItemHolder {
	public int position;

	public ItemHolder(int position) {
		this.position = position;
	}
}
