/*
 * A single shared no-op Consumer handed out for any element type; accept ignores its argument,
 * which is why the unchecked cast in getEmptyConsumer works.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

class EmptyConsumer<T> implements Consumer<T> {
    @NonNull
    private static final Consumer<Object> EMPTY_CONSUMER = new EmptyConsumer<>();

    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> Consumer<T> getEmptyConsumer() {
        return (Consumer<T>) EMPTY_CONSUMER;
    }

    private EmptyConsumer() {

    }

    @Override
    public void accept(@NonNull T object) {

    }
}
