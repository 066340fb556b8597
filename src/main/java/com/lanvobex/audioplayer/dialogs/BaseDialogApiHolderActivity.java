/*
 * Dialog base that holds a PlayerClient connection while the dialog is in the foreground. It
 * connects in onCreate, disconnects and drops the client in onPause, and reconnects in onResume
 * unless the dialog is finishing. getPlayer returns the current client, which is null between
 * pause and resume.
 */
package com.lanvobex.audioplayer.dialogs;

import android.os.Bundle;

import unnamed.Track;
import com.lanvobex.audioplayer.player.PlayerClient;

public abstract class BaseDialogApiHolderActivity extends BaseDialogActivity implements PlayerClient.PlaybackListener {
    protected PlayerClient playerClient;

    /**
     * Private, with every method empty, so subclasses receive no playback events through it.
     */
    private PlayerClient.PlaybackCallbacks callbacks = new PlayerClient.PlaybackCallbacks() {
        @Override
        public final void onStateChanged(Track track, boolean isPlaying, boolean isStopped) {
        }

        @Override
        public final void onTrackUpdated(Track track, boolean isNotifyChanged) {
        }

        @Override
        public final void onTrackChanged(Track track) {
        }

        @Override
        public final void onPlaybackStarted() {
        }

        @Override
        public final void onDisconnected() {
        }

        @Override
        public final void onConnected() {
        }

        @Override
        public final void onPlaybackPaused() {
        }

        @Override
        public final void onListChanged() {
        }

        @Override
        public final void onPlaybackStopped() {
        }

        @Override
        public final void onPositionChanged() {
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        bindPlayer();
    }

    @Override
    public void onPause() {
        // Dropping the reference is what lets onResume tell that a reconnect is needed.
        if(playerClient != null) {
            playerClient.disconnect();
            playerClient = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreate already connected on first start, so the null check prevents a second client;
        // isFinishing skips reconnecting a closing dialog.
        if(!isFinishing() && playerClient == null) {
            bindPlayer();
        }
    }

    protected final void bindPlayer() {
        playerClient = new PlayerClient(this, callbacks);
        playerClient.connect();
    }



    @Override
    public void onDestroy() {
        if(playerClient != null) {
            playerClient.disconnect();
            playerClient = null;
        }
        super.onDestroy();
    }

    @Override
    public final PlayerClient getPlayer() {
        return playerClient;
    }
}
