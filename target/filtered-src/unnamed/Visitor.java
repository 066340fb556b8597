package unnamed;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Visitor over the {@link UriHandler} types, one method per type.
 */
public interface Visitor {

	/**
	 * There is one method per concrete handler type. Each accept implementation calls its own
	 * method and returns the result, as ComposerHandler.accept calls visitComposer.
	 */
	Object visitLibrary(@NonNull RestLibrary restLibrary, @Nullable Object data);

	/**
	 * File-list types come first. In DefaultVisitor all of them reach visitRestFiles.
	 */
	Object visitFiles(@NonNull RestFilesBase.Files restFilesBase, @Nullable Object data);

	Object visitMostPlayedFiles(@NonNull RestFilesBase.MostPlayedFiles restFilesBase, @Nullable Object data);

	Object visitTopRatedFiles(@NonNull RestFilesBase.TopRatedFiles restFilesBase, @Nullable Object data);

	Object visitLowRatedFiles(@NonNull RestFilesBase.LowRatedFiles restFilesBase, @Nullable Object data);

	Object visitRecentlyAddedFiles(@NonNull RestFilesBase.RecentlyAddedFiles restFilesBase, @Nullable Object data);

	Object visitRecentlyPlayedFiles(@NonNull RestFilesBase.RecentlyPlayedFiles restFilesBase, @Nullable Object data);

	Object visitLongFiles(@NonNull RestFilesBase.LongFiles restFilesBase, @Nullable Object data);

	Object visitRawFiles(@NonNull RestFilesBase.RawFiles restFilesBase, @Nullable Object data);

	/**
	 * A genre list counts as an entity, and its file table counts as a file list.
	 */
	Object visitGenreTable(@NonNull GenreTable genres, @Nullable Object data);

	Object visitGenreFilesTable(@NonNull GenreTable.GenreFilesTable genreFilesTable, @Nullable Object data);

	Object visitArtistsSource(@NonNull ArtistsSource artistsSource, @Nullable Object data);

	Object visitArtistFiles(@NonNull ArtistsSource.ArtistFiles artistFiles, @Nullable Object data);

	Object visitAlbumArtistsSource(@NonNull AlbumArtistsSource albumArtistsSource, @Nullable Object data);

	Object visitAlbumArtistFiles(@NonNull AlbumArtistsSource.AlbumArtistFiles albumArtistFiles, @Nullable Object data);

	/**
	 * ComposerHandler routes here, while its nested ComposerFiles routes to visitComposerFiles.
	 */
	Object visitComposer(@NonNull ComposerHandler entity, @Nullable Object data);

	Object visitComposerFiles(@NonNull ComposerHandler.ComposerFiles files, @Nullable Object data);

	Object visitAlbums(@NonNull AlbumList.Albums albums, @Nullable Object data);

	Object visitAlbumFiles(@NonNull AlbumList.AlbumFiles albumFiles, @Nullable Object data);

	Object visitGenreAlbums(@NonNull AlbumList.GenreAlbums genreAlbums, @Nullable Object data);

	Object visitGenreAlbumFiles(@NonNull AlbumList.GenreAlbumFiles genreAlbumFiles, @Nullable Object data);

	Object visitArtistAlbums(@NonNull AlbumList.ArtistAlbums artistAlbums, @Nullable Object data);

	Object visitComposerAlbums(@NonNull AlbumList.ComposerAlbums restAlbums, @Nullable Object data);

	Object visitArtistAlbumFiles(@NonNull AlbumList.ArtistAlbumFiles artistAlbumFiles, @Nullable Object data);

	Object visitComposerAlbumFiles(@NonNull AlbumList.ComposerAlbumFiles composerAlbumFiles, @Nullable Object data);

	Object visitAlbumsByArtist(@NonNull AlbumList.AlbumsByArtist albumsByArtist, @Nullable Object data);

	Object visitAlbumsByArtistFiles(@NonNull AlbumList.AlbumsByArtistFiles albumArtistCuesFiles, @Nullable Object data);

	Object visitAlbumArtistAlbums(@NonNull AlbumList.AlbumArtistAlbums albumArtistAlbums, @Nullable Object data);

	Object visitAlbumArtistAlbumFiles(@NonNull AlbumList.AlbumArtistAlbumFiles albumArtistCuesFiles, @Nullable Object data);

	Object visitFolders(@NonNull Folders folders, @Nullable Object data);

