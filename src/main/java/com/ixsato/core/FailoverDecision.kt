/*
 * Possible results of one failover check: healthy, hold with a strike count, switch to a server,
 * pause, or restart.
 */
package com.ixsato.core

sealed class FailoverDecision {
    data object Healthy : FailoverDecision()
    data class Hold(val strikes: Int) : FailoverDecision()
    data class Switch(val serverId: String) : FailoverDecision()
    data class Pause(val strikes: Int) : FailoverDecision()
    data object Restart : FailoverDecision()
}
