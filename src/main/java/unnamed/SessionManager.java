/*
 * Holds one process-wide session, created lazily by getInstance, whose user, token and config data
 * live in a SharedPreferences file chosen per site. getPreferences takes the site from the loaded
 * config, or from the "uv_site" file before config is loaded. User name and email come from the
 * live ApiClient once setUserInfo has supplied one, and otherwise from the stored values.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SessionManager {
	public SiteInfo siteInfo;
	public Map cache = new HashMap<>();
	public OAuthTokenRequest site;
	public AccessToken accessToken;
	public ApiClient apiClient;
	public Channel user;
	public List items;
	public ProfileData profile;
	public ConfigStore config;
	public Runnable onTokenChanged;

	public static SessionManager instance;

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}

		return instance;
	}

	private SessionManager() {
	}


	/**
	 * Sets the OAuth consumer the session signs its portal requests with.
	 */
	public final void initialize(final Context context, final String key, final String secret) {
		// Only assigns fields on the cached config; nothing is written to preferences here.
		final ConfigStore config = getConfig(context);
		config.consumerKey = key;
		config.consumerSecret = secret;
	}

	public final ConfigStore getConfig(final Context context) {
		if (this.config == null && context != null) {
			// Loaded on the first call with a non-null Context; later calls return the cached
			// object even when the Context is null.
			this.config = (ConfigStore) ConfigStore.load(getPreferences(context), "config", "config", ConfigStore.class);
		}

		return this.config;
	}

	public final void saveUser(final Context context, final String name, final String email) {
		final SharedPreferences.Editor editor = getPreferences(context).edit();

		editor.putString("user_name", name);
		// The name is always written, but an invalid email is skipped, which leaves any earlier
		// stored email in place.
		if (EmailValidator.isValid(email)) {
			editor.putString("user_email", email);
		}

		// commit writes synchronously before returning.
		editor.commit();
	}

	public final String getUserName(final Context context) {
		String userName = null;

		if (this.apiClient != null) {
			userName = this.apiClient.userName;
		} else {
			userName = getPreferences(context).getString("user_name", null);
		}

		return userName;
	}

	public final String getUserEmail(final Context context) {
		String userEmail = null;

		if (this.apiClient != null) {
			userEmail = this.apiClient.userEmail;
		} else {
			userEmail = getPreferences(context).getString("user_email", null);
		}

		return userEmail;
	}

	public final void setAccessToken(final Context context, final AccessToken accessToken) {
		this.accessToken = accessToken;
		// The token is persisted before the callback runs, so a listener that reads preferences
		// sees the new value.
		accessToken.save(getPreferences(context), "access_token", "access_token");
		if (this.onTokenChanged != null) {
			onTokenChanged.run();
		}
	}

	public final SharedPreferences getPreferences(final Context context) {
		String site = config != null ? config.siteKey : context.getSharedPreferences("uv_site", Context.MODE_PRIVATE).getString("site", null);

		// Every non-word character becomes an underscore; for example, site "a.b-c" selects the
		// file "uv_a_b_c".
		site = site.replaceAll("\\W", "_");

		return context.getSharedPreferences("uv_" + site, Context.MODE_PRIVATE);
	}

	public final void setUserInfo(final Context context, final ApiClient apiClient) {
		this.apiClient = apiClient;
		saveUser(context, apiClient.userName, apiClient.userEmail);
	}

}
