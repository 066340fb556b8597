package ru.rustore.sdk.install.identifier.internal.data

import org.json.JSONObject
import ru.rustore.sdk.install.identifier.internal.domain.LocalInstallIdentifier
import ru.rustore.sdk.install.identifier.internal.domain.VersionCode

internal class LocalInstallIdentifierMapper {
    /**
     * These keys are read back by mapToModel; renaming one makes stored data unreadable.
     */
    companion object {
        private const val INSTALLATION_ID_KEY = "installationId"
        private const val VERSION_CODE_KEY = "versionCode"
        private const val INSTALLATION_DATE_KEY = "installationDate"
    }

    fun mapToDto(model: LocalInstallIdentifier): String {
        return JSONObject().apply {
            put(INSTALLATION_ID_KEY, model.installationId)
            put(VERSION_CODE_KEY, model.versionCode.value)
            put(INSTALLATION_DATE_KEY, model.installationDate)
        }.toString()
    }

    /**
     * Malformed JSON or a missing or non-numeric field yields null instead of throwing.
     */
    fun mapToModel(data: String): LocalInstallIdentifier? {
        return runCatching {
            JSONObject(data).let {
                LocalInstallIdentifier(
                    installationId = it.getString(INSTALLATION_ID_KEY),
                    versionCode = VersionCode(it.getLong(VERSION_CODE_KEY)),
                    installationDate = it.getLong(INSTALLATION_DATE_KEY)
                )
            }
        }
            .getOrNull()
    }
}
