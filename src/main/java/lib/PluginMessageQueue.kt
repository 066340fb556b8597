package lib

import java.nio.ByteBuffer

/** Takes the plugins' messages for the pipeline: whole buffers or seven ints. */
interface PluginMessageQueue {
    fun queueBuffer(buff: ByteBuffer): Boolean

    fun sendPluginMessage(pluginId: Int, msgId: Int, arg1: Int, arg2: Int, arg3: Int, arg4: Int, arg5: Int): Boolean
}
