package common

import android.content.Context

object Preconditions {
	/** RuStore's app is on the device, so its billing is the one to buy through. */
	@JvmStatic
	fun prefersRustore(context: Context): Boolean = ClickHelper.isRustoreInstalled(context)
}
