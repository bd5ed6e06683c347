/*
 * Wraps a VpnException so it can cross a binder call as a Parcelable. Writing first
 * test-serializes the exception into a stream that discards its bytes. If that fails, it sends a
 * plain VpnException carrying only the message. Reading turns whatever comes back into a
 * VpnException, with fallbacks for unreadable data and values that are not Throwables.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Carries a VpnException across binder (written as a Serializable).
 */
public class ExceptionContainer implements Parcelable {

    @NonNull
    private final VpnException exception;

    public ExceptionContainer(@NonNull VpnException exception) {
        this.exception = exception;
    }

    @NonNull
    public VpnException getException() {
        return exception;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeSerializable(serializable(exception));
    }

    /**
     * The exception itself, or a VpnException with its message when something it holds (its cause,
     * say) cannot be serialized.
     */
    @NonNull
    private static VpnException serializable(@NonNull VpnException exception) {
        // Only whether writeObject succeeds matters; the bytes are thrown away.
        try (ObjectOutputStream out = new ObjectOutputStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        })) {
            out.writeObject(exception);
            return exception;
        } catch (IOException e) {
            // NotSerializableException is an IOException, so a non-serializable field lands here;
            // type, cause and stack trace are dropped, and a null message becomes the text "null".
            return new VpnException(String.valueOf(exception.getMessage()));
        }
    }

    public static final Creator<ExceptionContainer> CREATOR = new Creator<ExceptionContainer>() {
        @Override
        public ExceptionContainer createFromParcel(@NonNull Parcel source) {
            return new ExceptionContainer(readException(source));
        }

        @Override
        public ExceptionContainer[] newArray(int size) {
            return new ExceptionContainer[size];
        }
    };

    /**
     * Reads what writeSerializable wrote; an unreadable exception comes back as a VpnException.
     */
    @NonNull
    static VpnException readException(@NonNull Parcel source) {
        try {
            Object read = source.readSerializable();
            // A null or non-Throwable value falls through to "Unknown error".
            if (read instanceof Throwable) {
                return VpnException.cast((Throwable) read);
            }
        } catch (RuntimeException e) {
            // Failures while reading, such as an unknown class, arrive as unchecked exceptions and
            // are wrapped rather than thrown.
            return new VpnException(e);
        }
        return new VpnException("Unknown error");
    }
}
