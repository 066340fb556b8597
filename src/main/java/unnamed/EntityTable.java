package unnamed;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.LibraryEntity.Positioned;

/** Indexed table of the library entities */
public final class EntityTable {

	@NonNull
	public final IndexedEntry[] entries;

	public EntityTable(@NonNull RestLibrary lib) {
		// Array order is not idx order: 13 and 15 come before 12 and 14, so look entries up by
		// their idx field rather than by array position.
		entries = new IndexedEntry[] {
			new IndexedEntry(0, lib.folders),
			new IndexedEntry(1, lib.folderFiles),
			new IndexedEntry(2, lib.albums),
			new IndexedEntry(3, lib.artists),
			new IndexedEntry(4, lib.genres),
			new IndexedEntry(5, lib.playlists),
			new IndexedEntry(6, lib.playlistEntries),
			new IndexedEntry(7, lib.autoPlaylists),
			new IndexedEntry(8, lib.queue),
			new IndexedEntry(9, lib.cueTracks),
			new IndexedEntry(10, lib.searchResults),
			new IndexedEntry(11, lib.composers),
			new IndexedEntry(13, lib.rawFiles),
			new IndexedEntry(15, lib.filesByPath),
			new IndexedEntry(12, lib.files),
			new IndexedEntry(14, lib.filesById),
			new IndexedEntry(16, lib.mediaTypes) };
	}

	/** LibraryEntity with its index and the bit flag derived from that index */
	public static final class IndexedEntry {
		public final int idx;
		public final int code;

		@NonNull
		public final Positioned entity;

		protected IndexedEntry(int idx, @NonNull Positioned entity) {
			this.idx = idx;
			// One bit per index, so idx 2 gives 4 and idx 16 gives 65536; an idx of 31 or more
			// would give a negative or wrapped code.
			this.code = 1 << idx;
			this.entity = entity;
		}
	}
}
