package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.net.InetAddress
import java.net.Socket

/**
 * Socket wrapper.
 * Holds an instance of ParcelFileDescriptor that is closed together with the socket.
 */
class DelegateSocket : Socket {
    /**
     * Owned by this socket once set; close() closes it before the socket itself, so callers must
     * not close it separately.
     */
    var parcelFileDescriptor: ParcelFileDescriptor? = null

    // Each constructor connects this socket to the given endpoint.
    constructor(host: String, port: Int) : super(host, port)

    constructor(address: InetAddress, port: Int) : super(address, port)

    constructor(host: String, port: Int, localAddr: InetAddress, localPort: Int) : super(host, port, localAddr, localPort)

    constructor(address: InetAddress, port: Int, localAddr: InetAddress, localPort: Int) : super(address, port, localAddr, localPort)

    @Synchronized
    override fun close() {
        // Closed first, so the descriptor is released even if closing the socket throws
        // afterwards.
        parcelFileDescriptor?.close()
        super.close()
    }
}
