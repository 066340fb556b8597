package unnamed;

/**
 * {@link UiUtils} under the name its older callers use.
 */
public final class NullChecks extends UiUtils {
}
