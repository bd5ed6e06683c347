/*
 * Describes a proxy endpoint: IPv4 and IPv6 addresses, port, SNI and extra headers. Gson fills
 * these through the annotated JSON names. The object can also pass through an Android Parcel,
 * where the CREATOR and writeToParcel carry only the two addresses and the SNI.
 */
package unified.vpn.sdk;

import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class CredentialsProxy implements Parcelable {

    @NonNull
    @SerializedName("ip4")
    private String address4;
    @Nullable
    @SerializedName("ip6")
    private String address6;
    @SerializedName("port")
    private int port;
    @Nullable
    @SerializedName("sni")
    private String sni;
    @Nullable
    @SerializedName("headers")
    private Map<String, String> headers;

    public static final Creator<CredentialsProxy> CREATOR = new Creator<CredentialsProxy>() {
        @Override
        public CredentialsProxy createFromParcel(@NonNull Parcel in) {
            return new CredentialsProxy(in);
        }

        @Override
        public CredentialsProxy[] newArray(int size) {
            return new CredentialsProxy[size];
        }
    };

    /**
     * Reads address4, address6 and sni in the same order writeToParcel writes them; changing
     * either side without the other would shift values into the wrong fields.
     */
    public CredentialsProxy(@NonNull Parcel in) {
        address4 = in.readString();
        address6 = in.readString();
        sni = in.readString();
    }

    @Nullable
    public String getAddress4() {
        return address4;
    }

    @Nullable
    public String getAddress6() {
        return address6;
    }

    /**
     * When no headers were set, a new empty map is returned on each call, so entries added to it
     * are not kept by this object.
     */
    @NonNull
    public Map<String, String> getHeaders() {
        if (headers != null) {
            return headers;
        }
        return new HashMap<>();
    }

    public int getPort() {
        return port;
    }

    @Nullable
    public String getSni() {
        return sni;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(address4);
        dest.writeString(address6);
        dest.writeString(sni);
    }
}
