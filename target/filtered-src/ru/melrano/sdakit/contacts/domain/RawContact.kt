package ru.melrano.sdakit.contacts.domain

import androidx.annotation.Keep

/**
 * The avatarUrl and isClient fields default to "" and false when omitted, but callers may still
 * pass null explicitly.
 */
@Keep
data class RawContact(val phone: String,
                      val name: String,
                      val avatarUrl: String? = "",
                      val isClient: Boolean? = false)
