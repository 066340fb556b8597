package ru.rustore.sdk.install.identifier.internal.data

import ru.rustore.sdk.install.identifier.internal.domain.LocalInstallIdentifier

internal class LocalInstallIdentifierRepository(
    private val dataSource: LocalInstallIdentifierDataSource,
    private val mapper: LocalInstallIdentifierMapper
) {

    /**
     * Null both when nothing is stored and when the stored data cannot be parsed.
     */
    fun get(): LocalInstallIdentifier? {
        val data = dataSource.get()

        return data?.let { mapper.mapToModel(it) }
    }

    fun set(identifier: LocalInstallIdentifier) {
        val data = mapper.mapToDto(identifier)

        dataSource.set(data)
    }
}
