package ru.melrano.sdakit.core.analytics.di;

import androidx.annotation.Keep;

import ru.melrano.sdakit.core.analytics.domain.CoreAnalytics;

/**
 * Module dependencies
 */
@Keep
public interface CoreAnalyticsDependencies {

    CoreAnalytics getCoreAnalytics();

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        @Keep
        public final CoreAnalyticsDependencies empty() {
            // Returns a new instance on every call; nothing is cached.
            return new u412();
        }
    }

    CoreAnalyticsDependencies.Companion COMPANION = CoreAnalyticsDependencies.Companion.INSTANCE;

}