	Object visitFolderFiles(@NonNull Folders.FolderFiles folderFiles, @Nullable Object data);

	Object visitFolderHierarchyTable(@NonNull FolderHierarchyTable folderHierarchyTable, @Nullable Object data);

	Object visitFolderHierarchyFiles(@NonNull FolderHierarchyTable.FolderHierarchyFiles folderHierarchyFiles, @Nullable Object data);

	Object visitPlaylists(@NonNull Playlists playlists, @Nullable Object data);

	Object visitPlaylistEntries(@NonNull Playlists.PlaylistEntries playlistEntries, @Nullable Object data);

	/**
	 * QueueEntity counts as a file list in DefaultVisitor, so it goes through visitRestFiles.
	 */
	Object visitQueueEntity(@NonNull QueueEntity queueEntity, @Nullable Object data);

	Object visitSearchProvider(@NonNull SearchProvider searchEntity, @Nullable Object data);

	/**
	 * Routes every visit to {@link #visitEntity(LibraryEntity, Object)} or
	 * {@link #visitRestFiles(RestFilesBase, Object)}, which throw unless overridden.
	 */
	public static class DefaultVisitor extends NullVisitor {

		/**
		 * Override this to handle every file-list type in one place, because most per-type methods
		 * below are final and only forward here. Without an override, any file-list visit throws
		 * AssertionError through unsupported.
		 */
		public Object visitRestFiles(@NonNull RestFilesBase files, @Nullable Object data) {
			return unsupported(files);
		}

		/**
		 * Same as above for entities: library, genres, artists, album artists, composers, album
		 * lists, folders, folder hierarchy, playlists and search. Without an override, each of
		 * them throws.
		 */
		public Object visitEntity(@NonNull LibraryEntity entity, @Nullable Object data) {
			return unsupported(entity);
		}

		// -----------------------------------------------

		@Override public Object visitLibrary(@NonNull RestLibrary restLibrary, @Nullable Object data) {
			// This one is not final, so a subclass may handle the library apart from the other
			// entities.
			return visitEntity(restLibrary, data);
		}

		// -----------------------------------------------

		@Override final public Object visitFiles(@NonNull RestFilesBase.Files files, @Nullable Object data) {
			// Final, so a subclass cannot route a single file type around visitRestFiles.
			return visitRestFiles(files, data);
		}

		@Override final public Object visitMostPlayedFiles(@NonNull RestFilesBase.MostPlayedFiles mostPlayedFiles, @Nullable Object data) {
			return visitRestFiles(mostPlayedFiles, data);
		}

		@Override final public Object visitTopRatedFiles(@NonNull RestFilesBase.TopRatedFiles topRatedFiles, @Nullable Object data) {
			return visitRestFiles(topRatedFiles, data);
		}

		@Override final public Object visitLowRatedFiles(@NonNull RestFilesBase.LowRatedFiles lowRatedFiles, @Nullable Object data) {
			return visitRestFiles(lowRatedFiles, data);
		}

		@Override final public Object visitRecentlyAddedFiles(@NonNull RestFilesBase.RecentlyAddedFiles recentlyAddedFiles, @Nullable Object data) {
			return visitRestFiles(recentlyAddedFiles, data);
		}

		@Override final public Object visitRecentlyPlayedFiles(@NonNull RestFilesBase.RecentlyPlayedFiles recentlyPlayedFiles, @Nullable Object data) {
			return visitRestFiles(recentlyPlayedFiles, data);
		}

		@Override final public Object visitLongFiles(@NonNull RestFilesBase.LongFiles longFiles, @Nullable Object data) {
			return visitRestFiles(longFiles, data);
		}

		/**
		 * Unlike the other file visits this is not final, so a subclass may handle raw files on
		 * their own.
		 */
		@Override public Object visitRawFiles(@NonNull RestFilesBase.RawFiles files, @Nullable Object data) {
			return visitRestFiles(files, data);
		}

		// -----------------------------------------------

		@Override final public Object visitGenreTable(@NonNull GenreTable genreTable, @Nullable Object data) {
			// Final, so genre lists always go through visitEntity.
			return visitEntity(genreTable, data);
		}

		@Override final public Object visitGenreFilesTable(@NonNull GenreTable.GenreFilesTable genreFilesTable, @Nullable Object data) {
			// Genre file tables are file lists, so they reach visitRestFiles and not visitEntity.
			return visitRestFiles(genreFilesTable, data);
		}

