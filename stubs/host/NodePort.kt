/*
 * Stand-in for a VPN node's TCP port on loopback (the nodes named in panel-subscriptions.txt): it
 * accepts connections and drops them, which is all the latency probe asks of a node.
 */
package com.ixsato.stubs

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class NodePort(port: Int) : Closeable {
    private val socket = ServerSocket(port, 50, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                try {
                    socket.accept().close()
                } catch (_: IOException) {
                }
            }
        }
    }

    override fun close() = socket.close()
}
