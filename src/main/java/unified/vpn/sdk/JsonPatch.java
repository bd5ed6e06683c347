/*
 * Builds an ordered JSON array of patch operations and serializes it with build. Each operation is
 * an object with an action, path and key, and most also carry a value. Every method appends to the
 * shared jsonArray and returns this, so calls chain in the order the operations should appear.
 * find adds a match condition to whichever operation was appended last, so it only makes sense
 * right after an add.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonPatch {

    @NonNull
    final JSONArray jsonArray;

    public JsonPatch() {
        jsonArray = new JSONArray();
    }

    public static JsonPatch create() {
        return new JsonPatch();
    }

    @NonNull
    public JsonPatch arrayAdd(@NonNull String path,
                              @NonNull String key,
                              @NonNull Object value) throws JSONException {

        JSONObject patch = new JSONObject();
        patch.put("path", path);
        patch.put("key", key);
        patch.put("action", "array-add");
        // The value goes in through JSONObject.put, so nested JSONObject or JSONArray values stay
        // structured in the output.
        patch.put("value", value);

        jsonArray.put(patch);

        return this;
    }

    @NonNull
    public String build() {
        return jsonArray.toString();
    }

    @NonNull
    public JsonPatch find(@NonNull String whereField, @NonNull Object whereValue) throws JSONException {
        // This edits the most recent entry, so the order of calls matters. With an empty array the
        // index is -1, and getJSONObject throws JSONException.
        JSONObject patch = jsonArray.getJSONObject(jsonArray.length() - 1);
        patch.put("where-field", whereField);
        patch.put("where-value", whereValue);
        return this;
    }

    @NonNull
    public JsonPatch merge(@NonNull String path,
                           @NonNull String key,
                           @NonNull JSONObject value) throws JSONException {

        JSONObject patch = new JSONObject();
        patch.put("path", path);
        patch.put("key", key);
        patch.put("action", "object-merge");
        patch.put("value", value);

        jsonArray.put(patch);

        return this;
    }

    @NonNull
    public JsonPatch remove(@NonNull String path,
                            @NonNull String key) throws JSONException {


        // A remove operation carries no value field, only action, path and key.
        JSONObject patch = new JSONObject();
        patch.put("action", "remove");
        patch.put("path", path);
        patch.put("key", key);

        jsonArray.put(patch);

        return this;
    }

    @NonNull
    public JsonPatch set(@NonNull String path,
                         @NonNull String key,
                         @NonNull Object value) throws JSONException {

        JSONObject patch = new JSONObject();
        patch.put("path", path);
        patch.put("key", key);
        patch.put("action", "set");
        patch.put("value", value);

        jsonArray.put(patch);

        return this;
    }
}
