/*
 * Describes a transport by name and class specs, readable by Gson from the SerializedName keys and
 * transferable through a Parcel. writeToParcel and CREATOR mirror each other: the name, then the
 * transport spec, then an int flag of 1 or 0 that tells whether a credentials-source spec follows.
 * Reading and writing must keep exactly this sequence, since each field starts where the previous
 * one ended.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import inflate.DelegateConfig;

/**
 * A transport the SDK can start: its name (what SessionConfig.getTransport names), the class spec
 * of the TransportFactory that makes it, and optionally its own credentials source (null: the
 * backend's server credentials).
 */
public class TransportConfig implements Parcelable {

    @NonNull
    @SerializedName("name")
    private final String name;
    @NonNull
    @SerializedName("vpn_transport")
    private final DelegateConfig<? extends TransportFactory> vpnTransportClassSpec;
    @Nullable
    @SerializedName("credentials_source")
    private final DelegateConfig<? extends CredentialsSource> credentialsSourceClassSpec;

    public TransportConfig(@NonNull String name,
                           @NonNull DelegateConfig<? extends TransportFactory> vpnTransportClassSpec,
                           @Nullable DelegateConfig<? extends CredentialsSource> credentialsSourceClassSpec) {
        this.name = name;
        this.vpnTransportClassSpec = vpnTransportClassSpec;
        this.credentialsSourceClassSpec = credentialsSourceClassSpec;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public DelegateConfig<? extends TransportFactory> getVpnTransportClassSpec() {
        return vpnTransportClassSpec;
    }

    @Nullable
    public DelegateConfig<? extends CredentialsSource> getCredentialsSourceClassSpec() {
        return credentialsSourceClassSpec;
    }

    /**
     * The suppression covers using the DelegateConfig creator's result for the wildcard-typed spec
     * variables.
     */
    @SuppressWarnings("unchecked")
    public static final Creator<TransportConfig> CREATOR = new Creator<TransportConfig>() {
        @Override
        public TransportConfig createFromParcel(@NonNull Parcel in) {
            String name = in.readString();
            // The transport spec is read with no flag, since writeToParcel writes it every time.
            DelegateConfig<? extends TransportFactory> transport = DelegateConfig.CREATOR.createFromParcel(in);
            // A flag of 0 means no spec bytes follow, so nothing more is read and the credentials
            // source stays null; any other value means a spec follows.
            DelegateConfig<? extends CredentialsSource> source =
                    in.readInt() != 0 ? DelegateConfig.CREATOR.createFromParcel(in) : null;
            // A null name from the parcel becomes an empty string, which keeps the name field
            // non-null.
            return new TransportConfig(name == null ? "" : name, transport, source);
        }

        @Override
        public TransportConfig[] newArray(int size) {
            return new TransportConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(name);
        vpnTransportClassSpec.writeToParcel(dest, flags);
        // The credentials-source spec is written inline, so the reader can only tell whether it is
        // present from this flag.
        if (credentialsSourceClassSpec != null) {
            dest.writeInt(1);
            credentialsSourceClassSpec.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }
}
