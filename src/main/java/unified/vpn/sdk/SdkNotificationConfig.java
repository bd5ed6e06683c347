/*
 * Once built, the config does not change: the builder's title and channel id are copied in, and
 * Gson maps them to the keys title and channel_id. Either value stays null if its builder setter
 * is never called.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * How the VPN's foreground notification looks: its title and the channel it is posted on.
 */
public class SdkNotificationConfig {

    @Nullable
    @SerializedName("title")
    private final String title;
    @Nullable
    @SerializedName("channel_id")
    private final String channelId;

    private SdkNotificationConfig(@NonNull Builder builder) {
        this.title = builder.title;
        this.channelId = builder.channelId;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getChannelId() {
        return channelId;
    }

    /**
     * Each setter replaces the value set before it, and build can be called again to get another
     * config with the same values.
     */
    public static class Builder {
        @Nullable
        private String title;
        @Nullable
        private String channelId;

        @NonNull
        public Builder title(@NonNull String title) {
            this.title = title;
            return this;
        }

        @NonNull
        public Builder channelId(@NonNull String channelId) {
            this.channelId = channelId;
            return this;
        }

        @NonNull
        public SdkNotificationConfig build() {
            return new SdkNotificationConfig(this);
        }
    }
}
