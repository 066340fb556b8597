package unnamed;

import android.net.Uri;

/** A chosen item of a list: its id and the uri it was chosen under (with the list's filter). */
public final class ItemSelection {
	public final long id;
	public final Uri uri;

	public ItemSelection(long id, Uri uri) {
		this.id = id;
		this.uri = uri;
	}
}
