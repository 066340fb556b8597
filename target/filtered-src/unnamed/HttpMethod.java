package unnamed;

/**
 * Constant names match the HTTP method strings.
 */
public enum HttpMethod {
    GET,
    POST,
    PUT,
    DELETE
}
