package unnamed;

import android.view.View;

import com.lanvobex.widget.player.list.AAItemView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import java.util.ArrayList;

/**
 * Secondary scene helper of a list row (AAItemView) in the scenes that show the list's state: it
 * holds the row's progress view and the views colored by that state, and redraws them whenever a
 * message arrives on the list's state bus, until it is released.
 */
public final class SceneHelper implements MessageBus.BusMessageListener {
	/** The row the helper belongs to */
	@NonNull public final AAItemView scene;
	/** The row's progress child, if any */
	@Nullable public View progressView;
	/** The row's children tagged to follow the state's color */
	@NonNull public final ArrayList<View> colorViews = new ArrayList<>();
	/** The list's state bus, set when the enclosing list is one */
	@Nullable public StateBus list;
	/** The state bus's message bus the helper is subscribed to */
	@Nullable public MessageBus msgBus;
	/** The row's state, carried over from the row (TextItemView.onSceneHelperCreated) */
	public int state;

	public SceneHelper(@NonNull AAItemView scene) {
		this.scene = scene;
	}

	/** Redraws the progress and color views; with animate they redraw on the next animation frame. */
	public final void update(boolean animate) {
		final View pv = progressView;
		if (pv != null) {
			if (animate) pv.postInvalidateOnAnimation(); else pv.invalidate();
		}
		for (int i = colorViews.size() - 1; i >= 0; i--) {
			final View v = colorViews.get(i);
			if (animate) v.postInvalidateOnAnimation(); else v.invalidate();
		}
	}

	@Override
	public final void onBusMsg(@NonNull MessageBus bus, int msgId, int arg1, int arg2, @Nullable Object obj) {
		update(true);
	}

	/** Unsubscribes from the state bus and lets go of the row's views. */
	public final void release() {
		final MessageBus bus = msgBus;
		if (bus != null) {
			bus.unsubscribe(this);
			msgBus = null;
		}
		list = null;
		progressView = null;
		colorViews.clear();
	}
}
