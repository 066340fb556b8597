package common

/** Converts dp to pixels for the screen the view or preference is on. */
interface DpProvider {
	fun getDp(dp: Int): Int
}
