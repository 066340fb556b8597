package _u5c5

import android.content.Context
import android.preference.Preference
import com.lanvobex.audioplayer.preference.BaseRestoreFvPurchasePref

/** A restore row's click: its store restores the purchase, then the row shows the result. */
class PrefClickListener(private val pref: BaseRestoreFvPurchasePref, kind: Int, private val context: Context) : Preference.OnPreferenceClickListener {
	override fun onPreferenceClick(preference: Preference): Boolean {
		pref.restorer.restore(context)
		pref.updateState()
		return true
	}
}
