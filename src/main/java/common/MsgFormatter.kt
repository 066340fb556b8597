package common

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Plugin messages as text for the log: the ints of a message, comma separated. */
object MsgFormatter {
	@JvmStatic
	fun bufferToString(msg: ByteBuffer): String {
		val b = msg.duplicate().order(ByteOrder.nativeOrder())
		b.position(0)
		val ints = IntArray(b.limit() / 4) { b.getInt() }
		return intsToString(ints)
	}

	@JvmStatic
	fun intsToString(msg: IntArray): String = msg.joinToString(",", "[", "]")
}
