package ru.rustore.sdk.billingclient.provider

import ru.rustore.sdk.billingclient.impl.di.BillingClientDi
import ru.rustore.sdk.core.util.RuStoreUtils

class BillingClientUrlProvider {

    /**
     * Проверяет установку RuStore; адрес не возвращается.
     */
    fun provide(): String? =
        RuStoreUtils.isRuStoreInstalled(
            requireNotNull(BillingClientDi.Companion.getInstance().contextReference?.get())
        ).let {
            // The install check's result is discarded, so this always returns null; it throws
            // first when no context is held.
            null
        }

    companion object {
        @Deprecated("")
        const val RELEASE_TYPE = "release"
    }
}
