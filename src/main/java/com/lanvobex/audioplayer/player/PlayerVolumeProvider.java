/*
 * An absolute volume provider for a media session that clamps requested levels to 0..max, forwards
 * each to the player service's volume commands, and then reports the new level back to the
 * session.
 */
package com.lanvobex.audioplayer.player;

import android.media.VolumeProvider;

	final class PlayerVolumeProvider extends VolumeProvider {
		
		
		PlayerVolumeProvider(PlayerService service, int maxVolume, int initialVolume) {
			super(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, maxVolume, initialVolume);
			playerService=service;
		}
		final PlayerService playerService;


		@Override
		public final void onAdjustVolume(int direction) {
			// direction is added to the current level; e.g. current 10, max 10, direction +1
			// clamps back to 10.
			int curVol = getCurrentVolume() + direction;
			int maxVol = getMaxVolume();
			if (curVol > maxVol) {
				curVol = maxVol;
			} else if (curVol < 0) {
				curVol = 0;
			}
			// Relative adjustments pass 132 as the second argument, while absolute sets pass 196.
			playerService.volumeCommands.sendVolumeCommand(curVol, 132);
			setCurrentVolume(curVol);
		}

		@Override
		public final void onSetVolumeTo(int volume) {
			int maxVol = getMaxVolume();
			if (volume > maxVol) {
				volume = maxVol;
			} else if (volume < 0) {
				volume = 0;
			}
			playerService.volumeCommands.sendVolumeCommand(volume, 196);
			setCurrentVolume(volume);
		}
	}
