/*
 * Pulls the "files" object out of a remote config callback's response body and maps it with Gson
 * to a RemoteConfigLoader.FilesObject. Missing callback data, a body without a "files" object, or
 * any parsing failure yields an empty FilesObject, so getFiles always returns a non-null object.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import org.json.JSONObject;

class RemoteConfigHelper {
    @Nullable
    private final CallbackData callbackData;
    private final Gson gson = new Gson();

    public RemoteConfigHelper(@Nullable CallbackData callbackData) {
        this.callbackData = callbackData;
    }

    @NonNull
    public RemoteConfigLoader.FilesObject getFiles() {
        if (callbackData == null) {
            return new RemoteConfigLoader.FilesObject();
        }

        try {
            JSONObject response = new JSONObject(callbackData.getBody());
            // optJSONObject gives null both when "files" is absent and when its value is not a
            // JSON object.
            JSONObject files = response.optJSONObject("files");

            if (files == null) {
                return new RemoteConfigLoader.FilesObject();
            }

            return gson.fromJson(files.toString(), RemoteConfigLoader.FilesObject.class);
        } catch (Throwable throwable) {
            return new RemoteConfigLoader.FilesObject();
        }
    }

}
