package shared;

/** Takes the back button before the activity does. */
public interface BackPressHandler {
	/** @return true when the back press was taken */
	boolean onBackButtonIntercepted2();
}
