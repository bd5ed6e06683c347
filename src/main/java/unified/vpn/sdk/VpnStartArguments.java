/*
 * Records a VPN start's virtual location, reason, app policy and extra bundle so they can be kept
 * or passed between processes. Instances come only from the Builder, which starts from defaults
 * and lets each setter replace one value. CREATOR rebuilds an instance through that same Builder,
 * reading the fields in the order writeToParcel writes them.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * The arguments of the last VPN start, kept so a later start can inherit from it.
 */
public class VpnStartArguments implements Parcelable {

    @NonNull
    private final String virtualLocation;
    @NonNull
    private final String reason;
    @NonNull
    private final AppPolicy appPolicy;
    @NonNull
    private final Bundle extra;

    /**
     * Takes the builder's current values by reference, so later changes to the builder's extra
     * bundle are shared by this instance.
     */
    private VpnStartArguments(@NonNull Builder builder) {
        this.virtualLocation = builder.virtualLocation;
        this.reason = builder.reason;
        this.appPolicy = builder.appPolicy;
        this.extra = builder.extra;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getVirtualLocation() {
        return virtualLocation;
    }

    @NonNull
    public String getReason() {
        return reason;
    }

    @NonNull
    public AppPolicy getAppPolicy() {
        return appPolicy;
    }

    @NonNull
    public Bundle getExtra() {
        return extra;
    }

    public static final Creator<VpnStartArguments> CREATOR = new Creator<VpnStartArguments>() {
        @Override
        public VpnStartArguments createFromParcel(@NonNull Parcel in) {
            // The chained setters run in order, so the reads follow writeToParcel: location,
            // reason, policy, then the extra bundle.
            return newBuilder()
                    .setVirtualLocation(in.readString())
                    .setReason(in.readString())
                    .setAppPolicy(AppPolicy.CREATOR.createFromParcel(in))
                    .setExtra(CredentialsResponse.readBundle(in, VpnStartArguments.class.getClassLoader()))
                    .build();
        }

        @Override
        public VpnStartArguments[] newArray(int size) {
            return new VpnStartArguments[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Changing this order means changing the reads in CREATOR to match.
        dest.writeString(virtualLocation);
        dest.writeString(reason);
        appPolicy.writeToParcel(dest, flags);
        dest.writeBundle(extra);
    }

    public static class Builder {
        /**
         * An empty location is the default when none is set.
         */
        @NonNull
        private String virtualLocation = "";
        /**
         * Without an explicit reason, the start is recorded with the generic other reason.
         */
        @NonNull
        private String reason = TrackingConstants.GprReasons.M_OTHER;
        /**
         * By default the policy covers every app.
         */
        @NonNull
        private AppPolicy appPolicy = AppPolicy.forAll();
        /**
         * Each builder gets its own empty bundle, so two builds from different builders never
         * share extras.
         */
        @NonNull
        private Bundle extra = new Bundle();

        @NonNull
        public Builder setVirtualLocation(@NonNull String virtualLocation) {
            this.virtualLocation = virtualLocation;
            return this;
        }

        @NonNull
        public Builder setReason(@NonNull String reason) {
            this.reason = reason;
            return this;
        }

        @NonNull
        public Builder setAppPolicy(@NonNull AppPolicy appPolicy) {
            this.appPolicy = appPolicy;
            return this;
        }

        @NonNull
        public Builder setExtra(@NonNull Bundle extra) {
            this.extra = extra;
            return this;
        }

        @NonNull
        public VpnStartArguments build() {
            return new VpnStartArguments(this);
        }
    }
}
