package ru.melrano.sdakit.core.logging.domain;

import _u5c5.LoggerFactoryProvider;
import _u5c5.LazyLogger;
import _u5c5.Logger;

import androidx.annotation.Keep;

/**
 * Use to create loggers with selected [tag].
 */
@Keep
public interface LoggerFactory {

    /**
     * Interface fields are implicitly static and final, so every caller reading Companion gets the
     * one provider instance.
     */
    public static final LoggerFactoryProvider Companion = LoggerFactoryProvider.DEFAULT_INSTANCE;

    @Keep
    enum LogMode {
        /**
         * Logs everything
         */
        LOG_ALWAYS,

        /**
         * Logs debug functions only if it is debug build
         */
        LOG_DEBUG_ONLY,

        /**
         * Logs nothing.
         */
        LOG_NEVER
    }

    /**
     * Controls whether the log repository is enabled.
     */
    @Keep
    enum LogRepoMode {
        /**
         * Log repository is enabled.
         */
        ENABLED,

        /**
         * Log repository is disabled.
         */
        DISABLED
    }

    /**
     * Creates a lazy logger with the given tag.
     */
    public LazyLogger lazy(String tag);

    /**
     * Returns a logger with the given tag.
     */
    public Logger get(String tag);
}
