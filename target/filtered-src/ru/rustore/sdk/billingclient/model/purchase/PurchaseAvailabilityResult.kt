package ru.rustore.sdk.billingclient.model.purchase

import ru.rustore.sdk.core.exception.RuStoreException

/**
 * Возможность покупки внутри приложения в данный момент
 *
 * @see PurchaseAvailabilityResult.Unknown
 * Возможность покупки внутри приложения неизвестна
 *
 * @see PurchaseAvailabilityResult.Unavailable
 * Покупки внутри приложения недоступны
 *
 * @see PurchaseAvailabilityResult.Available
 * Покупки внутри приложения доступны
 */
sealed interface PurchaseAvailabilityResult {

    object Unknown : PurchaseAvailabilityResult

    /**
     * Only this case carries a cause; Unknown and Available are singletons with no data, so a when
     * over the three cases covers every result.
     */
    data class Unavailable(val cause: RuStoreException) : PurchaseAvailabilityResult

    object Available : PurchaseAvailabilityResult
}
