/*
 * Shared constants for the service endpoint, request identity, polling intervals and failover
 * behaviour.
 */
package com.ixsato.core

object HalixDefaults {
    const val API_BASE = "https://vpn-service.example"
    const val USER_AGENT = "ExampleVPN-TV/1.0"

    const val WATCH_INTERVAL_MS = 15_000L
    const val PAIR_POLL_MS = 3_000L
    const val FAILOVER_STRIKES = 2
    const val AUTO_FAILOVER = true
    const val SMART_SPLIT = true
}
