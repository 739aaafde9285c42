/*
 * Holds one language's complete set of on-screen text for the TV interface as a single immutable
 * value, grouped by screen: pairing, home status and server slots, settings, manual entry, and
 * error messages.
 */
package com.ixsato.core

/**
 * Every property is a required constructor parameter with no default, so adding a string forces
 * every construction site to supply it; as a data class, equality and copy work field by field.
 */
data class TvCopy(
    val language: String,
    val pairTitle: String,
    val pairLead: String,
    val pairWait: String,
    val pairManual: String,
    val pairRetry: String,
    val homeConnect: String,
    val homeDisconnect: String,
    val homeConnected: String,
    val homeDisconnected: String,
    val homeConnecting: String,
    val homeSwitching: String,
    val homePaused: String,
    val homeServer: String,
    val homeLatency: String,
    val homeExpiry: String,
    val homeServers: String,
    val slotRussiaPrimary: String,
    val slotRussiaBackup: String,
    val slotUae: String,
    val slotGermany: String,
    val settings: String,
    val autoFailover: String,
    val autoFailoverHint: String,
    val smartSplit: String,
    val smartSplitHint: String,
    val languageLabel: String,
    val repair: String,
    val logout: String,
    val manualTitle: String,
    val manualLead: String,
    val manualSave: String,
    val back: String,
    val errPair: String,
    val errSub: String,
    val errEmpty: String,
    val errInvalid: String,
    val errNoServer: String,
    val errCore: String,
    val errDevice: String,
    val latencyDown: String,
    val expiryUnknown: String,
)
