/*
 * A message bus bound to the main looper. On the main thread, post calls subscribed listeners
 * directly; from other threads it queues an asynchronous Message that dispatchMessage later
 * delivers there. Subscribe and unsubscribe calls from other threads also travel as messages, with
 * negative ids, which is why posting negative msgIds is refused. Listeners live in a ListenerList
 * whose removals only null their slots; dispatch skips nulls and the sender, then compacts.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import com.lanvobex.widget.MsgBus;

public final class MainThreadMessageBus extends Handler implements MsgBus {
	private Resources resources;
	/**
	 * post, subscribe and unsubscribe compare the calling thread with this to choose between a
	 * direct call and a queued message.
	 */
	private static final Thread mainThread = Looper.getMainLooper().getThread();

	private ListenerList listeners = new ListenerList(8, BusMessageListener.class);

	private final int busId;

	public MainThreadMessageBus(final int busId) {
		super(Looper.getMainLooper());
		this.busId = busId;
	}

	@Override
	public final int getBusId() {
		return busId;
	}

	@Override
	public final String toString() {
		//noinspection StringConcatenation
		return super.toString() + " id=0x" + Integer.toHexString(busId) + " " + resourceName(busId);
	}

	private String resourceName(final int id) {
		String name = "?";
		if (resources != null) try { name = resources.getResourceEntryName(id); } catch (final Throwable ignored) { }
		return name;
	}

	@Override
	public final void postNow(final Object sender, final int msgId, final int arg1, final int arg2, final Object obj) {
		// Negative ids are reserved for CMD_LISTEN and CMD_UNLISTEN.
		if (msgId < 0) throw new IllegalArgumentException("msgId=" + msgId + " <0");

		dispatchToListeners(sender, msgId, arg1, arg2, obj);
	}

	/**
	 * Posts message asynchronously, even when called from the main thread
	 */
	@Override
	public final void postAsync(final int msgId, final int arg1, final int arg2, final Object obj) {
		if (msgId < 0) throw new IllegalArgumentException("msgId=" + msgId + " <0");

		final Message m = obtainMessage(msgId, arg1, arg2, obj);
		// Asynchronous messages are not held back by the looper's sync barriers.
		m.setAsynchronous(true);
		sendMessage(m);
	}

	@Override
	public final void post(@Nullable final Object sender, final int msgId, final int arg1, final int arg2, @Nullable final Object obj) {
		if (msgId < 0) throw new IllegalArgumentException("msgId=" + msgId + " <0");

		// Queued messages reach dispatchToListeners with a null sender, so the sender is excluded
		// only when posting from the main thread.
		if (Thread.currentThread() == mainThread) {
			dispatchToListeners(sender, msgId, arg1, arg2, obj);
		} else {
			final Message m = obtainMessage(msgId, arg1, arg2, obj);
			m.setAsynchronous(true);
			sendMessage(m);
		}
	}

	@Override
	public final void removeMessages2(final int msgId) {
		removeMessages(msgId);
	}

	// Subscribing/unsubscribing from other threads goes through handler messages
	@Override
	public final void subscribe(@NonNull final BusMessageListener listener) {
		if (Thread.currentThread() != mainThread) {
			final Message m = MainThreadMessageBus.this.obtainMessage(CMD_LISTEN, listener);
			m.setAsynchronous(true);
			MainThreadMessageBus.this.sendMessage(m);
		} else {
			addListener(listener);
		}
	}

	@Override
	public final void unsubscribe(@NonNull final BusMessageListener listener) {
		if (Thread.currentThread() != mainThread) {
			final Message m = MainThreadMessageBus.this.obtainMessage(CMD_UNLISTEN, listener);
			m.setAsynchronous(true);
			m.sendToTarget();
		} else {
			removeListener(listener);
		}
	}

	private void addListener(@NonNull final BusMessageListener listener) {
		listeners.add(listener);
	}

	private void removeListener(@NonNull final BusMessageListener listener) {
		listeners.removeValue(listener);
	}

	private void dispatchToListeners(@Nullable final Object sender, final int msgId, final int arg1, final int arg2, @Nullable final Object obj) {
		final ListenerList listeners = this.listeners;
		// A listener unsubscribed during this loop has its slot nulled by removeValue and is
		// skipped.
		for (int i = 0, n = listeners.size; i < n; i++) {
			final BusMessageListener listener = (BusMessageListener) listeners.items[i];
			if (listener != null && sender != listener) listener.onBusMsg(this, msgId, arg1, arg2, obj);
		}

		// Remove the slots of listeners unsubscribed during dispatch
		listeners.compact();
	}

	private static final int CMD_LISTEN = -1, CMD_UNLISTEN = -2;
	/**
	 * Overriding dispatchMessage handles the two commands before any other routing; every other id
	 * is delivered to all listeners.
	 */
	@Override public final void dispatchMessage(final Message msg) {
		final int id = msg.what;
		switch (id) {
			case CMD_UNLISTEN:
				if (msg.obj != null) removeListener((BusMessageListener) msg.obj);
				break;

			case CMD_LISTEN:
				if (msg.obj != null) addListener((BusMessageListener) msg.obj);
				break;

			default:
				dispatchToListeners(null, id, msg.arg1, msg.arg2, msg.obj);
		}
	}
}
