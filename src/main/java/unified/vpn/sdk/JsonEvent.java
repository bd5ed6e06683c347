/*
 * A plain event record with an id, an event type and a properties map. Gson fills the event and
 * properties fields from the keys "event" and "properties". The no-argument constructor leaves
 * empty values for deserialization.
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public class JsonEvent {

    @NonNull
    private String id = "";

    @SerializedName("event")
    @NonNull
    private String event = "";

    @SerializedName("properties")
    @NonNull
    private Map<String, Object> properties = new HashMap<>();

    public JsonEvent() {

    }

    /**
     * The given map is stored as is rather than copied. getProperties hands out that same map, so
     * changes made through either reference are shared.
     */
    public JsonEvent(@NonNull String eventID,
                     @NonNull String eventType,
                     @NonNull Map<String, Object> props) {
        id = eventID;
        event = eventType;
        properties = props;
    }

    @NonNull
    public String getEvent() {
        return event;
    }

    public @NonNull
    String getId() {
        return id;
    }

    public @NonNull
    Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "JsonEvent{" +
                "id='" + id + '\'' +
                ", event='" + event + '\'' +
                ", properties=" + properties +
                '}';
    }
}
