package support;

/** A view that holds the ViewCache set on it from outside. */
public interface ViewCacheOwner extends ViewCacheHost {
	void setViewCache(ViewCache viewCache);
}
