package common

import java.util.Locale

object Locales {
	/** Makes [language] (a tag such as "de" or "pt-BR"; "_default_" keeps the system's) the default locale. */
	@JvmStatic fun setLanguage(language: String) {
		if (language.isEmpty() || language == "_default_") return
		Locale.setDefault(Locale.forLanguageTag(language.replace('_', '-')))
	}
}
