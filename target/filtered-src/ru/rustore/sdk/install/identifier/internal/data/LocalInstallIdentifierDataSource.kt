package ru.rustore.sdk.install.identifier.internal.data

import android.content.SharedPreferences

internal class LocalInstallIdentifierDataSource(
    private val sharedPreferences: SharedPreferences
) {
    companion object {
        private const val INSTALL_IDENTIFIER_VALUE_KEY = "INSTALL_IDENTIFIER_VALUE_KEY"
    }

    /**
     * Returns null until set has stored a value under this key.
     */
    fun get(): String? {
        return sharedPreferences.getString(INSTALL_IDENTIFIER_VALUE_KEY, null)
    }

    /**
     * apply() updates the in-memory value at once and writes to disk asynchronously.
     */
    fun set(identifierValue: String) {
        val editor = sharedPreferences.edit()
        editor.putString(INSTALL_IDENTIFIER_VALUE_KEY, identifierValue)
        editor.apply()
    }
}
