package unnamed;

import android.content.Context;
import android.support.annotation.MainThread;
import android.util.Log;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * MsgBus allows components to post and subscribe to messages without direct references between them - they reach each other through a bus they both have.
 */
public interface MessageBus {
	/**
	 * Utility No-op bus that always exists
	 */
	@NonNull MessageBus NOOP = new NoopMessageBus();

	int getBusId();

	/**
	 * Dispatches the message to the listeners immediately.
	 *
	 * @param sender an optional param to prevent the msg from being received by the sender with this param
	 * @param msgId id from 0 (inclusive) to {@link Integer#MAX_VALUE}
	 */
	@MainThread
	void postNow(@Nullable Object sender, int msgId, int arg1, int arg2, @Nullable Object obj);

	/**
	 * @param msgId id from 0 (inclusive) to {@link Integer#MAX_VALUE}
	 */
	void postAsync(final int msgId, final int arg1, final int arg2, @Nullable final Object obj);

	/**
	 * @param sender an optional param to prevent the msg from being received by the sender with this param
	 * @param msgId id from 0 (inclusive) to {@link Integer#MAX_VALUE}
	 */
	void post(@Nullable Object sender, int msgId, int arg1, int arg2, @Nullable Object obj);

	/**
	 * Interface to listen to the bus messages
	 */
	interface BusMessageListener {
		/**
		 * Called for each message the bus dispatches
		 */
		void onBusMsg(@NonNull MessageBus bus, int msgId, int arg1, int arg2, @Nullable Object obj);
	}

	/**
	 * Subscribes the listener to the messages of this bus
	 */
	void subscribe(@NonNull BusMessageListener listener);

	void unsubscribe(@NonNull BusMessageListener listener);

	/**
	 * Removes all pending msgs with msgId from this bus
	 */
	void removeMessages2(int msgId);

	/**
	 * Looked up through the context to supply buses by id.
	 */
	interface BusProvider {
		@NonNull MessageBus provideBus(int busId);

		final class BusProviderHelper {
			@NonNull
			public static BusProvider getProvider(final Context context) {
				final BusProvider provider = (BusProvider) NullChecks.findContextOfType(context, BusProvider.class);
				// Fails hard when no BusProvider is found for the context.
				if (provider == null) throw new AssertionError();
				return provider;
			}
		}
	}

	class MessageBusHelper {
		@Nullable
		public static MessageBus findBus(final Context context, final int busId) {
			final BusProvider busProvider = (BusProvider) NullChecks.findContextOfType(context, BusProvider.class);
			// Returns null when no provider is found; it never substitutes NOOP.
			return busProvider != null ? busProvider.provideBus(busId) : null;
		}

		/**
		 * The bus is obtained from the context itself if it is a {@link BusProvider}.
		 *
		 * @return non-null bus, throws if no valid bus found
		 */
		@NonNull
		public static MessageBus getBus(final Context context, final int busId) {
			final MessageBus bus;
			if (context instanceof BusProvider) {
				bus = ((BusProvider) context).provideBus(busId);
			} else {
				bus = findBus(context, busId);
			}
			// NOOP counts as no bus here, so callers always get a real bus or an error.
			if (bus == null || bus == NOOP) throw new AssertionError("bus=" + bus + " context=" + context);
			return bus;
		}

		/**
		 * See {@link #getBus(Context, int)}
		 *
		 * @return non-null, but noop instance if no valid bus found
		 */
		@NonNull
		public static MessageBus getDefaultBus(final Context context) {
			final MessageBus bus;
			if (context instanceof BusProvider) {
				// A fixed default bus id is used.
				bus = ((BusProvider) context).provideBus(R.id.bus_main);
			} else {
				bus = findBus(context, R.id.bus_main);
			}
			if (bus == null || bus == NOOP) {
				// A missing bus is only logged with a stack trace; callers then get NOOP and their
				// posts are dropped.
				Log.e("MsgBus.Helper", "busId=2131558749", new Exception());
			}
			return bus != null ? bus : NOOP;
		}

		@NonNull
		public static MessageBus subscribeBus(final Context context, final int busId, @NonNull final BusMessageListener listener) {
			// Throws before subscribing if no valid bus exists.
			final MessageBus messageBus = getBus(context, busId);
			messageBus.subscribe(listener);
			return messageBus;
		}
	}

	/**
	 * {@link MessageBusHelper} under the name other callers use.
	 */
	final class Helper extends MessageBusHelper {
	}

	final class Lookup extends MessageBusHelper {
		@NonNull
		public static MessageBus get(final Context context, final int busId) {
			return getBus(context, busId);
		}
	}

	/**
	 * Ignores every post and subscription. Its id is -1.
	 */
	final class NoopMessageBus implements com.lanvobex.widget.MsgBus {
		@Override public final String toString() { return "NoopMsgBus"; }

		@Override public final int getBusId() { return -1; }

		@Override public final void postNow(final Object sender, final int msgId, final int arg1, final int arg2, final Object obj) {
		}

		@Override public final void postAsync(final int msgId, final int arg1, final int arg2, final Object obj) {
		}

		@Override public final void post(@Nullable final Object sender, final int msgId, final int arg1, final int arg2, @Nullable final Object obj) {
		}

		@Override public final void removeMessages2(final int msgId) {
		}

		@Override public final void subscribe(final BusMessageListener listener) {
		}

		@Override public final void unsubscribe(final BusMessageListener listener) {
		}
	}

}
