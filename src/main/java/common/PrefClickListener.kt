package common

import android.app.AlertDialog
import android.content.res.Resources
import android.preference.Preference

/** Shows a settings row's details text in a dialog when the row is clicked. */
class PrefClickListener(kind: Int, res: Resources, private val text: CharSequence) : Preference.OnPreferenceClickListener {
	override fun onPreferenceClick(preference: Preference): Boolean {
		AlertDialog.Builder(preference.context).setTitle(preference.title).setMessage(text)
			.setPositiveButton(android.R.string.ok, null).show()
		return true
	}
}
