/*
 * Carries one start's credentials across processes as a Parcelable. The parcel constructor and
 * writeToParcel must handle the fields in the same order. Bundles read back through readBundle, so
 * the bundle fields are non-null after a round trip. The domain map is rebuilt as a HashMap,
 * whatever map type was written.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * What a credentials source answers for a start: the transport config, tunnel parameters, the
 * custom params the transport reads (SwitcherParametersReader), tracking data and the server login.
 */
public class CredentialsResponse implements Parcelable {

    @NonNull
    public final Bundle vpnParams;
    @NonNull
    public final String config;
    public final int connectionTimeout;
    @NonNull
    public final Bundle customParams;
    @NonNull
    public final Bundle trackingData;
    @NonNull
    public final Map<String, String> domainMap;
    @Nullable
    public final String pkiCert;
    @Nullable
    public final String userName;
    @Nullable
    public final String password;
    @Nullable
    public final String firstServerIp;

    public CredentialsResponse(@NonNull Bundle vpnParams,
                               @NonNull String config,
                               int connectionTimeout,
                               @NonNull Bundle customParams,
                               @NonNull Bundle trackingData,
                               @NonNull Map<String, String> domainMap,
                               @Nullable String pkiCert,
                               @Nullable String userName,
                               @Nullable String password,
                               @Nullable String firstServerIp) {
        this.vpnParams = vpnParams;
        this.config = config;
        this.connectionTimeout = connectionTimeout;
        this.customParams = customParams;
        this.trackingData = trackingData;
        this.domainMap = domainMap;
        this.pkiCert = pkiCert;
        this.userName = userName;
        this.password = password;
        this.firstServerIp = firstServerIp;
    }

    protected CredentialsResponse(@NonNull Parcel in) {
        // This class's own loader is used so parcelables inside the bundles and the map can be
        // rebuilt.
        ClassLoader loader = CredentialsResponse.class.getClassLoader();
        vpnParams = readBundle(in, loader);
        config = in.readString();
        connectionTimeout = in.readInt();
        customParams = readBundle(in, loader);
        trackingData = readBundle(in, loader);
        domainMap = new HashMap<>();
        // readMap fills the new map in place, so a map written empty comes back empty.
        in.readMap(domainMap, loader);
        pkiCert = in.readString();
        userName = in.readString();
        password = in.readString();
        firstServerIp = in.readString();
    }

    @NonNull
    static Bundle readBundle(@NonNull Parcel in, @Nullable ClassLoader loader) {
        Bundle bundle = in.readBundle(loader);
        return bundle == null ? new Bundle() : bundle;
    }

    public static final Creator<CredentialsResponse> CREATOR = new Creator<CredentialsResponse>() {
        @Override
        public CredentialsResponse createFromParcel(@NonNull Parcel in) {
            return new CredentialsResponse(in);
        }

        @Override
        public CredentialsResponse[] newArray(int size) {
            return new CredentialsResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The order here must match the parcel constructor: params, config, timeout, custom
        // params, tracking data, domain map, cert, user, password, first server IP. Adding a field
        // on one side only shifts every later read.
        dest.writeBundle(vpnParams);
        dest.writeString(config);
        dest.writeInt(connectionTimeout);
        dest.writeBundle(customParams);
        dest.writeBundle(trackingData);
        dest.writeMap(domainMap);
        dest.writeString(pkiCert);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(firstServerIp);
    }
}
