package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedItem extends BaseApiRequest {

    private String name;

    @Override
    public final void fromJson(JSONObject obj) throws JSONException {
        super.fromJson(obj);
        name = readString(obj, "name");
    }

    /**
     * Shows the name only. Returns null until fromJson has run.
     */
    @Override
    public String toString() {
        return name;
    }
}
