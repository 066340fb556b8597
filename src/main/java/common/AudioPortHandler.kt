package common

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

/**
 * Takes the place of the handler of AudioManager's audio port events on Android 6 and 7 (set by the application):
 * kind 1 hands each message on to the [original] handler and only logs what it throws, so a fault of the platform's
 * port list does not end the app.
 */
class AudioPortHandler(looper: Looper, private val original: Handler, @JvmField val kind: Int) : Handler(looper) {
	override fun dispatchMessage(msg: Message) {
		try {
			original.dispatchMessage(msg)
		} catch (t: Throwable) {
			if (kind != 1) throw t
			Log.w("AudioPortHandler", "", t)
		}
	}
}
