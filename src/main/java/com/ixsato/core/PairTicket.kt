/*
 * A pairing ticket holding its code, QR link and an expiry value.
 */
package com.ixsato.core

data class PairTicket(val code: String, val qrUrl: String, val expiresIn: Int)
