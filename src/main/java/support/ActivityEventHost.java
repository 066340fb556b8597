package support;

/**
 * An activity that hands its back presses to a BackButtonHelper.
 */
public interface ActivityEventHost {
	BackButtonHelper getBackButtonHelper();
}