		// -----------------------------------------------

		@Override final public Object visitArtistsSource(@NonNull ArtistsSource artistsSource, @Nullable Object data) {
			return visitEntity(artistsSource, data);
		}

		@Override final public Object visitArtistFiles(@NonNull ArtistsSource.ArtistFiles artistFiles, @Nullable Object data) {
			return visitRestFiles(artistFiles, data);
		}

		@Override final public Object visitAlbumArtistsSource(@NonNull AlbumArtistsSource albumArtistsSource, @Nullable Object data) {
			return visitEntity(albumArtistsSource, data);
		}

		@Override final public Object visitAlbumArtistFiles(@NonNull AlbumArtistsSource.AlbumArtistFiles albumArtistFiles, @Nullable Object data) {
			return visitRestFiles(albumArtistFiles, data);
		}

		// -----------------------------------------------

		@Override final public Object visitComposer(@NonNull ComposerHandler entity, @Nullable Object data) {
			return visitEntity(entity, data);
		}

		@Override final public Object visitComposerFiles(@NonNull ComposerHandler.ComposerFiles entity, @Nullable Object data) {
			return visitRestFiles(entity, data);
		}

		// -----------------------------------------------

		@Override final public Object visitAlbums(@NonNull AlbumList.Albums uncategorizedAlbums, @Nullable Object data) {
			// Each album-list type goes to visitEntity, and its file list goes to visitRestFiles.
			return visitEntity(uncategorizedAlbums, data);
		}

		@Override final public Object visitAlbumFiles(@NonNull AlbumList.AlbumFiles albumFiles, @Nullable Object data) {
			return visitRestFiles(albumFiles, data);
		}

		@Override final public Object visitGenreAlbums(@NonNull AlbumList.GenreAlbums genreAlbumList, @Nullable Object data) {
			return visitEntity(genreAlbumList, data);
		}

		@Override final public Object visitGenreAlbumFiles(@NonNull AlbumList.GenreAlbumFiles genreAlbumFiles, @Nullable Object data) {
			return visitRestFiles(genreAlbumFiles, data);
		}

		@Override final public Object visitArtistAlbums(@NonNull AlbumList.ArtistAlbums artistAlbums, @Nullable Object data) {
			return visitEntity(artistAlbums, data);
		}

		/**
		 * Final like the other album visits, despite the different modifier order.
		 */
		@Override public final Object visitComposerAlbums(@NonNull AlbumList.ComposerAlbums restAlbums, @Nullable Object data) {
			return visitEntity(restAlbums, data);
		}

		@Override final public Object visitArtistAlbumFiles(@NonNull AlbumList.ArtistAlbumFiles artistAlbumFiles, @Nullable Object data) {
			return visitRestFiles(artistAlbumFiles, data);
		}

		@Override final public Object visitComposerAlbumFiles(@NonNull AlbumList.ComposerAlbumFiles artistAlbumFiles, @Nullable Object data) {
			return visitRestFiles(artistAlbumFiles, data);
		}

		@Override final public Object visitAlbumsByArtist(@NonNull AlbumList.AlbumsByArtist albumsByArtist, @Nullable Object data) {
			return visitEntity(albumsByArtist, data);
		}

		@Override final public Object visitAlbumsByArtistFiles(@NonNull AlbumList.AlbumsByArtistFiles albumsByArtistFiles, @Nullable Object data) {
			return visitRestFiles(albumsByArtistFiles, data);
		}

		@Override final public Object visitAlbumArtistAlbums(@NonNull AlbumList.AlbumArtistAlbums albumArtistAlbums, @Nullable Object data) {
			return visitEntity(albumArtistAlbums, data);
		}

		@Override final public Object visitAlbumArtistAlbumFiles(@NonNull AlbumList.AlbumArtistAlbumFiles albumArtistAlbumFiles, @Nullable Object data) {
			return visitRestFiles(albumArtistAlbumFiles, data);
		}

		// -----------------------------------------------

		@Override final public Object visitFolders(@NonNull Folders folders, @Nullable Object data) {
			return visitEntity(folders, data);
		}

		@Override final public Object visitFolderFiles(@NonNull Folders.FolderFiles folderFiles, @Nullable Object data) {
			return visitRestFiles(folderFiles, data);
		}

