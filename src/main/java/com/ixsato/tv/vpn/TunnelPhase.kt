/*
 * Phases the service publishes through TunnelHub as the tunnel changes.
 */
package com.ixsato.tv.vpn

enum class TunnelPhase { IDLE, CONNECTING, CONNECTED, SWITCHING, PAUSED, ERROR }
