/*
 * Stand-in for the tun device, which Robolectric doesn't have: its VpnService.Builder can't parse
 * numeric addresses (InetAddress.parseNumericAddress is Android's own) and its establish() returns
 * null. This shadow takes the calls of IxsaToService.openTunnel that the host can't run, and
 * establishes a real ParcelFileDescriptor (a file) standing in for the tun.
 * Registered for every Robolectric run in robolectric.properties.
 */
package com.ixsato.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)
}
