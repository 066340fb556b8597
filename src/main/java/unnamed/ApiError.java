/*
 * Holds a failed API call's outcome: an HTTP status with its JSON body, a thrown exception, or
 * both, and turns these into a description string or an error type.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiError {
    int statusCode;
    JSONObject json;
    Exception exception;

    public ApiError(int statusCode, JSONObject json) {
        this.statusCode = statusCode;
        this.json = json;
    }

    public ApiError(Exception exception) {
        this.exception = exception;
    }

    public ApiError(Exception exception, int statusCode, JSONObject json) {
        this.exception = exception;
        this.statusCode = statusCode;
        this.json = json;
    }

    public final String getDescription() {
        // Prefers the exception message over the status code; with status 404 and no exception or
        // body this gives "404 -- null".
        return String.format("%s -- %s",
                exception == null ? String.valueOf(statusCode) : exception.getMessage(), json);
    }

    public final String getErrorType() {
        if (json == null) {
            return null;
        }
        // Returns null instead of throwing when "errors" or its "type" cannot be read.
        try {
            return json.getJSONObject("errors")
                    .getString("type");
        } catch (JSONException e) {
            return null;
        }
    }
}
