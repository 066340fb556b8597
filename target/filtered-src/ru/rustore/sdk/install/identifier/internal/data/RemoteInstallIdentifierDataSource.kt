package ru.rustore.sdk.install.identifier.internal.data

import android.content.Context
import ru.rustore.sdk.reactive.single.Single

internal class RemoteInstallIdentifierDataSource(
    private val installIdentifierProvider: InstallIdentifierProvider,
    private val context: Context
) {
    /**
     * Delegates to the provider, passing the context held by this source.
     */
    fun get(): Single<String> {
        return installIdentifierProvider.provide(context)
    }
}
