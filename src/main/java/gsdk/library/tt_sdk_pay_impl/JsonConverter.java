/*
 * Serializer adapter that converts between JSON text and org.json JSONObject, catching errors
 * instead of throwing them.
 */
package gsdk.library.tt_sdk_pay_impl;

import gsdk.library.wrapper_push.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter implements Serializer {
    @Override
    public Object deserialize(String object) {
        return parseJson(object);
    }

    @Override
    public String serialize(Object object) {
        // An argument that is not a JSONObject fails this cast with ClassCastException.
        JSONObject obj = (JSONObject) object;
        return toJsonString(obj);
    }

    public JSONObject parseJson(String json) {
        JSONObject obj = null;
        // Malformed text only prints a stack trace and yields null, so callers of deserialize must
        // handle null.
        try {
            obj = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public String toJsonString(JSONObject json) {
        String jsonString = "";
        // Any throwable, including one from a null argument, is swallowed and the empty string is
        // returned.
        try {
            jsonString = json.toString();
        } catch (Throwable t) {
        }
        return jsonString;
    }
}
