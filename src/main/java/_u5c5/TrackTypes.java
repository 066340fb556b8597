package _u5c5;

/** Track kinds by their rating: the top rating (5) marks a favorite */
public final class TrackTypes {
	private TrackTypes() {
	}

	public static boolean isTrackFavorite(int rating) {
		return rating >= 5;
	}
}
