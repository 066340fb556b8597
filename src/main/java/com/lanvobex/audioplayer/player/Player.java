package com.lanvobex.audioplayer.player;

import lib.PlayerQueue;

/**
 * The older player model's browse mode, which the older home-screen widgets read: what the current
 * track's list is, and so which next/prev-in-list buttons they show.
 */
public final class Player {
	private Player() {
	}

	public enum BrowseMode {
		FOLDER, FOLDER_PLAYLIST, QUEUE, PLAYLIST, NONE_RAW_FILE;

		/** Whether the mode moves to the next/previous list other than by folder; the folder modes don't. */
		public boolean hasNextPrevInBy() {
			return this != FOLDER && this != FOLDER_PLAYLIST;
		}

		/** Whether the older widgets leave the list's name out: the queue and a file opened alone have no folder. */
		public boolean hidesFolderName() {
			return this == QUEUE || this == NONE_RAW_FILE;
		}

		/** Whether the mode lists categories that hold the tracks; each of these modes lists tracks. */
		public boolean hasSubItems() {
			return false;
		}
	}

	/**
	 * The running player's mode: a list read from a folder with more than one track moves by
	 * folder (FOLDER); null without a service, a list, or with a single track.
	 */
	public static BrowseMode getBrowseMode() {
		final PlayerService service = PlayerService.getInstance();
		final PlayerQueue queue = service != null ? service.getPlaybackPosition() : null;
		return queue != null && queue.supportsCategoryNavigation() ? BrowseMode.FOLDER : null;
	}
}
