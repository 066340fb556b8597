package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the OAuth token pair parsed from a request-token response.
 */
public class OAuthTokenRequest extends BaseApiRequest {
    String token;
    private String tokenSecret;

    public static void requestToken(
            Context context, final ResponseCallback callback) {

        execute(context, BaseApiRequest.buildUrl("/oauth/request_token.json"),
                new JsonCallback(callback) {
            @Override public final void onSuccess(JSONObject response) throws JSONException {
                callback.onSuccess(BaseApiRequest.parseField(response, "token", OAuthTokenRequest.class));
            }
        });
    }

    @Override
    public final void parseResponse(JSONObject response) throws JSONException {
        // Reads the oauth_token and oauth_token_secret keys into the two fields.
        token = getString(response, "oauth_token");
        tokenSecret = getString(response, "oauth_token_secret");
    }
}
