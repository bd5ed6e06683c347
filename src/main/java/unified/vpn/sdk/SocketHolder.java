/*
 * Pairs sockets with the ParcelFileDescriptors behind them so the descriptors can be released once
 * their sockets close. add records a pair. close sweeps the map under its lock, closes the
 * descriptor of each socket that is already closed and forgets those pairs, keeping the pairs
 * whose sockets are still open.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SocketHolder {
    @NonNull
    private static final Logger LOGGER = Logger.create("SocketHolder");
    @NonNull
    final Map<Socket, ParcelFileDescriptor> fileDescriptorMap = new HashMap();

    public void add(@NonNull Socket socket, @NonNull ParcelFileDescriptor parcelFileDescriptor) {
        synchronized (this.fileDescriptorMap) {
            this.fileDescriptorMap.put(socket, parcelFileDescriptor);
        }
    }

    public void close() {
        // Removal is deferred to a second pass because removing from the map while iterating its
        // entry set would throw ConcurrentModificationException.
        ArrayList closedSockets = new ArrayList();
        synchronized (this.fileDescriptorMap) {
            for (Map.Entry<Socket, ParcelFileDescriptor> entry : this.fileDescriptorMap.entrySet()) {
                Socket socket = entry.getKey();
                ParcelFileDescriptor parcelFileDescriptor = entry.getValue();
                if (socket.isClosed()) {
                    closedSockets.add(socket);
                    if (parcelFileDescriptor != null) {
                        try {
                            parcelFileDescriptor.close();
                        } catch (IOException e) {
                            LOGGER.error(e);
                        }
                    }
                }
            }
            Iterator it = closedSockets.iterator();
            while (it.hasNext()) {
                this.fileDescriptorMap.remove(it.next());
            }
        }
    }
}
