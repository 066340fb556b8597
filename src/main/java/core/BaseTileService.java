package core;

import android.os.Handler;
import android.os.Looper;
import android.service.quicksettings.TileService;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

/**
 * The quick-settings tile's base: while the tile listens, it follows the player's messages and
 * redraws from the player's state bus.
 */
public abstract class BaseTileService extends TileService implements MsgBusSubscriber, Runnable {
	protected StateBus playerStateBus;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		super.onCreate();
		playerStateBus = StateBusHelper.fromContextOrThrow(this, R.id.bus_player);
	}

	@Override
	public void onStartListening() {
		super.onStartListening();
		StateBusHelper.fromContextOrThrow(this, R.id.bus_player).getStateMsgBus().subscribe((MsgBusSubscriber) this);
		refreshTile(false);
	}

	@Override
	public void onStopListening() {
		resetState();
		StateBusHelper.fromContextOrThrow(this, R.id.bus_player).getStateMsgBus().unsubscribe(this);
		super.onStopListening();
	}

	/** Redraws the tile from the player's state, once for a burst of messages. */
	protected final void requestUpdate() {
		handler.removeCallbacks(this);
		handler.post(this);
	}

	/** Drops a redraw that is still waiting. */
	protected final void resetState() {
		handler.removeCallbacks(this);
	}

	@Override
	public final void run() {
		refreshTile(false);
	}

	/** Sets the tile's icon, state and label; playing says a play command was just sent. */
	public abstract void refreshTile(boolean playing);

	@Override
	public abstract void onBusMsg(MsgBus msgBus, int msgId, int arg1, int arg2, Object obj);
}
