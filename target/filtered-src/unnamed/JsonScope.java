package unnamed;

/**
 * Lexical scoping elements within a JSON reader or writer.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public enum JsonScope {
    // Arrays, objects and documents each have an empty and a nonempty state.
    EMPTY_ARRAY,
    NONEMPTY_ARRAY,
    EMPTY_OBJECT,
    DANGLING_NAME,
    NONEMPTY_OBJECT,
    EMPTY_DOCUMENT,
    NONEMPTY_DOCUMENT,
    CLOSED
}
