/*
 * Times a plain TCP connect to a server's host and port on the IO dispatcher, returning whole
 * milliseconds or null on any failure, including a connect that runs past 3 seconds.
 */
package com.ixsato.tv.vpn

import com.ixsato.core.VlessServer

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Measure round trip to a VLESS host via a plain TCP connect.
 *
 * Returns the time in milliseconds, or null when the host can't be
 * reached within 3 seconds.
 */
suspend fun probeLatency(server: VlessServer): Long? = withContext(Dispatchers.IO) {
    val start = System.nanoTime()
    try {
        Socket().use { it.connect(InetSocketAddress(server.host, server.port), 3_000) }
        (System.nanoTime() - start) / 1_000_000
    } catch (_: Exception) {
        null
    }
}
