package com.lanvobex.widget;

import android.content.Context;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.MessageBus;

/**
 * The program's message bus as its newer classes name it: a {@link MessageBus} (posting and dispatch
 * stay there and in {@link unnamed.MainThreadMessageBus}) whose subscribers are told the bus as a MsgBus.
 */
public interface MsgBus extends MessageBus {
	/**
	 * Ignores every post and subscription; stands for "no bus" under each of the names callers use.
	 */
	MsgBus NOOP = new MessageBus.NoopMessageBus();
	MsgBus EMPTY = NOOP;
	MsgBus NONE = NOOP;
	MsgBus NO_BUS = NOOP;
	MsgBus DEFAULT = NOOP;

	/**
	 * @return this bus, so a caller can keep the bus it subscribed to in one expression
	 */
	default MsgBus subscribe(com.lanvobex.widget.MsgBusSubscriber subscriber) {
		subscribe((BusMessageListener) subscriber);
		return this;
	}

	default void register(com.lanvobex.widget.MsgBusSubscriber subscriber) {
		subscribe((BusMessageListener) subscriber);
	}

	default void unregister(com.lanvobex.widget.MsgBusSubscriber subscriber) {
		unsubscribe(subscriber);
	}

	default void post(int msgId, int arg1, int arg2, @Nullable Object obj) {
		post(null, msgId, arg1, arg2, obj);
	}

	default void send(@Nullable Object sender, int msgId, int arg1, int arg2, @Nullable Object obj) {
		post(sender, msgId, arg1, arg2, obj);
	}

	default void sendMsg(@Nullable Object sender, int msgId, int arg1, int arg2, @Nullable Object obj) {
		post(sender, msgId, arg1, arg2, obj);
	}

	default void postMsg(@Nullable Object sender, int msgId, int arg1, int arg2, @Nullable Object obj) {
		post(sender, msgId, arg1, arg2, obj);
	}

	default void postFrom(@Nullable Object sender, int msgId, int arg1, int arg2, @Nullable Object obj) {
		post(sender, msgId, arg1, arg2, obj);
	}

	interface MsgBusSubscriber extends com.lanvobex.widget.MsgBusSubscriber {
	}

	/**
	 * A subscriber that takes the bus messages in onMessage.
	 */
	interface Receiver extends com.lanvobex.widget.MsgBusSubscriber {
		void onMessage(MsgBus bus, int msgId, int arg1, int arg2, Object obj);

		@Override
		default void onBusMsg(MsgBus bus, int msgId, int arg1, int arg2, Object obj) {
			onMessage(bus, msgId, arg1, arg2, obj);
		}
	}

	interface Listener extends Receiver {
	}

	/**
	 * The lookups of {@link com.lanvobex.widget.MsgBusHelper} under the nested names callers use.
	 */
	class MsgBusHelper {
		public static MsgBus fromContext(Context ctx, int busId) {
			return com.lanvobex.widget.MsgBusHelper.fromContext(ctx, busId);
		}

		public static MsgBus fromContextOrNoop(Context ctx, int busId) {
			return com.lanvobex.widget.MsgBusHelper.fromContextOrNoop(ctx, busId);
		}

		public static MsgBus fromContextOrThrow(Context ctx, int busId) {
			return com.lanvobex.widget.MsgBusHelper.fromContextOrThrow(ctx, busId);
		}
	}

	final class Helper extends MsgBusHelper {
		public static MsgBus get(Context ctx, int busId) {
			return fromContextOrNoop(ctx, busId);
		}

		public static MsgBus create(Context ctx, int busId) {
			return fromContextOrNoop(ctx, busId);
		}
	}
}
