/*
 * A connection status snapshot that crosses process boundaries as a Parcelable. The public
 * constructor expands each HydraConnInfo into one IpInfo per address it lists, all carrying that
 * info's domain. The parcel constructor rebuilds the already expanded lists. empty() has no
 * addresses and empty strings, so getSuccessIpName on it returns null.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * What the transport reports about the current connection: the server addresses it reached and
 * failed to reach (one entry per address), the protocol, its version and the session id.
 */
public class ConnectionStatus implements Parcelable {

    @NonNull
    private final List<IpInfo> successInfo;
    @NonNull
    private final List<IpInfo> failInfo;
    @NonNull
    private final String protocol;
    @NonNull
    private final String sessionId;
    @NonNull
    private final String protocolVersion;

    public ConnectionStatus(@NonNull List<HydraConnInfo> successInfo,
                            @NonNull List<HydraConnInfo> failInfo,
                            @NonNull String protocol,
                            @NonNull String sessionId,
                            @NonNull String protocolVersion) {
        this.successInfo = flatten(successInfo);
        this.failInfo = flatten(failInfo);
        this.protocol = protocol;
        this.sessionId = sessionId;
        this.protocolVersion = protocolVersion;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: success list, fail list,
     * protocol, session id, version. Changing one side alone misaligns every later field.
     */
    private ConnectionStatus(@NonNull Parcel in) {
        successInfo = new ArrayList<>();
        in.readTypedList(successInfo, IpInfo.CREATOR);
        failInfo = new ArrayList<>();
        in.readTypedList(failInfo, IpInfo.CREATOR);
        protocol = in.readString();
        sessionId = in.readString();
        protocolVersion = in.readString();
    }

    @NonNull
    private static List<IpInfo> flatten(@NonNull List<HydraConnInfo> infos) {
        List<IpInfo> list = new ArrayList<>();
        for (HydraConnInfo info : infos) {
            for (String ip : info.getAllIps()) {
                list.add(new IpInfo(ip, info.getDomain()));
            }
        }
        return list;
    }

    @NonNull
    public static ConnectionStatus empty() {
        return new ConnectionStatus(new ArrayList<>(), new ArrayList<>(), "", "", "");
    }

    @NonNull
    public List<IpInfo> getSuccessInfo() {
        return successInfo;
    }

    @NonNull
    public String getProtocol() {
        return protocol;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    @NonNull
    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * The first server address reached, or null when none was.
     */
    @Nullable
    public IpInfo getSuccessIpName() {
        return successInfo.isEmpty() ? null : successInfo.get(0);
    }

    /**
     * Parcel looks up this CREATOR field to rebuild the type when reading it back.
     */
    public static final Creator<ConnectionStatus> CREATOR = new Creator<ConnectionStatus>() {
        @Override
        public ConnectionStatus createFromParcel(@NonNull Parcel in) {
            return new ConnectionStatus(in);
        }

        @Override
        public ConnectionStatus[] newArray(int size) {
            return new ConnectionStatus[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeTypedList(successInfo);
        dest.writeTypedList(failInfo);
        dest.writeString(protocol);
        dest.writeString(sessionId);
        dest.writeString(protocolVersion);
    }

    @NonNull
    @Override
    public String toString() {
        return "ConnectionStatus{successInfo=" + successInfo + ", failInfo=" + failInfo
                + ", protocol='" + protocol + "', sessionId='" + sessionId
                + "', protocolVersion='" + protocolVersion + "'}";
    }

    /**
     * One server address and the domain it was reached by ("" when none).
     */
    public static class IpInfo implements Parcelable {
        @NonNull
        private final String ip;
        @NonNull
        private final String domain;

        public IpInfo(@NonNull String ip, @NonNull String domain) {
            this.ip = ip;
            this.domain = domain;
        }

        @NonNull
        public String getIp() {
            return ip;
        }

        @NonNull
        public String getDomain() {
            return domain;
        }

        public static final Creator<IpInfo> CREATOR = new Creator<IpInfo>() {
            @Override
            public IpInfo createFromParcel(@NonNull Parcel in) {
                // Reads ip first and then domain, matching the order writeToParcel writes them.
                return new IpInfo(in.readString(), in.readString());
            }

            @Override
            public IpInfo[] newArray(int size) {
                return new IpInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(ip);
            dest.writeString(domain);
        }

        @NonNull
        @Override
        public String toString() {
            // An ip x with domain d prints as "x (d)", and with an empty domain as x alone.
            return ip + (domain.isEmpty() ? "" : " (" + domain + ")");
        }
    }
}
