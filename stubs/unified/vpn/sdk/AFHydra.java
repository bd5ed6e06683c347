// Stand-in for the native Hydra VPN engine (libhydra on a device), with the calls HydraApi makes.
// A start reads the config HydraTransport built: with credentials (modules.tranceport.auth_string)
// and at least one server (modules.tranceport.servers) it reports CONNECTING then CONNECTED,
// otherwise an error and IDLE. While connected it reads what arrives on the tunnel descriptor
// (tun.fd) and reports the byte counters every second. It moves no traffic to a server.
package unified.vpn.sdk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AFHydra {
    static final int ERROR_NO_CREDENTIALS = 181;
    static final int ERROR_NO_SERVER = 182;
    static final int ERROR_CRASH = 191;

    private static final StringBuilder LOG = new StringBuilder();
    private static Session session;
    private static volatile int state = HydraHeaderListener.STATE_IDLE;
    private static volatile int lastError;

    private AFHydra() {
    }

    public static synchronized boolean start(HydraHeaderListener listener, String config, boolean log,
                                             boolean enableDnsCollector, boolean blockGoogle,
                                             String cachePath, String policy) {
        JSONObject json;
        try {
            json = new JSONObject(config);
        } catch (JSONException e) {
            log("start refused: config is not JSON");
            return false;
        }
        stopSession();
        JSONObject transport = json.optJSONObject("modules") == null ? null
                : json.optJSONObject("modules").optJSONObject("tranceport");
        List<String> servers = new ArrayList<>();
        JSONArray array = transport == null ? null : transport.optJSONArray("servers");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                servers.add(array.optString(i));
            }
        }
        String auth = transport == null ? "" : transport.optString("auth_string", "");
        JSONObject tun = json.optJSONObject("tun");
        int fd = tun == null ? -1 : tun.optInt("fd", -1);
        lastError = 0;
        session = new Session(listener, auth, servers, fd);
        session.start();
        return true;
    }

    public static synchronized int stop() {
        stopSession();
        return 0;
    }

    /**
     * Type 0 lists the servers the session reached; the stand-in fails to reach none (type 1).
     */
    public static synchronized List<HydraConnInfo> getConnectionInfo(int type) {
        List<HydraConnInfo> result = new ArrayList<>();
        if (type == 0 && session != null && state == HydraHeaderListener.STATE_CONNECTED
                && !session.servers.isEmpty()) {
            String server = session.servers.get(0);
            HydraConnInfo info = new HydraConnInfo(server);
            info.addIp(server);
            result.add(info);
        }
        return result;
    }

    public static int info() {
        return state;
    }

    public static int error() {
        return lastError;
    }

    public static synchronized void updateRules(String rules) {
        log("rules updated");
    }

    public static synchronized void updateNetwork(int networkType) {
        log("network changed to " + networkType);
    }

    /**
     * Ends the running session the way a native crash would: an error, then IDLE.
     */
    public static synchronized void crash() {
        Session current = session;
        if (current != null) {
            stopSession();
            lastError = ERROR_CRASH;
            log("crashed");
            current.listener.onHydraError(ERROR_CRASH, "crash");
            current.listener.onHydraState(HydraHeaderListener.STATE_IDLE);
        }
    }

    public static String getVersion() {
        return "stand-in";
    }

    public static synchronized String getConnectionLog() {
        return LOG.toString();
    }

    public static void resetScannedConnections() {
    }

    public static int getTotalScannedConnections() {
        return 0;
    }

    public static int getTotalScannedConnectionsFile(String file) {
        return 0;
    }

    public static int getCurrentScannedConnections() {
        return 0;
    }

    private static void stopSession() {
        if (session != null) {
            session.interrupt();
            try {
                session.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            session = null;
            state = HydraHeaderListener.STATE_IDLE;
            log("stopped");
        }
    }

    private static synchronized void log(String line) {
        LOG.append(System.currentTimeMillis()).append(' ').append(line).append('\n');
    }

    private static final class Session extends Thread {
        final HydraHeaderListener listener;
        final String auth;
        final List<String> servers;
        final int fd;

        Session(HydraHeaderListener listener, String auth, List<String> servers, int fd) {
            super("AFHydra");
            setDaemon(true);
            this.listener = listener;
            this.auth = auth;
            this.servers = servers;
            this.fd = fd;
        }

        @Override
        public void run() {
            state = HydraHeaderListener.STATE_CONNECTING;
            listener.onHydraState(state);
            if (auth.isEmpty() || servers.isEmpty()) {
                fail(auth.isEmpty() ? ERROR_NO_CREDENTIALS : ERROR_NO_SERVER);
                return;
            }
            if (isInterrupted()) {
                return;
            }
            state = HydraHeaderListener.STATE_CONNECTED;
            log("connected to " + servers.get(0));
            listener.onHydraState(state);
            long bytesTx = 0;
            InputStream tun = openTun();
            try {
                while (!isInterrupted()) {
                    bytesTx += drain(tun);
                    listener.onTrafficUpdate(bytesTx, 0);
                    Thread.sleep(1000);
                }
            } catch (InterruptedException ignored) {
            } finally {
                close(tun);
            }
        }

        private void fail(int code) {
            lastError = code;
            state = HydraHeaderListener.STATE_IDLE;
            log("connection failed: " + code);
            listener.onHydraError(code, null);
            listener.onHydraState(state);
        }

        private InputStream openTun() {
            if (fd < 0) {
                return null;
            }
            try {
                return new FileInputStream("/proc/self/fd/" + fd);
            } catch (IOException e) {
                log("tunnel not readable: " + e);
                return null;
            }
        }

        /**
         * Reads what waits on the tunnel without blocking and returns its size.
         */
        private long drain(InputStream tun) {
            if (tun == null) {
                return 0;
            }
            long total = 0;
            byte[] buffer = new byte[16384];
            try {
                int available;
                while ((available = tun.available()) > 0) {
                    int read = tun.read(buffer, 0, Math.min(available, buffer.length));
                    if (read <= 0) {
                        break;
                    }
                    total += read;
                }
            } catch (IOException e) {
                log("tunnel read failed: " + e);
            }
            return total;
        }

        private void close(InputStream tun) {
            if (tun != null) {
                try {
                    tun.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
