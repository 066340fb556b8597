package shared;

/**
 * What MainActivity hands to the instance that replaces it: whether the window was portrait.
 */
public final class RetainedState {
	public final Boolean portraitWindow;

	public RetainedState(Boolean portraitWindow) {
		this.portraitWindow = portraitWindow;
	}
}
