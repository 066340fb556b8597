/*
 * Shows and controls the player from a quick settings tile. Bus messages for play state or track
 * changes request an update. A tap broadcasts cmd 1 to the API receiver in this app and redraws.
 * refreshTile builds the icon, active state and label text from the play state and current track
 * held by playerStateBus.
 */
package com.lanvobex.audioplayer;

import core.BaseTileService;
import support.PlatformFlags;
import core.TrackFormatter;
import core.TrackState;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.util.Log;

import com.lanvobex.audioplayer.player.PowerampAPIReceiver;
import com.lanvobex.widget.MsgBus;

public final class TileService extends BaseTileService {
	@Override
	public final void onBusMsg(MsgBus msgBus, int msgId, int cmd, int intArg, Object objArg) {
		switch (msgId) {
			case R.id.msg_player_playing_state_changed, R.id.msg_player_track_changed -> {
				requestUpdate();
			}
		}
	}

	@Override
	public final void onClick() {
		resetState();
        Intent intent = new Intent("com.lanvobex.audioplayer.API_COMMAND");
        intent.setComponent(new ComponentName(getPackageName(), PowerampAPIReceiver.class.getName()));
        intent.putExtra("cmd", 1);
        intent.setPackage(getPackageName());
        try {
            sendBroadcast(intent);
        } catch (Throwable th) {
            Log.e("TileService", "", th);
        }

		// sendBroadcast returns before the receiver runs, so this reads whatever play state the
		// bus holds when the tile is tapped.
		boolean isPlaying = playerStateBus.getIntState(R.id.state_player_playing_state) == 1;
		refreshTile(isPlaying);
	}

	@Override
	public final void refreshTile(boolean playing) {
		int tileState;
		Icon icon;
		// A true argument always gives the play icon and an inactive tile. With false the bus
		// decides: state 1 gives the pause icon and an active tile, and any other value gives the
		// play icon and an inactive tile.
		if (playing) {
			icon = Icon.createWithResource(this, R.drawable.play_24dp);
			tileState = Tile.STATE_INACTIVE;
		} else {
			tileState = playerStateBus.getIntState(R.id.state_player_playing_state) == 1 ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE;
			if (tileState == Tile.STATE_ACTIVE) {
				icon = Icon.createWithResource(this, R.drawable.pause_small_rounded);
			} else {
				icon = Icon.createWithResource(this, R.drawable.play_24dp);
			}
		}

		Tile tile = getQsTile();
		// getQsTile() may return null
		if (tile != null) {
			tile.setIcon(icon);
			tile.setState(tileState);

			TrackState track = (TrackState) playerStateBus.getObjectState(R.id.state_player_track);
			if (track != null) {
				final String title = track.getTitle(getString(R.string.unknown), TrackFormatter.Field.TITLE);
				final String album = track.getArtistAndAlbum(getString(R.string.unknown_artist_name), getString(R.string.unknown_album_name));
				// Tile subtitles exist from API 29. There, unless one of the three flags is set,
				// the title and the artist/album text get separate lines; otherwise they are
				// joined as "Title - Artist/Album".
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !PlatformFlags.compactLabel && !PlatformFlags.simpleTitle && !PlatformFlags.oldTileApi) {
					tile.setLabel(title);
					tile.setSubtitle(album);
				} else {
					tile.setLabel(title + " - " + album);
				}
			} else {
				tile.setLabel(getString(R.string.app_name));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					tile.setSubtitle(null);
				}
			}
			tile.updateTile();
		}
	}
}
