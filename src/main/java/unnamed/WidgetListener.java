package unnamed;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.MsgBusSubscriber;

/**
 * A screen's connection to the player API: while connected, the player's bus messages reach the
 * screen's state listener as player events.
 */
public interface WidgetListener {
	void connect();
	void disconnect();
	boolean isConnected();

	/** The screen that holds the API and is told when it connects and of the plugins. */
	interface PlayerApiListener {
		default void jasi2169teamuret() {}
		WidgetListener getPlayerAPI();
		void onPlayerApiConnected(WidgetListener listener);
		void onPluginServiceChanged(InternalPluginService pluginService, int what);
		void onPluginItemChanged(PluginItem item, int pluginId);
	}

	/** The screen told of the player's state. */
	interface PlayerStateListener {
		void onPlayerEvent(int what, int arg1, int arg2, Object obj);
		void onPlayerMessage(int what, int arg1);
		void onNoDisplayChanged(int noDisplay);
		void onSelectedIndexChanged(int selectedIndex);
		void onWidgetInfoChanged(WidgetInfo trackInfo);
		void onPositionChanged(int position);
	}

	/** Subscribes to the player's bus on connect and hands its messages to the state listener. */
	final class PlayerApiImpl implements WidgetListener, MsgBusSubscriber {
		private final PlayerApiListener apiListener;
		private final PlayerStateListener stateListener;
		private MsgBus bus = MsgBus.NOOP;
		private boolean connected;

		public PlayerApiImpl(PlayerApiListener apiListener, PlayerStateListener stateListener) {
			this.apiListener = apiListener;
			this.stateListener = stateListener;
		}

		@Override public void connect() {
			bus = MsgBusHelper.subscribeOrNoop((Context)apiListener, bus, R.id.bus_player, this);
			connected = true;
			apiListener.onPlayerApiConnected(this);
		}

		@Override public void disconnect() {
			MsgBusHelper.unsubscribe(bus, this);
			bus = MsgBus.NOOP;
			connected = false;
		}

		@Override public boolean isConnected() {
			return connected;
		}

		@Override public void onBusMsg(MsgBus srcBus, int what, int arg1, int arg2, Object obj) {
			stateListener.onPlayerEvent(what, arg1, arg2, obj);
		}
	}
}
