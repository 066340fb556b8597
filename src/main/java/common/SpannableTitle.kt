package common

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import com.lanvobex.utils.AUtils

/** Text built from plain, styled and spanned parts (a preference's summary lines). */
class SpannableTitle : SpannableStringBuilder() {
	fun appendText(text: CharSequence): SpannableTitle {
		append(text)
		return this
	}

	fun appendChar(c: Char): SpannableTitle {
		append(c)
		return this
	}

	/** Appends [text] in the text appearance [styleRes]. */
	fun appendStyled(text: CharSequence, context: Context, styleRes: Int): SpannableTitle =
		appendSpanned(text, AUtils.safeNewTextAppearanceSpan(context, styleRes))

	fun appendStyled(text: CharSequence, span: Any?): SpannableTitle = appendSpanned(text, span)

	/** Appends [text] with [span] over it; a null span appends it plain. */
	fun appendSpanned(text: CharSequence, span: Any?): SpannableTitle {
		val start = length
		append(text)
		if (span != null) setSpan(span, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
		return this
	}
}
