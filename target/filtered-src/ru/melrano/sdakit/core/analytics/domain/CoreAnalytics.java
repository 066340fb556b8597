package ru.melrano.sdakit.core.analytics.domain;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Map;

/**
 * Logger which logs mixed information.
 */
@Keep
public interface CoreAnalytics {

    /**
     * Log error
     */
    void logError(Throwable throwable);

    /**
     * Log a message.
     */
    void logMessage(String message);

    /**
     * Log some event.
     */
    void logEvent(String eventName, List params);

    /**
     * Set a user property.
     */
    void setUserProperty(String key, String value);

    /**
     * Setup the logger.
     */
    void setUp(String accUid, Map permFunc);

}
