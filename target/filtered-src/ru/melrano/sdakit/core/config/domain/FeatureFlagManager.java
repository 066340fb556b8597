package ru.melrano.sdakit.core.config.domain;

import _u5c5.F7;
import _u5c5.Nu;
import _u5c5.Rb;
import _u5c5.Tb;
import _u5c5.Vb;
import _u5c5.ZH;
import _u5c5.my;
import _u5c5.vG;

import androidx.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The feature flag manager is used to work with different feature flags.
 */
@Keep
public interface FeatureFlagManager {

    FeatureFlag getFeatureFlag(Nu feature);

    final class Companion {
        public static final Companion INSTANCE = new Companion();

        /**
         * Creates a feature flag manager from a given list of feature flags.
         * Each flag is registered under its own class and under every interface it implements
         * except {@link FeatureFlag}; interface entries take precedence over class entries.
         *
         * @param flags a list of feature flags
         * Note: order of feature flags is important, as it indicates priority in which feature flags will override
         * each other.
         */
        @Keep
        public final FeatureFlagManager fromList(FeatureFlag... flags) {
            ZH.Р(flags, "flags");
            int capacity = F7.V(flags.length);
            // The initial capacity is never below 16.
            Map declaredFlags = new LinkedHashMap(capacity < 16 ? 16 : capacity);
            for (FeatureFlag flag : flags) {
                // Keyed by concrete class; a later flag of the same class replaces an earlier one.
                declaredFlags.put(flag.getClass(), flag);
            }

            List<vG> inheritedFlags = new ArrayList<>();
            for (FeatureFlag flag : flags) {
                // Only directly declared interfaces are used, not those of superclasses or
                // super-interfaces.
                Class<?>[] featureClasses = flag.getClass().getInterfaces();
                ZH.H(featureClasses, "flag.javaClass.interfaces");
                ArrayList<Class<?>> filtered = new ArrayList<>();
                for (Class<?> it : featureClasses) {
                    // FeatureFlag itself is skipped so it is not mapped to one arbitrary flag.
                    if (!ZH.x(it, FeatureFlag.class)) {
                        filtered.add(it);
                    }
                }
                Iterable featureInterfaces = Vb.a0(filtered);
                ArrayList<vG> flagsMap = new ArrayList<>(Rb.G(featureInterfaces, 10));
                for (Class<?> it2 : (Iterable<Class<?>>) featureInterfaces) {
                    flagsMap.add(new vG(it2, flag));
                }
                Tb.J(inheritedFlags, flagsMap);
            }

            vG[] pairs = inheritedFlags.toArray(new vG[0]);
            Map flattenedMap = (Map) my.t0((vG[]) Arrays.copyOf(pairs, pairs.length));
            Map featureFlagsMapIterator = new LinkedHashMap(declaredFlags);
            // Interface entries go in after class entries, so on a shared key the interface
            // mapping replaces the class mapping.
            featureFlagsMapIterator.putAll(flattenedMap);
            return fromMap(featureFlagsMapIterator);
        }

        /**
         * Creates a feature flag manager from a given map of feature flags.
         *
         * @param flags a map of feature flags
         */
        @Keep
        public final FeatureFlagManager fromMap(Map flags) {
            ZH.Р(flags, "flags");
            // The map is passed on as given; this method makes no copy.
            return new u412(flags);
        }
    }

    FeatureFlagManager.Companion COMPANION = FeatureFlagManager.Companion.INSTANCE;
}
