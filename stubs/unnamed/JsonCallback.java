// Stand-in for the support-portal SDK (UserVoice, shrunk into package unnamed; not served by a registry, and its
// server is not reachable from this build): only the members the code calls.
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/** Receives a portal response as JSON; failures go on to the ResponseCallback. */
public abstract class JsonCallback {
	private final ResponseCallback callback;

	public JsonCallback(ResponseCallback callback) {
		this.callback = callback;
	}

	public abstract void onSuccess(JSONObject response) throws JSONException;

	public void onError(ApiError error) {
		callback.onFailure(error);
	}
}
