/*
 * Stand-in for the tun device, which Robolectric doesn't have: its VpnService.Builder can't parse
 * numeric addresses (InetAddress.parseNumericAddress is Android's own) and its establish() returns
 * null. This shadow takes the calls IxsaToService.openTunnel makes, keeps the interface's addresses,
 * routes and DNS servers, and establishes a real ParcelFileDescriptor standing in for the tun.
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

    /** The interface as configured: "address/prefix", "route/prefix" and "dns address" entries. */
    val config = mutableListOf<String>()

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = add("$address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = add("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = add("dns $address")

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = add("disallow $packageName")

    @Implementation
    fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null).apply { deleteOnExit() }, ParcelFileDescriptor.MODE_READ_WRITE)

    private fun add(entry: String): VpnService.Builder {
        config.add(entry)
        return builder
    }
}
