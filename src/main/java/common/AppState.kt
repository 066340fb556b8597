package common

import android.content.Context
import java.io.File

/** Where the loading of the native libraries stands; the application loads them once, under [lock]. */
object AppState {
	@JvmField val lock = Any()

	/** 0 before any attempt, 1 while loading, 2 once loaded and -1 after a failure. */
	@JvmField var state = 0

	/** Set once the application is on its way out; the player then no longer resumes. */
	@JvmField var isExiting = false
	@JvmField var isKilled = false

	@JvmStatic fun isLoaded(): Boolean = state == 2
	@JvmStatic fun isActive(): Boolean = state == 2
	@JvmStatic fun isNativeReady(): Boolean = state == 2
	@JvmStatic fun libsLoaded(): Boolean = state == 2

	/** Loads the ffmpeg library from [dir] where a copy was put there; false when there is none to load. */
	@JvmStatic fun loadBundledLibs(context: Context, dir: File?): Boolean {
		if (dir == null) return false
		val lib = File(dir, System.mapLibraryName("ffmpeg_neon"))
		if (!lib.isFile) return false
		System.load(lib.absolutePath)
		return true
	}

	/**
	 * The browse node of a resolved media id: a list's row (".../albums/5") opens its tracks; a playlist's tracks, a
	 * folder's tracks and a list of albums get their own node types.
	 */
	@JvmStatic fun resolveNode(path: _u5c5.NodePath?): _u5c5.BaseNode? {
		if (path == null) return null
		var entity: unnamed.LibraryEntity = path.entity
		var uri = path.uri
		val id = unnamed.RestLibrary.parseLastSegmentId(uri)
		if (entity is unnamed.LibraryEntity.UriBuilderOps && id > 0) {
			uri = entity.buildFilesUri(id, 0L, -1).build()
			entity = path.library.library.findEntity(uri) ?: return null
		}
		return when (entity) {
			is unnamed.Playlists.PlaylistEntries -> _u5c5.PlaylistNode(entity, uri)
			is unnamed.Folders.FolderFiles -> _u5c5.FolderNode(entity, uri)
			is unnamed.AlbumList -> _u5c5.AlbumNode(entity, uri)
			else -> _u5c5.ContentNode(entity, uri)
		}
	}
}
