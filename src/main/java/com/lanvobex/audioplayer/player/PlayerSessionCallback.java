/*
 * A media session callback for the player service that passes only media-button intents into the
 * same handling the broadcast receiver uses. Every other transport callback has an empty body, so
 * play, pause, skip or seek requests sent through the session take no action here.
 */
package com.lanvobex.audioplayer.player;

import android.content.Intent;
import android.media.Rating;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

	final class PlayerSessionCallback extends MediaSession.Callback {
		final PlayerService playerService;
		PlayerSessionCallback(PlayerService service){
			playerService=service;
		}


		@Override
		public final void onCommand(String command, Bundle args, ResultReceiver cb) {
		}

		@Override
		public final void onCustomAction(String action, Bundle extras) {
		}

		@Override
		public final void onFastForward() {
		}

		@Override
		public final boolean onMediaButtonEvent(Intent intent) {
			// Overriding this replaces the session's default key handling, which would map buttons
			// to onPlay, onPause and similar callbacks; true reports the event as handled.
			PlayerMediaButtonReceiver.handleMediaButton(playerService.getApplication(), intent);
			return true;
		}

		@Override
		public final void onPause() {
		}

		@Override
		public final void onPlay() {
		}

		@Override
		public final void onPlayFromMediaId(String mediaId, Bundle extras) {
		}

		@Override
		public final void onPlayFromSearch(String query, Bundle extras) {
		}

		@Override
		public final void onPlayFromUri(Uri uri, Bundle extras) {
		}

		@Override
		public final void onRewind() {
		}

		@Override
		public final void onSeekTo(long pos) {
		}

		@Override
		public final void onSetRating(Rating rating) {
		}

		@Override
		public final void onSkipToNext() {
		}

		@Override
		public final void onSkipToPrevious() {
		}

		@Override
		public final void onSkipToQueueItem(long id) {
		}

		@Override
		public final void onStop() {
		}
	}
