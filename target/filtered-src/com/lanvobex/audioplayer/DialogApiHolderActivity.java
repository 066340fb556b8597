package com.lanvobex.audioplayer;

import android.os.Bundle;

import com.lanvobex.audioplayer.player.Player;

/**
 * Holds a connected Player only while in the foreground. getPlayer() returns null between onPause
 * and onResume.
 */
public class DialogApiHolderActivity extends BaseDialogActivity implements Player.PlayerHolder {
	protected Player player;
	private Player.PlayerCallback playerListener = new DialogPlayerCallback(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createPlayer();
	}
	
	@Override
	protected void onPause() {
		if( player != null ) {
			player.release();
			player = null;
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onCreate has already created a player before the first onResume, so this only reconnects
		// after a pause.
		if( !isFinishing() && player == null ) {
			createPlayer();
		}
	}
	
	protected final void createPlayer() {
		player = new Player(this, playerListener);
		player.connect();
	}
	
	@Override
	protected void onDestroy() {
		if( player != null ) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
	
	@Override
	public final Player getPlayer() {
		return player;
	};
}
