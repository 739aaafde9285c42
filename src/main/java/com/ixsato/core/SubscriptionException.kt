package com.ixsato.core

/** A failure carrying a stable, locale-independent [code]; the UI maps it to a message. */
class SubscriptionException(val code: String) : Exception(code)
