/*
 * Carries everything a transport needs to start one connection and moves it between processes as a
 * Parcelable. The public constructor takes each value directly; the protected Parcel constructor,
 * reached through CREATOR, reads the fields back in exactly the order writeToParcel writes them.
 * That order is the app policy, then vpnParams, config, timeout, customParams, attempt id,
 * trackingData, the domain map, and finally five strings. Adding or moving a field therefore means
 * changing both methods the same way.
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
 * The credentials the VPN service starts a transport with: the credentials source's answer plus
 * the start's app policy, attempt id and reason.
 */
public class VpnServiceCredentials implements Parcelable {

    /**
     * Written inline through its own writeToParcel, with no class marker, so the reader must call
     * AppPolicy.CREATOR directly at the same position.
     */
    @NonNull
    public final AppPolicy appPolicy;
    @NonNull
    public final Bundle vpnParams;
    @NonNull
    public final String config;
    public final int connectionTimeout;
    @NonNull
    public final Bundle customParams;
    @NonNull
    public final ConnectionAttemptId connectionAttemptId;
    @NonNull
    public final Bundle trackingData;
    @NonNull
    public final Map<String, String> domainMap;
    /**
     * This and the later nullable strings survive the parcel round trip as null, because
     * writeString and readString carry null.
     */
    @Nullable
    public final String pkiCert;
    @NonNull
    public final String reason;
    @Nullable
    public final String userName;
    @Nullable
    public final String password;
    @Nullable
    public final String firstServerIp;

    public VpnServiceCredentials(@NonNull AppPolicy appPolicy,
                                 @NonNull Bundle vpnParams,
                                 @NonNull String config,
                                 int connectionTimeout,
                                 @NonNull Bundle customParams,
                                 @NonNull ConnectionAttemptId connectionAttemptId,
                                 @NonNull Bundle trackingData,
                                 @NonNull Map<String, String> domainMap,
                                 @Nullable String pkiCert,
                                 @NonNull String reason,
                                 @Nullable String userName,
                                 @Nullable String password,
                                 @Nullable String firstServerIp) {
        this.appPolicy = appPolicy;
        this.vpnParams = vpnParams;
        this.config = config;
        this.connectionTimeout = connectionTimeout;
        this.customParams = customParams;
        this.connectionAttemptId = connectionAttemptId;
        this.trackingData = trackingData;
        this.domainMap = domainMap;
        this.pkiCert = pkiCert;
        this.reason = reason;
        this.userName = userName;
        this.password = password;
        this.firstServerIp = firstServerIp;
    }

    /**
     * Each read must mirror the matching write in writeToParcel; a read out of order shifts every
     * later field and corrupts or fails the rest.
     */
    @SuppressWarnings("deprecation")
    protected VpnServiceCredentials(@NonNull Parcel in) {
        // One loader serves every bundle and the map, so their values can be resolved to this
        // SDK's classes.
        ClassLoader loader = VpnServiceCredentials.class.getClassLoader();
        appPolicy = AppPolicy.CREATOR.createFromParcel(in);
        vpnParams = CredentialsResponse.readBundle(in, loader);
        config = in.readString();
        connectionTimeout = in.readInt();
        customParams = CredentialsResponse.readBundle(in, loader);
        connectionAttemptId = ConnectionAttemptId.CREATOR.createFromParcel(in);
        trackingData = CredentialsResponse.readBundle(in, loader);
        // readMap fills an existing map, so an empty HashMap is created first.
        domainMap = new HashMap<>();
        in.readMap(domainMap, loader);
        pkiCert = in.readString();
        reason = in.readString();
        userName = in.readString();
        password = in.readString();
        firstServerIp = in.readString();
    }

    /**
     * Returns the field itself, so a caller's changes to the bundle are seen by every holder of
     * this object.
     */
    @NonNull
    public Bundle getCustomParams() {
        return customParams;
    }

    /**
     * The same map instance is returned; it is not a copy.
     */
    @NonNull
    public Map<String, String> getDomainMap() {
        return domainMap;
    }

    public static final Creator<VpnServiceCredentials> CREATOR = new Creator<VpnServiceCredentials>() {
        @Override
        public VpnServiceCredentials createFromParcel(@NonNull Parcel in) {
            return new VpnServiceCredentials(in);
        }

        @Override
        public VpnServiceCredentials[] newArray(int size) {
            return new VpnServiceCredentials[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Appends the fields in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        appPolicy.writeToParcel(dest, flags);
        dest.writeBundle(vpnParams);
        dest.writeString(config);
        dest.writeInt(connectionTimeout);
        dest.writeBundle(customParams);
        connectionAttemptId.writeToParcel(dest, flags);
        dest.writeBundle(trackingData);
        // writeMap keeps the entries, which the constructor's readMap puts back into a fresh
        // HashMap.
        dest.writeMap(domainMap);
        dest.writeString(pkiCert);
        dest.writeString(reason);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(firstServerIp);
    }
}
