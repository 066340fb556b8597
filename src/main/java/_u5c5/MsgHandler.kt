package _u5c5

import com.lanvobex.app.base.BaseApplication
import com.lanvobex.widget.MsgBus
import com.lanvobex.widget.MsgBusSubscriber

/** The application's own listener on its state hub: hands each message on to the application. */
class MsgHandler(@JvmField val app: BaseApplication) : MsgBusSubscriber {
	override fun onBusMsg(bus: MsgBus?, what: Int, arg1: Int, arg2: Int, data: Any?) {
		app.onBusMsg(bus, what, arg1, arg2, data)
	}
}
