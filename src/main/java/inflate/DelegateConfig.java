package inflate;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Names a class and the constructor parameters to create it with, as JSON
 * {"type": "a.b.Class", "params": [...]}; {@link Inflator} creates the instance.
 */
public class DelegateConfig<T> implements Parcelable {

    @SerializedName("type")
    @NonNull
    private final String type;

    @SerializedName("params")
    @NonNull
    private final List<Object> params;

    public DelegateConfig(@NonNull String type, @NonNull List<Object> params) {
        this.type = type;
        this.params = params;
    }

    @NonNull
    public static <T> DelegateConfig<T> create(@NonNull Class<? extends T> cls, @NonNull Object... params) {
        // A list of its own that can grow, unlike the fixed-size view Arrays.asList returns.
        return new DelegateConfig<>(cls.getName(), new ArrayList<>(Arrays.asList(params)));
    }

    /**
     * The fully qualified class name.
     */
    @NonNull
    public String getType() {
        return type;
    }

    /**
     * Same as {@link #getType()}.
     */
    @NonNull
    public String getClassName() {
        return type;
    }

    /**
     * Never null, also when the JSON leaves "params" out.
     */
    @NonNull
    public List<Object> getParams() {
        //noinspection ConstantConditions Gson leaves the field null when the JSON has no params
        return params == null ? Collections.emptyList() : params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(type);
        // Every param must be a value Parcel can write, such as a string, number, list, map or
        // Parcelable. Any other type makes this call throw.
        dest.writeList(getParams());
    }

    /**
     * Raw, so that callers can assign its result to any DelegateConfig&lt;? extends X&gt;.
     */
    @SuppressWarnings("rawtypes")
    public static final Creator<DelegateConfig> CREATOR = new Creator<DelegateConfig>() {
        @Override
        @SuppressWarnings({"unchecked", "deprecation"})
        public DelegateConfig createFromParcel(@NonNull Parcel source) {
            String type = source.readString();
            List<Object> params = new ArrayList<>();
            // This class's loader lets Parcelable params of the app's own classes be recreated.
            source.readList(params, DelegateConfig.class.getClassLoader());
            // A null type becomes "", which Inflator then reports as a class it cannot find.
            return new DelegateConfig<>(type == null ? "" : type, params);
        }

        @Override
        public DelegateConfig[] newArray(int size) {
            return new DelegateConfig[size];
        }
    };

    @Override
    @NonNull
    public String toString() {
        return "DelegateConfig{type='" + type + "', params=" + getParams() + '}';
    }
}
