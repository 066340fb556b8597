package common

import java.nio.ByteBuffer

/** A pipeline node that takes plugin messages: a whole message buffer, or the seven ints of one. */
interface PluginMsgQueue : PipelineNode {
	fun queueMessage(msg: ByteBuffer): Boolean

	fun queuePluginMessage(pluginId: Int, msgID: Int, flags: Int, p1: Int, p2: Int, p3: Int, p4: Int): Boolean
}
