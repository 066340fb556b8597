package common

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.preference.Preference
import com.lanvobex.audioplayer.preference.BuyUberPref

/** A settings row's click: a buy row starts its store's purchase; another shows its details text in a dialog. */
class PrefClickListener private constructor(private val text: CharSequence?, private val buyPref: BuyUberPref?) : Preference.OnPreferenceClickListener {
	constructor(kind: Int, res: Resources, text: CharSequence) : this(text, null)

	constructor(context: Context, pref: BuyUberPref) : this(null, pref)

	override fun onPreferenceClick(preference: Preference): Boolean {
		if (buyPref != null) {
			buyPref.iap.purchase(preference.context)
			return true
		}
		AlertDialog.Builder(preference.context).setTitle(preference.title).setMessage(text)
			.setPositiveButton(android.R.string.ok, null).show()
		return true
	}
}
