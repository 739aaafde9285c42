package com.ixsato.core

/** One server as seen by the failover logic. */
data class FailoverCandidate(val id: String, val latencyMs: Long?)
