package unnamed;

/**
 * Receiver of an integer rating; no range is enforced here.
 */
public interface RatingSink {

	void setRating(int rating);

}
