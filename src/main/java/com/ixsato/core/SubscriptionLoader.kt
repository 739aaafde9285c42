package com.ixsato.core

import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Fetches/decodes a subscription over the injectable [HttpTransport].
 *
 * @param apiBase the panel origin, used to build `/sub/<token>` for a bare token.
 */
class SubscriptionLoader(
    private val transport: HttpTransport,
    private val apiBase: String = "https://sample-panel.example",
) {
    fun load(input: String, headers: Map<String, String> = emptyMap()): SubscriptionBundle {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) throw SubscriptionException("empty-subscription")

        if (trimmed.contains("vless://")) {
            val nodes = decodeSubscription(trimmed)
            if (nodes.isEmpty()) throw SubscriptionException("invalid-subscription")
            return SubscriptionBundle(nodes, null)
        }
        val looksLikeUrl = trimmed.startsWith("http://") || trimmed.startsWith("https://")
        if (!looksLikeUrl) {
            // Inline decoding is tried before the token match, so input that decodes is never
            // fetched as a token.
            val inline = decodeSubscription(trimmed)
            if (inline.isNotEmpty()) return SubscriptionBundle(inline, null)
            // TOKEN needs eight or more letters, digits, underscores or hyphens; for example,
            // abc12345 becomes apiBase/sub/abc12345.
            if (TOKEN.matches(trimmed)) {
                return fetch(apiBase + "/sub/" + trimmed, headers)
            }
            throw SubscriptionException("invalid-subscription")
        }
        return fetch(trimmed, headers)
    }

    @Throws(SubscriptionException::class, IOException::class, NoSuchAlgorithmException::class)
    private fun fetch(url: String, headers: Map<String, String>): SubscriptionBundle {
        val result = try {
            // With Map plus, the fixed Accept and User-Agent values replace any caller header with
            // the same key.
            transport.exchange("GET", url, null, headers + mapOf(
                "Accept" to "text/plain",
                "User-Agent" to "SampleClient-TV/1.0",
            ))
        } catch (_: Exception) {
            throw SubscriptionException("fetch-failed")
        }
        // Only a 403 whose body mentions Device limit gets its own code; any other 403 ends as
        // fetch-failed.
        if (result.status == 403 && result.body.contains("Device limit", ignoreCase = true)) {
            throw SubscriptionException("device-limit")
        }
        if (result.status !in 200..299) throw SubscriptionException("fetch-failed")
        val nodes = decodeSubscription(result.body)
        if (nodes.isEmpty()) throw SubscriptionException("invalid-subscription")
        // The expiry, if any, is read from the Subscription-Userinfo response header.
        return SubscriptionBundle(nodes, expiryFromUserinfo(result.header("subscription-userinfo")))
    }
}
