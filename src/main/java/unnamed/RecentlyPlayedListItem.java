package unnamed;

import org.eclipse.jdt.annotation.NonNull;

/**
 * The page of the recently played files: the same plain files list as the most played files' page.
 */
final class RecentlyPlayedListItem extends MostPlayedListItem {

	RecentlyPlayedListItem(@NonNull ListSource.Environment2 env, @NonNull UriEntity entry, @NonNull ListSource.Listener listener, @NonNull LibraryEntity.UriBuilderOps ops) {
		super(env, entry, listener, ops);
	}
}
