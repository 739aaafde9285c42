package com.ixsato.core

/** A subscription's servers plus its expiry date, or `null`. */
data class SubscriptionBundle(
    val servers: List<VlessServer>,
    val expiresAt: String?,
)
