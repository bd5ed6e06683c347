/*
 * Holds a parsed JSON object and changes it through two kinds of patch: a single value set at a
 * backslash path, and a list of operation objects, each naming a path, a key and an action. Both
 * kinds reach their target through the private object walker. getJson serialises the current
 * state, so callers construct the helper, patch any number of times in order and then read the
 * result.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits a JSON config in place. A path names nested objects separated by a backslash, for example
 * "modules\\tranceport\\hash"; missing objects on the way are created.
 */
public class JsonPatchHelper {

    @NonNull
    private final JSONObject json;

    /**
     * Throws JSONException if the text is not a JSON object.
     */
    public JsonPatchHelper(@NonNull String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    /**
     * Sets the value at the path; the last path part is the key.
     */
    public void patch(@NonNull String path, @Nullable Object value) throws JSONException {
        // With no backslash, split is -1, so the parent is the root and the key is the whole path.
        // For a\b\c, split is 3, the parent is object("a\b") and the key is "c".
        int split = path.lastIndexOf('\\');
        JSONObject parent = split < 0 ? json : object(path.substring(0, split));
        // A null value is stored as JSONObject.NULL, because org.json's put with null would remove
        // the key instead.
        parent.put(path.substring(split + 1), value == null ? JSONObject.NULL : value);
    }

    /**
     * Applies the operations of a {@link JsonPatch} array in order.
     */
    public void patch(@NonNull JSONArray patches) throws JSONException {
        for (int i = 0; i < patches.length(); i++) {
            JSONObject op = patches.getJSONObject(i);
            // A missing or empty path targets the root object.
            JSONObject target = object(op.optString("path", ""));
            String key = op.getString("key");
            String action = op.getString("action");
            switch (action) {
                case "set":
                    target.put(key, op.get("value"));
                    break;
                case "remove":
                    target.remove(key);
                    break;
                case "object-merge": {
                    // If a non-object is stored under the key, optJSONObject returns null and that
                    // value is replaced by a new object.
                    JSONObject into = target.optJSONObject(key);
                    if (into == null) {
                        into = new JSONObject();
                        target.put(key, into);
                    }
                    JSONObject value = op.getJSONObject("value");
                    Iterator<String> keys = value.keys();
                    while (keys.hasNext()) {
                        String name = keys.next();
                        // The merge is shallow: each top-level field of value overwrites the same
                        // field in into, and nested objects are replaced whole.
                        into.put(name, value.get(name));
                    }
                    break;
                }
                case "array-add": {
                    // If a non-array is stored under the key, it is replaced by a new empty array.
                    JSONArray array = target.optJSONArray(key);
                    if (array == null) {
                        array = new JSONArray();
                        target.put(key, array);
                    }
                    // With a where-field the value is added only when no element has that field
                    // equal to the where-value.
                    if (!op.has("where-field") || !contains(array, op.getString("where-field"), op.get("where-value"))) {
                        // Without a where-field the value is always appended, so applying the same
                        // patch twice adds it twice.
                        array.put(op.get("value"));
                    }
                    break;
                }
                default:
                    // Operations before the unknown one, or before any operation missing key,
                    // action or value, stay applied, so the JSON is left partly patched.
                    throw new JSONException("Unknown patch action " + action);
            }
        }
    }

    @NonNull
    public String getJson() {
        return json.toString();
    }

    @NonNull
    private JSONObject object(@NonNull String path) throws JSONException {
        JSONObject current = json;
        if (path.isEmpty()) {
            return current;
        }
        // split takes a regex, so this pattern matches one literal backslash.
        for (String part : path.split("\\\\")) {
            JSONObject next = current.optJSONObject(part);
            if (next == null) {
                next = new JSONObject();
                current.put(part, next);
            }
            current = next;
        }
        return current;
    }

    private static boolean contains(@NonNull JSONArray array, @NonNull String field, @NonNull Object value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Compares with equals on the stored value, so Integer 1 and Long 1 do not match.
            // Array elements that are not objects are skipped.
            if (item != null && value.equals(item.opt(field))) {
                return true;
            }
        }
        return false;
    }
}
