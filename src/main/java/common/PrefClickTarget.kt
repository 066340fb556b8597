package common

import android.content.Intent
import android.preference.Preference
import android.text.TextUtils
import com.lanvobex.audioplayer.preference.SettingsActivity

/** Where a click on a settings row leads: the settings screen named [target], opened through SettingsActivity. */
class PrefClickTarget(private val pref: Preference) {
	@JvmField var target: String? = null

	/** Opens [target]; does nothing when the row names none. */
	fun perform() {
		val target = target
		if (TextUtils.isEmpty(target)) return
		pref.context.startActivity(Intent(pref.context, SettingsActivity::class.java).putExtra("open_path", target))
	}
}
