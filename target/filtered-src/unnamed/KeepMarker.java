package unnamed;

import proguard.annotation.KeepImplementations;

/**
 * ProGuard keeps implementations of this interface, as KeepImplementations directs.
 */
@KeepImplementations public interface KeepMarker {
}
