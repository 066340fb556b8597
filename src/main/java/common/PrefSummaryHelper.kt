package common

import android.content.Context
import android.preference.Preference
import android.text.SpannableString
import android.text.TextUtils
import android.text.util.Linkify
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

/**
 * Holds a settings row's summary (the text the row was given, which the row reads back) and binds it with the
 * row's paddings.
 */
class PrefSummaryHelper(context: Context, attrs: AttributeSet?, @JvmField val pref: Preference, private val hideEmptySummary: Boolean) {
	/** The row's paddings as its layout first gave them; [backgroundStart] is the start padding a background sets. */
	class Paddings(@JvmField val start: Int, @JvmField val top: Int, @JvmField val bottom: Int) {
		@JvmField var backgroundStart: Int = start
	}

	private var summary: CharSequence? = null

	/** A format the title is put into, from a resource; 0 for none. */
	@JvmField var titleFormatId: Int = 0
	@JvmField var titleFormat: String? = null

	fun setSummary(summary: CharSequence?) {
		this.summary = summary
	}

	fun getSummary(defaultValue: CharSequence?): CharSequence? = summary ?: defaultValue

	/** A new row view keeps its layout's paddings, so each bind starts from them rather than from the last bind's. */
	fun setupView(view: View) {
		view.setTag(com.lanvobex.audioplayer.R.id.insetLeft, Paddings(view.paddingStart, view.paddingTop, view.paddingBottom))
	}

	fun bindViews(view: View, summaryView: TextView?, titleView: TextView?, isSelectable: Boolean, isClickable: Boolean): Paddings {
		if (summaryView != null && hideEmptySummary && TextUtils.isEmpty(summary)) summaryView.visibility = View.GONE
		titleView?.isSingleLine = false
		// The row view stays unclickable whatever the row does: a clickable row takes a finger's touch from the settings
		// list, whose item click is what runs the row's click (its listener or its target).
		view.isClickable = false
		return view.getTag(com.lanvobex.audioplayer.R.id.insetLeft) as? Paddings
			?: Paddings(view.paddingStart, view.paddingTop, view.paddingBottom)
	}

	/** [text] with its web addresses as links; null when it holds none. */
	fun linkify(view: TextView?, text: CharSequence): CharSequence? {
		val s = SpannableString(text)
		return if (Linkify.addLinks(s, Linkify.WEB_URLS)) s else null
	}
}
