// Stand-in for the support-portal SDK (UserVoice, shrunk into package unnamed; not served by a registry, and its
// server is not reachable from this build): only the members the code calls.
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** The portal's configuration: site, keys, what to show, topics and the custom fields sent with a message. */
public class ConfigStore extends BaseApiRequest {
	public String siteKey, key, secret, consumerKey, consumerSecret;
	public boolean showFaq = true, showContact = true, showArticles = true;
	public Pattern filterPattern;
	public List<UserVoiceTopic> topics;
	public Map<String, String> fields = new HashMap<String, String>();
	public int categoryId = -1;

	public ConfigStore() {
	}

	public ConfigStore(String site) {
		siteKey = site;
	}

	public static class UserVoiceTopic {
		public String name, url;
		public List options;
	}

	@Override public void parseResponse(JSONObject obj) throws JSONException {
		siteKey = getString(obj, "site");
		key = getString(obj, "key");
		secret = getString(obj, "secret");
		categoryId = obj.optInt("category_id", -1);
		showFaq = obj.optBoolean("show_faq", true);
		showContact = obj.optBoolean("show_contact", true);
		showArticles = obj.optBoolean("show_articles", true);
		final JSONObject f = obj.optJSONObject("fields");
		if (f != null) {
			for (Iterator<String> i = f.keys(); i.hasNext(); ) {
				final String name = i.next();
				fields.put(name, f.getString(name));
			}
		}
	}

	@Override protected JSONObject toJson() throws JSONException {
		return new JSONObject().put("site", siteKey).put("key", key).put("secret", secret).put("category_id", categoryId)
				.put("show_faq", showFaq).put("show_contact", showContact).put("show_articles", showArticles)
				.put("fields", new JSONObject(fields));
	}
}
