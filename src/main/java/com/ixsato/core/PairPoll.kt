/*
 * The outcome of one pairing poll: still waiting, linked with subscription details, or failed.
 */
package com.ixsato.core

sealed class PairPoll {
    data object Pending : PairPoll()
    data class Linked(val subscriptionUrl: String, val expiresAt: String) : PairPoll()
    data class Failed(val reason: String) : PairPoll()
}
