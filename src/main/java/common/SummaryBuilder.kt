package common

import android.text.SpannableStringBuilder
import android.text.Spanned

/** A row's summary: its text, then values in their own style. */
class SummaryBuilder(text: CharSequence) : SpannableStringBuilder(text) {
	/** Appends [value] with [span] over it; a null value appends nothing. */
	fun appendValue(value: CharSequence?, span: Any?): SummaryBuilder {
		if (value == null) return this
		val start = length
		append(value)
		if (span != null) setSpan(span, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
		return this
	}
}
