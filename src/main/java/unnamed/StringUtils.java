package unnamed;

/**
 * {@link StringConcat} under the name its newer callers use.
 */
public final class StringUtils extends StringConcat {
}
