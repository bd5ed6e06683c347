package unified.vpn.sdk;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import inflate.DelegateConfig;

/**
 * Optional class specs read from the "unified.vpn.sdk.deps" meta-data JSON; each one left out
 * means the SDK default is used.
 */
public class DepsData {
    @Nullable
    @SerializedName("okhttp_configurer")
    private DelegateConfig<HttpClientConfigurer> okHttpConfigurer;

    @Nullable
    @SerializedName("url_rotator_factory")
    private DelegateConfig<UrlRotatorFactory> rotatorFactoryClassSpec;

    @Nullable
    @SerializedName("key_value_storage")
    private DelegateConfig<KeyValueStorage> keyValueStorageClassSpec;

    @Nullable
    @SerializedName("notification_delegate")
    private DelegateConfig<NotificationDelegate> notificationDelegate;

    @Nullable
    @SerializedName("logger")
    private DelegateConfig<UnifiedLogDelegate> loggerClassSpec;

    @Nullable
    public DelegateConfig<HttpClientConfigurer> getOkHttpConfigurer() {
        return okHttpConfigurer;
    }

    @Nullable
    public DelegateConfig<UrlRotatorFactory> getRotatorFactoryClassSpec() {
        return rotatorFactoryClassSpec;
    }

    @Nullable
    public DelegateConfig<KeyValueStorage> getKeyValueStorageClassSpec() {
        return keyValueStorageClassSpec;
    }

    @Nullable
    public DelegateConfig<NotificationDelegate> getNotificationDelegate() {
        return notificationDelegate;
    }

    @Nullable
    public DelegateConfig<UnifiedLogDelegate> getLoggerClassSpec() {
        return loggerClassSpec;
    }
}
