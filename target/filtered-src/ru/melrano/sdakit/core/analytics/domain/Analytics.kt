package ru.melrano.sdakit.core.analytics.domain

import androidx.annotation.Keep

/**
 * Interface of SDK analytics module
 */
@Keep
interface Analytics {
    /** Sets user property with a [value] */
    fun setUserProperty(key: String, value: String)

    /** Logs custom event */
    fun logEvent(name: String, vararg params: EventParam)

    /** Logs custom exception */
    fun logError(throwable: Throwable)

    /** Logs custom message */
    fun logMessage(value: String)

    /**
     * Each parameter pairs a name with a typed value instead of a raw Any.
     */
    @Keep
    data class EventParam(val name: String, val value: ParamValue)

    /**
     * Event parameter values are limited to these two subclasses, so only text or integer values
     * can be logged.
     */
    @Keep
    sealed class ParamValue {

        @Keep
        data class StringValue(val data: String) : ParamValue()

        @Keep
        data class IntValue(val data: Int) : ParamValue()

    }
}
