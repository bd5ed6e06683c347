package unified.vpn.sdk;

/**
 * A file download failed.
 */
public class DownloadException extends VpnException {

    public DownloadException() {
        // The message is fixed, and no cause is attached.
        super("Download failed");
    }
}
