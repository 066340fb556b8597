package unnamed;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.LibraryEntity.Positioned;

/** Indexed table of the library entities */
public final class EntityTable {

	@NonNull
	public final IndexedEntry[] entries;

	public EntityTable(@NonNull RestLibrary lib) {
		// Array order is not idx order: 13 comes before 12, so look entries up by
		// their idx field rather than by array position.
		entries = new IndexedEntry[] {
			new IndexedEntry(0, lib.folders),
			new IndexedEntry(1, lib.folderFiles),
			new IndexedEntry(2, lib.albums),
			new IndexedEntry(3, lib.artistsList),
			new IndexedEntry(4, lib.genreTable),
			new IndexedEntry(5, lib.playlists),
			new IndexedEntry(6, lib.playlistEntries),
			new IndexedEntry(8, lib.queueEntity),
			new IndexedEntry(10, lib.searchProvider),
			new IndexedEntry(11, lib.composerHandler),
			new IndexedEntry(13, lib.rawFiles),
			new IndexedEntry(12, lib.files) };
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
