package common

import android.content.Context

object Preconditions {
	/** RuStore's app is on the device, so its billing is the one to buy through. */
	@JvmStatic
	fun prefersRustore(context: Context): Boolean = context.packageManager.getLaunchIntentForPackage("ru.vk.store") != null
}
