/*
 * Holds tunnel state as process-wide state flows that the VPN service writes; the latency map is
 * keyed by server id.
 */
package com.ixsato.tv.vpn

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide state of the tunnel. The service writes, the screens read.
 */
object TunnelHub {
    val phase = MutableStateFlow(TunnelPhase.IDLE)
    val serverName = MutableStateFlow("")
    val selectedId = MutableStateFlow<String?>(null)
    val detail = MutableStateFlow<String?>(null)
    val latency = MutableStateFlow<Map<String, Long?>>(emptyMap())
}
