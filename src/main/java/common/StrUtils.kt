package common

object StrUtils {
	@JvmStatic fun concat(a: String?, b: String?): String = (a ?: "null") + (b ?: "null")
}
