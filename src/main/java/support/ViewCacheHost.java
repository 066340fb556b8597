package support;

/**
 * An activity that keeps a ViewCache for the views of its screens.
 */
public interface ViewCacheHost {
	ViewCache getViewCache();
}
