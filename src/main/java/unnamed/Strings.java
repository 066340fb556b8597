package unnamed;

/**
 * {@link StringConcat} under the name its older callers use.
 */
public final class Strings extends StringConcat {
    public static String concat(String[] parts) {
        return concatAll(parts);
    }
}