		@Override final public Object visitFolderHierarchyTable(@NonNull FolderHierarchyTable folderHierarchyTable, @Nullable Object data) {
			return visitEntity(folderHierarchyTable, data);
		}

		@Override final public Object visitFolderHierarchyFiles(@NonNull FolderHierarchyTable.FolderHierarchyFiles folderHierarchyFiles, @Nullable Object data) {
			return visitRestFiles(folderHierarchyFiles, data);
		}

		// -----------------------------------------------

		@Override final public Object visitPlaylists(@NonNull Playlists playlists, @Nullable Object data) {
			return visitEntity(playlists, data);
		}

		@Override final public Object visitPlaylistEntries(@NonNull Playlists.PlaylistEntries playlistEntries, @Nullable Object data) {
			return visitRestFiles(playlistEntries, data);
		}

		// -----------------------------------------------

		@Override final public Object visitQueueEntity(@NonNull QueueEntity queueEntity, @Nullable Object data) {
			// Queue entries reach visitRestFiles, never visitEntity.
			return visitRestFiles(queueEntity, data);
		}

		// -----------------------------------------------

		@Override final public Object visitSearchProvider(@NonNull SearchProvider searchEntity, @Nullable Object data) {
			// The search provider counts as an entity.
			return visitEntity(searchEntity, data);
		}
	}

	/**
	 * Throws {@link AssertionError} via {@link #unsupported(UriHandler)} for every visited type.
	 */
	static class NullVisitor implements Visitor {

		/**
		 * The return type is Object so callers can write return unsupported(x); it never returns
		 * normally. AssertionError is an Error, so catch (Exception) blocks do not stop it. The
		 * handler becomes the detail message through String.valueOf.
		 */
		public Object unsupported(@NonNull UriHandler library) {
			throw new AssertionError(library);
		}

		// ----------------------------- LIBRARY ------------------------------------------------

		@Override public Object visitLibrary(@NonNull RestLibrary entity, @Nullable Object data) {
			// Every method here is non-final. A subclass overrides only the types it supports, and
			// the rest keep throwing.
			return unsupported(entity);
		}

		@Override public Object visitFiles(@NonNull RestFilesBase.Files files, @Nullable Object data) {
			return unsupported(files);
		}

		@Override public Object visitMostPlayedFiles(@NonNull RestFilesBase.MostPlayedFiles mostPlayedFiles, @Nullable Object data) {
			return unsupported(mostPlayedFiles);
		}

		@Override public Object visitTopRatedFiles(@NonNull RestFilesBase.TopRatedFiles topRatedFiles, @Nullable Object data) {
			return unsupported(topRatedFiles);
		}

		@Override public Object visitLowRatedFiles(@NonNull RestFilesBase.LowRatedFiles lowRatedFiles, @Nullable Object data) {
			return unsupported(lowRatedFiles);
		}

		@Override public Object visitRecentlyAddedFiles(@NonNull RestFilesBase.RecentlyAddedFiles recentlyAddedFiles, @Nullable Object data) {
			return unsupported(recentlyAddedFiles);
		}

		@Override public Object visitRecentlyPlayedFiles(@NonNull RestFilesBase.RecentlyPlayedFiles recentlyPlayedFiles, @Nullable Object data) {
			return unsupported(recentlyPlayedFiles);
		}

		@Override
		public Object visitLongFiles(@NonNull RestFilesBase.LongFiles longFiles, @Nullable Object data) {
			return unsupported(longFiles);
		}

		@Override public Object visitRawFiles(@NonNull RestFilesBase.RawFiles rawFiles, @Nullable Object data) {
			return unsupported(rawFiles);
		}

		// --------------------------------------------------------------------------------

		@Override public Object visitGenreTable(@NonNull GenreTable entity, @Nullable Object data) {
			return unsupported(entity);
		}

		@Override public Object visitGenreFilesTable(@NonNull GenreTable.GenreFilesTable entity, @Nullable Object data) {
			return unsupported(entity);
		}

		// --------------------------------------------------------------------------------

		@Override public Object visitArtistsSource(@NonNull ArtistsSource entity, @Nullable Object data) {
			return unsupported(entity);
		}

		@Override public Object visitArtistFiles(@NonNull ArtistsSource.ArtistFiles entity, @Nullable Object data) {
			return unsupported(entity);
		}

