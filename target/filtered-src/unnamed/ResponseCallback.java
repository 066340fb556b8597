package unnamed;

/**
 * Receives either the parsed response object or an ApiError on failure.
 */
public abstract class ResponseCallback {
    public abstract void onSuccess(Object response);
    public abstract void onFailure(ApiError error);
}
