package _u5c5;

import android.net.Uri;

import java.util.ArrayList;

import kotlin.Lazy;
import kotlin.LazyKt;

import unnamed.LibraryEntity;

/**
 * The library (unnamed.RestLibrary) as the browser sees it: the root node, whose children are the categories
 * (types 1-11 as unnamed.RestLibrary.getCategory numbers them, 12 the recently played and 14 the recently added files).
 */
public final class RestLibrary extends ContentNode {
	public final unnamed.RestLibrary library;
	public final Uri root;
	public final Lazy<CategoryIndex> categories;
	private final FilesNode files;
	private final PlaylistsNode playlists;
	private final CategoryNode recentlyAdded, recentlyPlayed;

	private RestLibrary(unnamed.RestLibrary library) {
		super(library, library.rootUri);
		this.library = library;
		root = library.rootUri;
		files = new FilesNode(library.files);
		playlists = new PlaylistsNode(library.playlists);
		recentlyAdded = new CategoryNode(library.recentlyAddedFiles);
		recentlyPlayed = new CategoryNode(library.recentlyPlayedFiles);
		categories = LazyKt.lazy(() -> {
			ArrayList<CategoryEntry> entries = new ArrayList<>();
			for (int type = 1; type <= 11; type++) {
				LibraryEntity entity = (LibraryEntity)library.getCategory(type);
				entries.add(new CategoryEntry(type, type == 1 ? files : type == 9 ? playlists : new CategoryNode(entity)));
			}
			entries.add(new CategoryEntry(12, recentlyPlayed));
			entries.add(new CategoryEntry(14, recentlyAdded));
			return new CategoryIndex(entries.toArray(new CategoryEntry[0]));
		});
	}

	/** The browser's view of the application's library (getSystemService("RestLibrary")); null without one */
	public static RestLibrary of(Object library) {
		return library instanceof unnamed.RestLibrary ? new RestLibrary((unnamed.RestLibrary)library) : null;
	}

	public FilesNode getFiles() {
		return files;
	}

	public PlaylistsNode getPlaylists() {
		return playlists;
	}

	public CategoryNode getRecentlyAdded() {
		return recentlyAdded;
	}

	public CategoryNode getRecentlyPlayed() {
		return recentlyPlayed;
	}

	public Object getSearch() {
		return library.searchProvider;
	}
}
