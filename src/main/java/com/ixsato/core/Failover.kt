/*
 * Maps one probe result and the running strike count to a decision; the count inside Hold is the
 * strikes value for the next call.
 */
package com.ixsato.core

/**
 * Pure state machine for server failover. One failed probe is never a death
 * sentence; [HalixDefaults.FAILOVER_STRIKES] consecutive misses are.
 */
fun nextFailover(
    strikes: Int,
    activeReachable: Boolean,
    engineAlive: Boolean,
    candidates: List<FailoverCandidate>,
): FailoverDecision {
    if (activeReachable && engineAlive) return FailoverDecision.Healthy
    val next = strikes + 1
    // With the threshold at 2, a first miss from 0 gives Hold(1), and the next miss acts.
    if (next < HalixDefaults.FAILOVER_STRIKES) return FailoverDecision.Hold(next)
    // The active server is up but the engine is down: the engine needs an
    // explicit restart, not another server.
    if (activeReachable) return FailoverDecision.Restart
    // Drops candidates without a non-negative latency; the lowest latency wins, and the first one
    // wins on ties.
    val best = candidates
        .filter { it.latencyMs != null && it.latencyMs >= 0 }
        .minByOrNull { it.latencyMs!! }
    return if (best != null) FailoverDecision.Switch(best.id)
    else FailoverDecision.Pause(HalixDefaults.FAILOVER_STRIKES)
}
