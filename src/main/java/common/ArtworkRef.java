package common;

/**
 * A track's artwork as the cast output names it to its device: its kind (1..12 are art the
 * app serves by id, 0 none) and that id.
 */
public class ArtworkRef {
	/** No artwork: the device is sent no image. */
	public static final ArtworkRef NONE = new ArtworkRef(0, null);

	private final int type;
	private final String artworkId;

	public ArtworkRef(int type, String artworkId) {
		this.type = type;
		this.artworkId = artworkId;
	}

	public int getType() {
		return type;
	}

	public String getArtworkId() {
		return artworkId;
	}
}
