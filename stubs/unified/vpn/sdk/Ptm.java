// Stand-in for the native VPN engine's performance test module (libhydra on a device): the
// stand-in engine has no test to run, so a start or an abort does nothing.
package unified.vpn.sdk;

public final class Ptm {
    private Ptm() {
    }

    public static void startPtm(String ip, String config) {
    }

    public static void abortPtm() {
    }
}
