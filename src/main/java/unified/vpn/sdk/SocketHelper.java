/*
 * Supplies socket plumbing for working with raw descriptor numbers. FileDescriptorHolder writes an
 * int into the private descriptor field of one shared FileDescriptor by reflection, so code
 * holding only an int can pass a FileDescriptor to APIs such as Network.bindSocket. DummySocket
 * wraps a given FileDescriptor in a SocketImpl whose operations do nothing, giving a Socket object
 * that carries the descriptor without connecting or opening streams.
 */
package unified.vpn.sdk;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;

class SocketHelper {
    public SocketHelper() {
    }

    public static class DummySocket extends Socket {
        public DummySocket(@NonNull FileDescriptor fileDescriptor) throws SocketException {
            super(new DummySocketImpl(fileDescriptor));
        }
    }

    /**
     * Connect, bind, listen, accept and close return without effect, streams come back null, and
     * available reports 0, so this implementation never closes the descriptor it holds.
     */
    public static class DummySocketImpl extends SocketImpl {
        @Override
        public void connect(@NonNull String host, int port) throws IOException {
        }

        @Override
        public void connect(@NonNull InetAddress inetAddress, int port) throws IOException {
        }

        @Override
        public void connect(@NonNull SocketAddress socketAddress, int timeout) throws IOException {
        }

        public DummySocketImpl(@NonNull FileDescriptor fileDescriptor) {
            // fd is the protected field inherited from SocketImpl; storing the caller's descriptor
            // there is what ties the socket to it.
            this.fd = fileDescriptor;
        }

        @Override
        public void create(boolean stream) throws IOException {
        }

        @Override
        public void sendUrgentData(int data) throws IOException {
        }

        @Override
        public void accept(@NonNull SocketImpl socketImpl) throws IOException {
        }

        @Override
        @Nullable
        public InputStream getInputStream() throws IOException {
            return null;
        }

        @Override
        @Nullable
        public OutputStream getOutputStream() throws IOException {
            return null;
        }

        @Override
        public void bind(@NonNull InetAddress inetAddress, int port) throws IOException {
        }

        @Override
        public void listen(int backlog) throws IOException {
        }

        @Override
        public int available() throws IOException {
            return 0;
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public void setOption(int optionId, Object value) throws SocketException {
        }

        @Override
        public Object getOption(int optionId) throws SocketException {
            // SO_REUSEADDR is answered with TRUE; every other option returns a placeholder object.
            if (optionId == SocketOptions.SO_REUSEADDR) {
                return Boolean.TRUE;
            }
            return new Object();
        }
    }

    @SuppressLint({"DiscouragedPrivateApi"})
    public static class FileDescriptorHolder {
        // There is one process-wide instance, and each FileDescriptorHolder construction
        // overwrites its number, so the value has to be used before the next construction.
        public static final FileDescriptor FILE_DESCRIPTOR = new FileDescriptor();
        @Nullable
        private static Field descField;

        static {
            try {
                // The private field named descriptor is looked up once, when the class loads; if
                // it is not found, descField stays null.
                descField = FileDescriptor.class.getDeclaredField("descriptor");
                descField.setAccessible(true);
            } catch (NoSuchFieldException unused) {
            }
        }

        // Constructed only for its side effect on FILE_DESCRIPTOR. If the field lookup failed,
        // requireNonNull throws NullPointerException out of this constructor, while an access
        // failure is silently ignored.
        public FileDescriptorHolder(int fd) {
            try {
                Field field = descField;
                Objects.requireNonNull(field);
                field.set(FILE_DESCRIPTOR, Integer.valueOf(fd));
            } catch (IllegalAccessException unused) {
            }
        }
    }
}
