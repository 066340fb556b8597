package ru.rustore.sdk.billingclient.model.common

/**
 * Идентификатор приложения в RuStore Console
 */
@JvmInline
value class ConsoleApplicationId(val value: String)
