package unnamed;

/**
 * Pairs the access token from the exchange with its response data, which is read as client info.
 */
public final class AuthResult {
    public Object data;
    public AccessToken token;

    public AuthResult(Object data, AccessToken token) {
        this.data = data;
        this.token = token;
    }
}
