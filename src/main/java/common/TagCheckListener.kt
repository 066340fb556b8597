package common

import android.view.View

/** A settings row that is clicked as a whole and rebinds itself without dropping its cached summary. */
interface TagCheckListener {
	fun onClick(v: View)

	fun notifyChanged2()
}
