package lib

/** Plugin messages as int arrays: plugin id, message id, arg1, then [extra] argument pairs. */
object MsgUtils {
    /** A message with room for the header (4 ints) and [extra] * 2 arguments: 4 gives indices up to 11. */
    @JvmStatic
    fun newMessage(pluginId: Int, msgId: Int, arg1: Int, extra: Int): IntArray {
        val msg = IntArray(4 + extra * 2)
        msg[0] = pluginId
        msg[1] = msgId
        msg[2] = msg.size
        msg[3] = arg1
        return msg
    }
}
