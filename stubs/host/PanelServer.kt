/*
 * Stand-in for the panel (pairing API and subscription server) and for the Telegram bot that confirms
 * a pairing code, neither of which can be had here. It serves on loopback with the JDK's HttpServer and
 * takes its subscriptions from stubs/host/panel-subscriptions.txt:
 *   POST /api/v1/tv/pair         a fresh code, its qr_url (the bot's Start below) and expires_in
 *   GET  /api/v1/tv/pair/{code}  pending, or linked with subscription_url and expires_at; 404 when the
 *                                code is unknown or past its expiry
 *   GET  /bot/start/{code}       the bot's Start: links the code to ?token=..., else the first subscription
 *   GET  /sub/{token}            the token's vless:// lines in base64 with Subscription-Userinfo expire=;
 *                                403 "Device limit" for a new X-HWID past the token's limit; 404 unknown
 */
package com.ixsato.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

class PanelServer(
    dataFile: File = File("stubs/host/panel-subscriptions.txt"),
    private val codeTtlSeconds: Long = 300,
) {
    private class Subscription(val expire: Long, val deviceLimit: Int) {
        val links = mutableListOf<String>()
        val devices = mutableSetOf<String>()
    }

    private class Code(val expiresAt: Long, var token: String? = null)

    private val subscriptions = LinkedHashMap<String, Subscription>()
    private val codes = HashMap<String, Code>()
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The panel's origin, the value for the app's `halix.api` setting. */
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        var current: Subscription? = null
        for (line in dataFile.readLines().map { it.trim() }) {
            if (line.startsWith("token ")) {
                val (token, expire, limit) = line.removePrefix("token ").trim().split(Regex("\\s+"))
                current = Subscription(expire.toLong(), limit.toInt()).also { subscriptions[token] = it }
            } else if (line.startsWith("vless://")) {
                current?.links?.add(line)
            }
        }
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val last = path.substringAfterLast('/')
        when {
            exchange.requestMethod == "POST" && path == "/api/v1/tv/pair" -> {
                val code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
                codes[code] = Code(now() + codeTtlSeconds)
                val body = JSONObject().put("code", code).put("qr_url", "$base/bot/start/$code").put("expires_in", codeTtlSeconds)
                reply(exchange, 200, body.toString(), "application/json")
            }
            path.startsWith("/api/v1/tv/pair/") -> {
                val code = liveCode(last) ?: return reply(exchange, 404, "Unknown or expired code")
                val token = code.token
                val body = if (token == null) {
                    JSONObject().put("status", "pending")
                } else {
                    JSONObject()
                        .put("status", "linked")
                        .put("subscription_url", "$base/sub/$token")
                        .put("expires_at", Instant.ofEpochSecond(subscriptions.getValue(token).expire).toString())
                }
                reply(exchange, 200, body.toString(), "application/json")
            }
            path.startsWith("/bot/start/") -> {
                val code = liveCode(last) ?: return reply(exchange, 404, "Unknown or expired code")
                val wanted = exchange.requestURI.query?.substringAfter("token=", "")?.ifEmpty { null }
                val token = wanted ?: subscriptions.keys.first()
                if (token !in subscriptions) return reply(exchange, 404, "Unknown subscription")
                code.token = token
                reply(exchange, 200, "This TV is linked to $token.")
            }
            path.startsWith("/sub/") -> {
                val subscription = subscriptions[last] ?: return reply(exchange, 404, "Unknown subscription")
                val device = exchange.requestHeaders.getFirst("X-HWID")
                if (device != null && device !in subscription.devices) {
                    if (subscription.devices.size >= subscription.deviceLimit) {
                        return reply(exchange, 403, "Device limit reached")
                    }
                    subscription.devices.add(device)
                }
                exchange.responseHeaders.add(
                    "Subscription-Userinfo",
                    "upload=0; download=0; total=0; expire=${subscription.expire}",
                )
                val body = Base64.getEncoder().encodeToString(subscription.links.joinToString("\n").toByteArray())
                reply(exchange, 200, body)
            }
            else -> reply(exchange, 404, "Not found")
        }
    }

    private fun liveCode(code: String): Code? = codes[code]?.takeIf { now() < it.expiresAt }

    private fun now() = System.currentTimeMillis() / 1000

    private fun reply(exchange: HttpExchange, status: Int, body: String, type: String = "text/plain") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
