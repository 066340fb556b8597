package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * toJson and fromJson use the same three keys. Renaming one breaks the round trip.
 */
public class Attachment extends BaseApiRequest {

    String contentType;
    String data;
    String fileName;

    @Override
    public final void toJson(JSONObject obj) throws JSONException {
        obj.put("fileName", fileName);
        obj.put("contentType", contentType);
        obj.put("data", data);
    }

    @Override
    public final void fromJson(JSONObject obj) throws JSONException {
        fileName = readString(obj, "fileName");
        contentType = readString(obj, "contentType");
        data = readString(obj, "data");
    }
}
