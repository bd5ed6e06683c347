/*
 * Resolves hostnames for OkHttp by building DNS queries by hand. create gathers the DNS servers
 * once, and lookup asks them in order for A and then AAAA records. Each query sends one packet
 * from a fresh socket that is routed past the VPN, then hands the reply to parseAnswer. Each
 * socket's descriptor stays in a shared list until clear closes them.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import okhttp3.Dns;

/**
 * DNS lookups sent over UDP to the DNS servers of the device's non-VPN network, from sockets the
 * VpnRouter lets bypass the VPN.
 */
public class ProtectedDns implements Dns {
    private static final Logger LOGGER = Logger.create("ProtectedDns");
    private static final int DNS_PORT = 53;
    private static final int TIMEOUT_MS = 3000;
    private static final int TYPE_A = 1;
    private static final int TYPE_AAAA = 28;

    @NonNull
    private final VpnRouter router;
    @NonNull
    private final List<InetAddress> servers;
    /**
     * Guarded by synchronizing on the list itself; the descriptors accumulate across lookups until
     * clear runs.
     */
    @NonNull
    private final List<ParcelFileDescriptor> descriptors = new ArrayList<>();
    @NonNull
    private final Random random = new Random();

    private ProtectedDns(@NonNull VpnRouter router, @NonNull List<InetAddress> servers) {
        this.router = router;
        this.servers = servers;
    }

    /**
     * Null when no non-VPN network reports DNS servers; callers then use the system resolver.
     */
    @Nullable
    @SuppressWarnings("deprecation")
    public static ProtectedDns create(@NonNull Context context, @NonNull VpnRouter router) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        List<InetAddress> servers = new ArrayList<>();
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            // Networks without capabilities or link properties, and VPN networks, are skipped.
            // Servers from the remaining networks are appended in network order, so a server
            // shared by two networks appears twice.
            if (capabilities == null || properties == null
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                continue;
            }
            servers.addAll(properties.getDnsServers());
        }
        return servers.isEmpty() ? null : new ProtectedDns(router, servers);
    }

    @NonNull
    @Override
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        // localhost, strings of digits and dots, and anything containing a colon go to
        // InetAddress.getAllByName instead of being sent as a query.
        if ("localhost".equalsIgnoreCase(hostname) || hostname.matches("[0-9.]+") || hostname.contains(":")) {
            return Arrays.asList(InetAddress.getAllByName(hostname));
        }
        // The first server whose A and AAAA answers together are non-empty wins. An IOException,
        // such as a 3000 ms timeout on the A query, also skips that server's AAAA query and moves
        // on to the next server. When no server gives an address, UnknownHostException follows.
        for (InetAddress server : servers) {
            try {
                List<InetAddress> result = new ArrayList<>(query(server, hostname, TYPE_A));
                result.addAll(query(server, hostname, TYPE_AAAA));
                if (!result.isEmpty()) {
                    return result;
                }
            } catch (IOException e) {
                LOGGER.warning("Lookup of %s at %s failed: %s", hostname, server, e.toString());
            }
        }
        throw new UnknownHostException(hostname);
    }

    /** Closes the descriptors of the sockets used so far. */
    public void clear() {
        // Uses the same lock as the add in query, so the list is not added to while it is being
        // closed and emptied.
        synchronized (descriptors) {
            for (ParcelFileDescriptor descriptor : descriptors) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    LOGGER.error(e);
                }
            }
            descriptors.clear();
        }
    }

    @NonNull
    private List<InetAddress> query(@NonNull InetAddress server, @NonNull String hostname, int type) throws IOException {
        // A random 16-bit id in 0..65535; parseAnswer rejects a reply that carries any other id.
        int id = random.nextInt(0x10000);
        byte[] request = buildQuery(id, hostname, type);
        try (DatagramSocket socket = new DatagramSocket()) {
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromDatagramSocket(socket);
            synchronized (descriptors) {
                descriptors.add(descriptor);
            }
            // The socket has to be excluded from the VPN before send, otherwise the query would go
            // through the tunnel.
            router.bypassSocket(descriptor);
            socket.setSoTimeout(TIMEOUT_MS);
            socket.send(new DatagramPacket(request, request.length, server, DNS_PORT));
            byte[] buffer = new byte[1500];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            return parseAnswer(buffer, response.getLength(), id, type);
        }
    }

    @NonNull
    private static byte[] buildQuery(int id, @NonNull String hostname, int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // header: id, flags with recursion desired, one question
        int[] header = {id >> 8, id & 0xff, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0};
        for (int b : header) {
            out.write(b);
        }
        // Each label is written as its length byte followed by its ASCII bytes, so "a.bc" gives 1
        // 'a' 2 'b' 'c'. split drops a trailing empty label, so "a.bc." encodes the same way.
        for (String label : hostname.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        // A zero byte ends the name; the two-byte query type and the two-byte query class follow
        // it.
        out.write(0);
        out.write(type >> 8);
        out.write(type & 0xff);
        out.write(0);
        out.write(1);
        return out.toByteArray();
    }

    @NonNull
    private static List<InetAddress> parseAnswer(@NonNull byte[] data, int length, int id, int type) throws IOException {
        // Fewer than 12 bytes cannot hold a header, and a different id means the reply belongs to
        // another query.
        if (length < 12 || u16(data, 0) != id) {
            throw new IOException("Bad DNS answer");
        }
        // A non-zero response code in the low four bits of the fourth byte gives no addresses
        // rather than an exception.
        if ((data[3] & 0x0f) != 0) {
            return new ArrayList<>();
        }
        int questions = u16(data, 4);
        int answers = u16(data, 6);
        int pos = 12;
        for (int i = 0; i < questions; i++) {
            // Each question is a name followed by four bytes of type and class.
            pos = skipName(data, pos) + 4;
        }
        List<InetAddress> result = new ArrayList<>();
        for (int i = 0; i < answers && pos < length; i++) {
            pos = skipName(data, pos);
            int recordType = u16(data, pos);
            // A record's name is followed by type (2 bytes), class (2), TTL (4) and data length
            // (2), so the length sits at offset 8 and the data starts 10 bytes on.
            int size = u16(data, pos + 8);
            pos += 10;
            // Only records of the asked type whose data is 4 or 16 bytes long and fits within the
            // received length become addresses. Any other record, such as a CNAME before the A
            // records, is stepped over by its size.
            if (recordType == type && (size == 4 || size == 16) && pos + size <= length) {
                byte[] address = new byte[size];
                System.arraycopy(data, pos, address, 0, size);
                result.add(InetAddress.getByAddress(address));
            }
            pos += size;
        }
        return result;
    }

    private static int skipName(@NonNull byte[] data, int pos) {
        while (pos < data.length) {
            int len = data[pos] & 0xff;
            if (len == 0) {
                return pos + 1;
            }
            // A compression pointer has its top two bits set, takes two bytes and ends the name.
            // For example, the bytes 3 w w w 0 at offset 12 give 17, while a pointer at offset 12
            // gives 14.
            if ((len & 0xc0) == 0xc0) {
                return pos + 2;
            }
            pos += len + 1;
        }
        return pos;
    }

    private static int u16(@NonNull byte[] data, int pos) {
        return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    }
}
