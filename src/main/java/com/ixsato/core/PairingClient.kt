package com.ixsato.core

import org.json.JSONObject

/**
 * Links this TV to an account through a one-time code: [create] requests a code and a QR
 * URL, and [poll] returns the subscription URL once the code has been confirmed.
 *
 * Talks to `POST /api/v1/tv/pair` and `GET /api/v1/tv/pair/{code}` over the injectable
 * [HttpTransport].
 */
class PairingClient(
    private val transport: HttpTransport,
    private val apiBase: String = "https://sample-panel.example",
) {
    fun create(): PairTicket {
        val result = transport.exchange(
            "POST",
            apiBase + "/api/v1/tv/pair",
            "{}",
            emptyMap(),
        )
        if (result.status !in 200..299) throw SubscriptionException("pair-failed")
        val body = JSONObject(result.body)
        return PairTicket(
            code = body.getString("code"),
            qrUrl = body.getString("qr_url"),
            expiresIn = body.getInt("expires_in"),
        )
    }

    fun poll(code: String): PairPoll {
        val result = try {
            transport.exchange(
                "GET",
                apiBase + "/api/v1/tv/pair/" + encodePath(code),
                null,
                emptyMap(),
            )
        } catch (_: Exception) {
            // Network errors are reported as a failed poll instead of being thrown.
            return PairPoll.Failed("network")
        }
        if (result.status == 404) return PairPoll.Failed("expired")
        if (result.status !in 200..299) return PairPoll.Failed("http")
        val body = JSONObject(result.body)
        return when (body.optString("status")) {
            "pending" -> PairPoll.Pending
            "linked" -> PairPoll.Linked(
                subscriptionUrl = body.getString("subscription_url"),
                expiresAt = body.optString("expires_at"),
            )
            else -> PairPoll.Failed("status")
        }
    }
}
