// Stand-in for the support-portal SDK (UserVoice, shrunk into package unnamed; not served by a registry, and its
// server is not reachable from this build): only the members the code calls.
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/** A model read from the portal's JSON; kept in preferences as JSON as well. */
public class BaseApiRequest {
	/** Reads the model's fields from its JSON. */
	public void parseResponse(JSONObject response) throws JSONException {
	}

	/** The model's fields as JSON, as parseResponse reads them. */
	protected JSONObject toJson() throws JSONException {
		return new JSONObject();
	}

	protected static String getString(JSONObject obj, String key) throws JSONException {
		return obj.isNull(key) ? null : obj.getString(key);
	}

	public static String buildUrl(String path) {
		return path;
	}

	/** No portal server here: every request fails with an ApiError. */
	public static void execute(Context context, String url, JsonCallback callback) {
		callback.onError(new ApiError(new IOException("no portal server for " + url)));
	}

	public static Object parseField(JSONObject response, String field, Class<? extends BaseApiRequest> type) throws JSONException {
		final BaseApiRequest model = create(type);
		model.parseResponse(response.getJSONObject(field));
		return model;
	}

	public final void save(SharedPreferences prefs, String prefsKey, String rootKey) {
		try {
			prefs.edit().putString(prefsKey, new JSONObject().put(rootKey, toJson()).toString()).apply();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The model saved under prefsKey, or null when none is. */
	public static Object load(SharedPreferences prefs, String prefsKey, String rootKey, Class<? extends BaseApiRequest> type) {
		final String json = prefs.getString(prefsKey, null);
		if (json == null) return null;
		try {
			return parseField(new JSONObject(json), rootKey, type);
		} catch (JSONException e) {
			return null;
		}
	}

	private static BaseApiRequest create(Class<? extends BaseApiRequest> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
