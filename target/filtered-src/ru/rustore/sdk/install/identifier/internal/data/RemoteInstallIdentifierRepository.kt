package ru.rustore.sdk.install.identifier.internal.data

import ru.rustore.sdk.install.identifier.internal.domain.RemoteInstallIdentifier
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.onErrorReturn

internal class RemoteInstallIdentifierRepository(
    private val dataSource: RemoteInstallIdentifierDataSource,
    private val mapper: RemoteInstallIdentifierMapper
) {
    /**
     * A provider error is swapped for a fallback string, so it reaches the mapper instead of
     * failing this Single.
     */
    fun get(): Single<RemoteInstallIdentifier> {
        return dataSource.get()
            .onErrorReturn { "" }
            .map { data -> mapper.mapToModel(data) }
    }
}
