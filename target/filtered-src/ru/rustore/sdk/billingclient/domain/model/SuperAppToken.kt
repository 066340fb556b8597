package ru.rustore.sdk.billingclient.domain.model

/**
 * Data class equality, hashing and toString cover both tokenValue and appId.
 */
public data class SuperAppToken(
    val tokenValue: String,
    val appId: Long
)
