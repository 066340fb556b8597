package common

import _u5c5.WeakAppHolder
import unnamed.RestLibrary
import unnamed.TypedPrefsManager

/** The library lists' preferences (file "library"). */
class LibraryPrefs private constructor() : PrefsPlugin("library") {
	companion object {
		@JvmField val instance = LibraryPrefs()

		@JvmField val needsTracklistInit = BoolOption(instance, "needs_tracklist_init", false)
		@JvmField val trackDetectMode = IntOption(instance, "track_detect_mode", 0)
		@JvmField val listStyle = IntOption(instance, "list_style", 0)
		@JvmField val queueStyle = IntOption(instance, "queue_style", 0)
		@JvmField val queueColumns = IntOption(instance, "queue_columns", 0)
		@JvmField val queueLines = IntOption(instance, "queue_lines", 0)
		@JvmField val tracksColumns = IntOption(instance, "tracks_columns", 0)
		@JvmField val tracksLines = IntOption(instance, "tracks_lines", 0)
		@JvmField val foldersStyle = IntOption(instance, "folders_style", 0)
		@JvmField val playlistsStyle = IntOption(instance, "playlists_style", 0)
		@JvmField val searchStyle = IntOption(instance, "search_style", 0)
		@JvmField val streamsStyle = IntOption(instance, "streams_style", 0)
		@JvmField val hierarchyStyle = IntOption(instance, "hierarchy_style", 0)
		@JvmField val ratingStyle = IntOption(instance, "rating_style", 0)
		@JvmField val yearsMode = IntOption(instance, "years_mode", 0)
		@JvmField val yearsStyle = IntOption(instance, "years_style", 0)
		@JvmField val yearsColumns = IntOption(instance, "years_columns", 0)
		@JvmField val yearsLines = IntOption(instance, "years_lines", 0)
		@JvmField val albumsMode = IntOption(instance, "albums_mode", 0)
		@JvmField val albumsStyle = IntOption(instance, "albums_style", 0)
		@JvmField val albumsColumns = IntOption(instance, "albums_columns", 0)
		@JvmField val albumsLines = IntOption(instance, "albums_lines", 0)
		@JvmField val artistsMode = IntOption(instance, "artists_mode", 0)
		@JvmField val artistsStyle = IntOption(instance, "artists_style", 0)
		@JvmField val artistsColumns = IntOption(instance, "artists_columns", 0)
		@JvmField val artistsLines = IntOption(instance, "artists_lines", 0)
		@JvmField val genresMode = IntOption(instance, "genres_mode", 0)
		@JvmField val genresStyle = IntOption(instance, "genres_style", 0)
		@JvmField val genresColumns = IntOption(instance, "genres_columns", 0)
		@JvmField val genresLines = IntOption(instance, "genres_lines", 0)
		@JvmField val composersMode = IntOption(instance, "composers_mode", 0)
		@JvmField val composersStyle = IntOption(instance, "composers_style", 0)
		@JvmField val composersColumns = IntOption(instance, "composers_columns", 0)
		@JvmField val composersLines = IntOption(instance, "composers_lines", 0)
		@JvmField val albumArtistsStyle = IntOption(instance, "album_artists_style", 0)
		@JvmField val lastPlayedTime = LongOption(instance, "last_played_time", 0L)
		@JvmField val tagFormat = IntOption(instance, "tag_format", 0)
		@JvmField val eqPresetsPending = BoolOption(instance, "eq_presets_pending", true)

		/**
		 * Sets the library lists' default sorts, limits and search categories for settings older than prevVer
		 * (RestLibrary.LibraryConstants) and commits them with the app's typed preferences; then stores what the version
		 * steps before it changed (nothing was stored by an install older than the steps).
		 */
		@JvmStatic fun migrate(prevVer: Int) {
			if (RestLibrary.LibraryConstants.setDefaultSorts(prevVer)) {
				(WeakAppHolder.appRef?.get()?.getSystemService("TypedPrefsManager") as TypedPrefsManager?)?.commit()
			}
			if (prevVer > 0) instance.save(false)
		}
	}
}
