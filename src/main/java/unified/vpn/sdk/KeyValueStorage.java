/*
 * Abstract string and long store with prefix lookup and change observation. All writes go through
 * a BatchEditor obtained from edit(), and each editor method returns the editor so several changes
 * can be chained and then finished with commit or apply.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

public interface KeyValueStorage {

    @NonNull
    BatchEditor edit();

    @NonNull
    String getString(@NonNull String key, @NonNull String defaultValue);

    @NonNull
    List<String> keysForPrefix(@NonNull String prefix);

    /**
     * A null key is accepted. The returned subscription is what the caller keeps to manage the
     * listener.
     */
    @NonNull
    ObservableSubscription observeChanges(@Nullable String key, @NonNull ObservableListener listener);

    long getLong(@NonNull String key, long defaultValue);

    interface BatchEditor {

        @NonNull
        BatchEditor remove(@NonNull String key);

        @NonNull
        BatchEditor putString(@NonNull String key, @Nullable String value);

        @NonNull
        BatchEditor putLong(@NonNull String key, long value);

        /**
         * putInt takes a long parameter, not an int.
         */
        @NonNull
        BatchEditor putInt(@NonNull String key, long value);

        void commit();

        void apply();
    }
}
