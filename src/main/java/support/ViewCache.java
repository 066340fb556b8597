package support;

/**
 * The cache of views an activity keeps for its screens; created by the activity and handed to its layouts.
 */
public final class ViewCache {
}
