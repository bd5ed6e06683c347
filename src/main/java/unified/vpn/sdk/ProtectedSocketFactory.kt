/*
 * Creates sockets whose traffic bypasses the VPN by wrapping each socket in a ParcelFileDescriptor
 * and passing that to the VpnRouter. A DelegateSocket stores its descriptor on itself. Descriptors
 * for other sockets go into a SocketHolder owned by this factory, which clear() closes.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import java.net.InetAddress
import java.net.Socket
import java.nio.channels.SocketChannel
import javax.net.SocketFactory

class ProtectedSocketFactory(
    val vpnRouter: VpnRouter,
) : SocketFactory() {
    private val socketHolder = SocketHolder()

    // Keeps the socket's descriptor and lets its traffic bypass the VPN
    private fun protect(socket: Socket) {
        val parcelFileDescriptor = ParcelFileDescriptor.fromSocket(socket)
        if (socket is DelegateSocket) {
            socket.parcelFileDescriptor = parcelFileDescriptor
        } else {
            socketHolder.add(socket, parcelFileDescriptor)
        }
        vpnRouter.bypassSocket(parcelFileDescriptor)
    }

    /**
     * Only reaches sockets held in socketHolder, not descriptors stored on DelegateSocket
     * instances.
     */
    fun clear() {
        socketHolder.close()
    }

    override fun createSocket(): Socket? {
        var socket: Socket? = null
        // Every Throwable is swallowed. Null comes back if opening failed, but a socket that
        // opened is returned even if protecting it then failed.
        try {
            socket = SocketChannel.open().socket()
            protect(socket!!)
        } catch (e: Throwable) {
        }
        return socket
    }

    override fun createSocket(host: String, port: Int): Socket {
        val socket = DelegateSocket(host, port)
        protect(socket)
        return socket
    }

    override fun createSocket(address: InetAddress, port: Int): Socket {
        val socket = DelegateSocket(address, port)
        protect(socket)
        return socket
    }

    override fun createSocket(
        host: String,
        port: Int,
        clientAddress: InetAddress,
        clientPort: Int,
    ): Socket {
        val socket = DelegateSocket(host, port, clientAddress, clientPort)
        protect(socket)
        return socket
    }

    override fun createSocket(
        address: InetAddress,
        port: Int,
        clientAddress: InetAddress,
        clientPort: Int,
    ): Socket {
        val socket = DelegateSocket(address, port, clientAddress, clientPort)
        protect(socket)
        return socket
    }
}
