package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.Player;

/**
 * The icons the older widgets show for the list type and the repeat and shuffle modes: the player's mode icons
 * (R.array.repeat_icons_32dp, shuffle_icons_32dp), one a mode; a mode past the list gets the
 * first (off) icon.
 */
public final class IconsHelper {
	private final int[] repeatIcons;
	private final int[] shuffleIcons;

	public IconsHelper(Context ctx) {
		repeatIcons = readIcons(ctx, R.array.repeat_icons_32dp);
		shuffleIcons = readIcons(ctx, R.array.shuffle_icons_32dp);
	}

	private static int[] readIcons(Context ctx, int arrayId) {
		final TypedArray ta = ctx.getResources().obtainTypedArray(arrayId);
		final int[] icons = new int[ta.length()];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = ta.getResourceId(i, 0);
		}
		ta.recycle();
		return icons;
	}

	private static int icon(int[] icons, int mode) {
		return icons[mode >= 0 && mode < icons.length ? mode : 0];
	}

	public int getRepeatIcon(Player.BrowseMode by, int repeatMode) {
		return icon(repeatIcons, repeatMode);
	}

	public int getShuffleIcon(Player.BrowseMode by, int shuffleMode) {
		return icon(shuffleIcons, shuffleMode);
	}

	/** The folder icon for a list read from a folder; the track icon otherwise. */
	public int getTypeIcon(Player.BrowseMode by, boolean isCue) {
		return by == Player.BrowseMode.FOLDER || by == Player.BrowseMode.FOLDER_PLAYLIST ? R.drawable.folder_24dp_tinted : R.drawable.ic_music_box;
	}
}
