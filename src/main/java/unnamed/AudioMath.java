package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The layout of the messages sent to the audio pipeline's plugins, as a little-endian byte buffer or as an int array:
 * a header of four ints (plugin id, message id, argument, data size in bytes) followed by the data.
 */
public final class AudioMath {
	public static final int PLUGIN_ID_OFFSET = 0;
	public static final int MSG_ID_OFFSET = 4;
	public static final int ARG_OFFSET = 8;
	public static final int SIZE_OFFSET = 12;
	/** Header size in bytes; the data starts right after it. */
	public static final int HEADER_SIZE = 16;
	public static final int DATA_OFFSET = HEADER_SIZE;
	/** Byte offset of the data, where a message's leading count is kept. */
	public static final int countOffset = DATA_OFFSET;
	/** Index of the first data int in an int message. */
	public static final int dataOffset = HEADER_SIZE / 4;
	public static final int PARAM_OFFSET = dataOffset;
	public static final int MIN_MSG_BYTES = HEADER_SIZE;
	public static final int MIN_MSG_INTS = HEADER_SIZE / 4;

	/** Target of the volume message: the pipeline itself (a negative id is no plugin). */
	public static final int PARAM_VOLUME = -1;
	public static final int FLAG_MUTE = 1;
	public static final int FLAG_SCALE = 2;

	private AudioMath() {
	}

	/** A byte message with its header written and its position at the data, for dataSize bytes of data. */
	public static ByteBuffer newMessage(int pluginId, int msgId, int arg, int dataSize) {
		final ByteBuffer msg = ByteBuffer.allocate(HEADER_SIZE + dataSize).order(ByteOrder.LITTLE_ENDIAN);
		msg.putInt(pluginId).putInt(msgId).putInt(arg).putInt(dataSize);
		return msg;
	}

	public static ByteBuffer getBuffer(int pluginId, int msgId, int arg, int dataSize) {
		return newMessage(pluginId, msgId, arg, dataSize);
	}

	/** An int message with its header written, for dataInts ints of data from index dataOffset. */
	public static int[] getIntArray(int pluginId, int msgId, int arg, int dataInts) {
		final int[] msg = new int[MIN_MSG_INTS + dataInts];
		msg[PLUGIN_ID_OFFSET / 4] = pluginId;
		msg[MSG_ID_OFFSET / 4] = msgId;
		msg[ARG_OFFSET / 4] = arg;
		msg[SIZE_OFFSET / 4] = dataInts * 4;
		return msg;
	}

	public static int[] allocate(int pluginId, int msgId, int arg, int dataInts) {
		return getIntArray(pluginId, msgId, arg, dataInts);
	}

	/** The header's fields and the data size, for the log. */
	public static String formatBuffer(ByteBuffer msg) {
		if (msg.capacity() < HEADER_SIZE) return "bad msg size=" + msg.capacity();
		final ByteBuffer m = msg.duplicate().order(ByteOrder.LITTLE_ENDIAN);
		return "plugin=" + m.getInt(PLUGIN_ID_OFFSET) + " msg=" + m.getInt(MSG_ID_OFFSET) + " arg=" + m.getInt(ARG_OFFSET)
				+ " size=" + m.getInt(SIZE_OFFSET);
	}

	public static String formatInts(int[] msg) {
		if (msg.length < MIN_MSG_INTS) return "bad msg length=" + msg.length;
		return "plugin=" + msg[PLUGIN_ID_OFFSET / 4] + " msg=" + msg[MSG_ID_OFFSET / 4] + " arg=" + msg[ARG_OFFSET / 4]
				+ " size=" + msg[SIZE_OFFSET / 4];
	}
}
