package lib

/**
 * Plugin messages as int arrays, as Pipeline2 takes them: a header of 8 ints (plugin id,
 * message id, arg1, data size in bytes, then 4 reserved) and the data from index 8.
 */
object MsgUtils {
    /** A message with room for [dataInts] ints of data: 4 gives indices 8 to 11. */
    @JvmStatic
    fun newMessage(pluginId: Int, msgId: Int, arg1: Int, dataInts: Int): IntArray {
        val msg = IntArray(8 + dataInts)
        msg[0] = pluginId
        msg[1] = msgId
        msg[2] = arg1
        msg[3] = dataInts * 4
        return msg
    }
}
