/*
 * Ties a player service connection to a widget's attach state. The constructor subscribes the
 * attach listener, connects at once and joins the GUI bus only if the widget is already attached.
 * Detaching posts msg_disconnect_player on the player bus and marks the connection disconnected;
 * attaching reconnects. GUI bus bind/unbind messages do the same, but only when they name this
 * widget's activity. Each completed connection posts msg_refresh_player_state on the player bus.
 */
package com.lanvobex.audioplayer.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.Behavior;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.MessageBus;
import unnamed.PlayerConnection;
import unnamed.UiUtils;

/**
 * Automatically connects to player's service when widget is attached, disconnects when detached.
 */
public class PlayerConnectionBehavior implements View.OnAttachStateChangeListener, Behavior, MessageBus.BusMessageListener {
	/**
	 * Compared by identity with bus message params to pick out messages meant for this widget's
	 * activity.
	 */
	private Activity mActivity;
	@NonNull
	protected MessageBus mMsgBus;
	@NonNull
	protected MessageBus mGuiBus;

	@NonNull
	protected PlayerConnection mPlayerConnection;

	public PlayerConnectionBehavior(@NonNull Context ctx, AttributeSet attrs, @NonNull View widget) {
		widget.addOnAttachStateChangeListener(this);
		mMsgBus = MessageBus.MessageBusHelper.getBus(ctx, R.id.bus_player);
		mGuiBus = MessageBus.MessageBusHelper.getBus(ctx, R.id.bus_gui);
		mPlayerConnection = new PlayerConnection.ContextConnection(ctx) {

			@Override
			public final void onConnected() {
				// Listeners on the player bus are told to reload player state after each
				// connection.
				mMsgBus.postNow(PlayerConnectionBehavior.this, R.id.msg_refresh_player_state, 0, 0, null);
			}
		};
		mPlayerConnection.connect();
		mActivity = UiUtils.requireActivity(ctx);

		// An already attached widget gets no attach callback for its current attach, so it
		// subscribes here.
		if(widget.isAttachedToWindow()) {
			mGuiBus.subscribe(this);
		}
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		if(mPlayerConnection.isDisconnected()) {
			mPlayerConnection.connect();
		}
		mGuiBus.subscribe(this);
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		disconnectImpl();
		mGuiBus.unsubscribe(this);
	}

	private void disconnectImpl() {
		// The disconnect message is posted before the connection is marked disconnected, and only
		// when it was connected, so repeated detaches post nothing.
		if(!mPlayerConnection.isDisconnected()) {
			mMsgBus.postNow(this, R.id.msg_disconnect_player, 0, 0, null);
			mPlayerConnection.onDisconnected();
		}
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object params) {
		switch(msg) {
		case R.id.msg_player_service_binded:
			// Reconnects only a disconnected connection, so a repeated bind does not connect
			// twice.
			if(params == mActivity && mPlayerConnection.isDisconnected()) {
				mPlayerConnection.connect();
			}
			break;
		case R.id.msg_unbind_player_service:
			if(params == mActivity) {
				disconnectImpl();
			}
			default:
		}
	}
}
