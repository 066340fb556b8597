package ru.rustore.sdk.billingclient.model.user

/**
 * Статус авторизации пользователя
 *
 * @property authorized Авторизован или нет пользователь
 */
public data class UserAuthorizationStatus(
    public val authorized: Boolean
)
