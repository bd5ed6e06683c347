/*
 * Holds a client's carrier id, its backend URL list and a clear_device_id flag. It is read from
 * JSON by Gson through the serialized names, or built in code with Builder, and is passed between
 * processes as a Parcelable. It cannot be changed from outside: getUrls returns a read-only view,
 * and Builder gives each new object its own copy of the list.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An SDK client: its carrier id and the backend URLs it was given.
 */
public class ClientInfo implements Parcelable {

    @SerializedName("carrier_id")
    @NonNull
    private final String carrierId;

    @SerializedName("urls")
    @NonNull
    private final List<String> urls;

    /**
     * Set only from JSON or from a parcel; Builder always builds with false.
     */
    @SerializedName("clear_device_id")
    private final boolean clearDeviceId;

    private ClientInfo(@NonNull String carrierId, @NonNull List<String> urls, boolean clearDeviceId) {
        this.carrierId = carrierId;
        this.urls = urls;
        this.clearDeviceId = clearDeviceId;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getCarrierId() {
        return carrierId;
    }

    /**
     * Never null, also for a ClientInfo read from JSON without "urls".
     */
    @NonNull
    public List<String> getUrls() {
        //noinspection ConstantConditions Gson leaves the field null when the JSON has no urls
        return urls == null ? Collections.emptyList() : Collections.unmodifiableList(urls);
    }

    public boolean isClearDeviceId() {
        return clearDeviceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(carrierId);
        // Writes through getUrls, so a ClientInfo read from JSON without urls is written as an
        // empty list.
        dest.writeStringList(getUrls());
        dest.writeInt(clearDeviceId ? 1 : 0);
    }

    public static final Creator<ClientInfo> CREATOR = new Creator<ClientInfo>() {
        @Override
        public ClientInfo createFromParcel(@NonNull Parcel source) {
            String carrierId = source.readString();
            List<String> urls = new ArrayList<>();
            // The fields are read in the order writeToParcel wrote them: carrier id, URLs, then
            // the flag as 0 or 1.
            source.readStringList(urls);
            boolean clearDeviceId = source.readInt() != 0;
            // A null carrier id becomes "" so that getCarrierId stays non-null.
            return new ClientInfo(carrierId == null ? "" : carrierId, urls, clearDeviceId);
        }

        @Override
        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };

    public static class Builder {
        @NonNull
        private String carrierId = "";
        @NonNull
        private final List<String> urls = new ArrayList<>();

        private Builder() {
        }

        @NonNull
        public Builder addUrl(@NonNull String url) {
            urls.add(url);
            return this;
        }

        @NonNull
        public Builder carrierId(@NonNull String carrierId) {
            this.carrierId = carrierId;
            return this;
        }

        @NonNull
        public ClientInfo build() {
            // Copies the URL list, so later addUrl calls on this builder don't change a ClientInfo
            // that was already built; carrierId is "" when it was never set.
            return new ClientInfo(carrierId, new ArrayList<>(urls), false);
        }
    }
}
