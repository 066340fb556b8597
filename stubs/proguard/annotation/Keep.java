// Stand-in for ProGuard's annotation proguard.annotation.Keep (not served by a registry here): a marker for the
// shrinker, which this build doesn't run.
package proguard.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
