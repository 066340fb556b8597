package unnamed;

import android.content.Context;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.PlayerServiceCore;
import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.MsgBusSubscriber;

/**
 * A screen's connection to the player API: while connected, the player's bus messages reach the
 * screen's state listener as player events.
 */
public abstract class WidgetListener {
	/** The running player's handler while connected; null without a player. */
	public PlayerService.PlayerHandler playerHandler;

	public abstract void connect();
	public abstract void disconnect();
	public abstract boolean isConnected();

	/** The visualizer preset the running player shows, with its uri; null without one. */
	public final ItemSelection getCurrentSelection() {
		final PlayerService service = PlayerService.getInstance();
		final PlayerServiceCore core = service != null ? service.getServiceCore() : null;
		final long id = core != null && core.getMilkHelper() != null ? core.getMilkHelper().nowPlaying.currentId : 0;
		return id != 0 ? new ItemSelection(id, PresetTables.buildUri(MilkRestUris.presets.contentUri, id, null)) : null;
	}

	/** The screen that holds the API and is told when it connects and of the plugins. */
	public interface PlayerApiListener {
		default void jasi2169teamuret() {}
		WidgetListener getPlayerAPI();
		void onPlayerApiConnected(WidgetListener listener);
		void onPluginServiceChanged(InternalPluginService pluginService, int what);
		void onPluginItemChanged(PluginItem item, int pluginId);
		default void onPluginReady(WidgetListener listener) {}
	}

	/** The screen told of the player's state. */
	public interface PlayerStateListener {
		void onPlayerEvent(int what, int arg1, int arg2, Object obj);
		void onPlayerMessage(int what, int arg1);
		void onNoDisplayChanged(int noDisplay);
		void onSelectedIndexChanged(int selectedIndex);
		void onWidgetInfoChanged(WidgetInfo trackInfo);
		void onPositionChanged(int position);
	}

	/** Subscribes to the player's bus on connect and hands its messages to the state listener. */
	public static final class PlayerApiImpl extends WidgetListener implements MsgBusSubscriber {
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
			final PlayerService service = PlayerService.getInstance();
			playerHandler = service != null ? new PlayerService.PlayerHandler(service) : null;
			connected = true;
			apiListener.onPlayerApiConnected(this);
			apiListener.onPluginReady(this);
		}

		@Override public void disconnect() {
			MsgBusHelper.unsubscribe(bus, this);
			bus = MsgBus.NOOP;
			playerHandler = null;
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
