package ru.melrano.sdakit.core.config.di;

import androidx.annotation.Keep;

import ru.melrano.sdakit.core.config.domain.FeatureFlagManager;
import ru.melrano.sdakit.core.config.domain.UUIDProvider;
import ru.melrano.sdakit.core.di.platform.OverrideDependency;

/**
 * Module dependencies.
 */
@Keep
public interface CoreConfigDependencies {

    /**
     * Provides the UUID provider.
     */
    @OverrideDependency
    UUIDProvider getUuidProvider();

    /**
     * Carries the same override annotation as the UUID provider.
     */
    @OverrideDependency
    FeatureFlagManager getFeatureFlagManager();

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        @Keep
        public final CoreConfigDependencies empty() {
            // Returns a new instance on every call; nothing is cached.
            return new u412();
        }
    }

    CoreConfigDependencies.Companion COMPANION = CoreConfigDependencies.Companion.INSTANCE;

}