		@Override public Object visitAlbumArtistsSource(@NonNull AlbumArtistsSource entity, @Nullable Object data) {
			return unsupported(entity);
		}

		@Override public Object visitAlbumArtistFiles(@NonNull AlbumArtistsSource.AlbumArtistFiles entity, @Nullable Object data) {
			return unsupported(entity);
		}

		// --------------------------------------------------------------------------------

		@Override public Object visitComposer(@NonNull ComposerHandler library, @Nullable Object data) {
			return unsupported(library);
		}

		@Override public Object visitComposerFiles(@NonNull ComposerHandler.ComposerFiles files, @Nullable Object data) {
			return unsupported(files);
		}

		// --------------------------------------------------------------------------------

		@Override public Object visitAlbums(@NonNull AlbumList.Albums albums, @Nullable Object data) {
			return unsupported(albums);
		}

		@Override public Object visitAlbumFiles(@NonNull AlbumList.AlbumFiles albumFiles, @Nullable Object data) {
			return unsupported(albumFiles);
		}

		@Override public Object visitGenreAlbums(@NonNull AlbumList.GenreAlbums genreAlbums, @Nullable Object data) {
			return unsupported(genreAlbums);
		}

		@Override public Object visitGenreAlbumFiles(@NonNull AlbumList.GenreAlbumFiles genreAlbumsFiles, @Nullable Object data) {
			return unsupported(genreAlbumsFiles);
		}

		@Override public Object visitArtistAlbums(@NonNull AlbumList.ArtistAlbums library, @Nullable Object data) {
			return unsupported(library);
		}

		@Override public Object visitComposerAlbums(@NonNull AlbumList.ComposerAlbums library, @Nullable Object data) {
			return unsupported(library);
		}

		@Override public Object visitArtistAlbumFiles(@NonNull AlbumList.ArtistAlbumFiles library, @Nullable Object data) {
			return unsupported(library);
		}

		@Override public Object visitComposerAlbumFiles(@NonNull AlbumList.ComposerAlbumFiles library, @Nullable Object data) {
			return unsupported(library);
		}

		@Override public Object visitAlbumsByArtist(@NonNull AlbumList.AlbumsByArtist library, @Nullable Object data) {
			return unsupported(library);
		}

		@Override public Object visitAlbumsByArtistFiles(@NonNull AlbumList.AlbumsByArtistFiles albumFiles, @Nullable Object data) {
			return unsupported(albumFiles);
		}

		@Override public Object visitAlbumArtistAlbums(@NonNull AlbumList.AlbumArtistAlbums entity, @Nullable Object data) {
			return unsupported(entity);
		}

		@Override public Object visitAlbumArtistAlbumFiles(@NonNull AlbumList.AlbumArtistAlbumFiles entity, @Nullable Object data) {
			return unsupported(entity);
		}

		// --------------------------------------------------------------------------------

		@Override public Object visitFolders(@NonNull Folders library, @Nullable Object data) {
			return unsupported(library);
		}

		@Override public Object visitFolderFiles(@NonNull Folders.FolderFiles files, @Nullable Object data) {
			return unsupported(files);
		}

		@Override public Object visitFolderHierarchyTable(@NonNull FolderHierarchyTable library, @Nullable Object data) {
			return unsupported(library);
		}

		@Override public Object visitFolderHierarchyFiles(@NonNull FolderHierarchyTable.FolderHierarchyFiles files, @Nullable Object data) {
			return unsupported(files);
		}

		// --------------------------------------------------------------------------------

		@Override public Object visitPlaylists(@NonNull Playlists library, @Nullable Object data) {
			return unsupported(library);
		}

		@Override public Object visitPlaylistEntries(@NonNull Playlists.PlaylistEntries library, @Nullable Object data) {
			return unsupported(library);
		}

		// --------------------------------------------------------------------------------

		@Override public Object visitQueueEntity(@NonNull QueueEntity library, @Nullable Object data) {
			return unsupported(library);
		}

		// --------------------------------------------------------------------------------


		@Override public Object visitSearchProvider(@NonNull SearchProvider library, @Nullable Object data) {
			return unsupported(library);
		}

	}

	/**
	 * Implemented by types that dispatch themselves to a {@link Visitor}.
	 */
	public static interface Visitable {
		/**
		 * Implementations pass themselves and data to their matching visit method and return its
		 * result unchanged.
		 */
		Object accept(Visitor v, final Object data);
	}

}
