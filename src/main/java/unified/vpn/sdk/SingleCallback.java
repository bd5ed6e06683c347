/*
 * Callback invoked with a non-null result; EMPTY is a raw-typed instance that ignores whatever it
 * receives.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public interface SingleCallback<T> {
    SingleCallback EMPTY = new SingleCallback() { 
        @Override
        public void success(@NonNull Object obj) {
        }
    };

    void success(@NonNull T t);
}
