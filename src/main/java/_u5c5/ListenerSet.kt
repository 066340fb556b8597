package _u5c5

import com.lanvobex.widget.MsgBusSubscriber

import java.util.concurrent.CopyOnWriteArraySet

/** The listeners of a state hub, each once, in the order they were added. */
class ListenerSet : CopyOnWriteArraySet<MsgBusSubscriber>()
