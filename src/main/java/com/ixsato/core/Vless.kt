package com.ixsato.core

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Stable ID: first 16 hex chars of a SHA-256 over the server's connection fields. */
fun serverId(server: VlessServer): String {
    // Name, uri, sni and the reality keys are not hashed, so links differing only in those get the
    // same id, and decodeSubscription keeps just the first.
    val material = "${server.uuid}|${server.host}|${server.port}|" +
        "${server.type}|${server.flow}|${server.path}|${server.security}"
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(material.toByteArray(Charsets.UTF_8))
    // Each byte becomes two lowercase hex digits, so 16 characters cover the first 8 digest bytes.
    return digest.joinToString("") { "%02x".format(it) }.take(16)
}

fun parseVless(uri: String): VlessServer {
    val trimmed = uri.trim()
    val parsed = try {
        URI(trimmed)
    } catch (e: Exception) {
        // parseVless does not catch its own errors; decodeSubscription skips a line that throws,
        // as it does other junk lines.
        throw SubscriptionException("invalid-subscription")
    }
    // A missing scheme is null here, and the nullable equals returns false for it, so the link is
    // rejected.
    if (!parsed.scheme.equals("vless", ignoreCase = true)) {
        throw SubscriptionException("invalid-subscription")
    }
    val uuid = decodeComponent(parsed.userInfo ?: "")
    // Brackets around an IPv6 literal are stripped, so [::1] is stored as ::1.
    val host = (parsed.host ?: "").removePrefix("[").removeSuffix("]")
    // URI reports -1 when no port is given, so a link without an explicit port fails the range
    // check below.
    val port = parsed.port
    if (uuid.isEmpty() || host.isEmpty() || port !in 1..65535) {
        throw SubscriptionException("invalid-subscription")
    }

    val params = queryMap(parsed.rawQuery ?: "")
    // With no fragment, host example.com and port 443 give the name example.com:443.
    val name = fragmentName(parsed.rawFragment).ifEmpty { "$host:$port" }
    // Only reality and tls are kept; any other value, or none given, becomes none.
    val security = params["security"]?.lowercase()?.takeIf { it == "reality" || it == "tls" } ?: "none"
    val server = VlessServer(
        id = "",
        name = name,
        uri = trimmed,
        uuid = uuid,
        host = host,
        port = port,
        encryption = params["encryption"] ?: "none",
        flow = params["flow"] ?: "",
        security = security,
        type = (params["type"] ?: "tcp").lowercase(),
        sni = params["sni"] ?: params["serverName"] ?: "",
        fp = params["fp"] ?: params["fingerprint"] ?: "chrome",
        pbk = params["pbk"] ?: params["publicKey"] ?: "",
        sid = params["sid"] ?: params["shortId"] ?: "",
        spx = params["spx"] ?: params["spiderX"] ?: "",
        path = params["path"] ?: "",
        hostHeader = params["host"] ?: "",
        mode = params["mode"] ?: "",
        headerType = params["headerType"] ?: "none",
    )
    // The id hashes the other fields, so it is computed from the finished record and set with
    // copy.
    return server.copy(id = serverId(server))
}

/**
 * Parse a subscription body (plain URI list or base64 blob).
 */
fun decodeSubscription(input: String): List<VlessServer> {
    var raw = input.trim()
    if (raw.isEmpty()) return emptyList()
    if (!raw.contains("vless://")) {
        raw = decodeBase64Payload(raw) ?: return emptyList()
    }
    val seen = mutableSetOf<String>()
    val servers = mutableListOf<VlessServer>()
    // CRLF endings produce empty pieces between the two separators, and the check below skips
    // them.
    for (line in raw.split('\n', '\r')) {
        val entry = line.trim()
        if (entry.isEmpty() || entry.startsWith("#") || entry.startsWith("//")) continue
        if (!entry.lowercase().startsWith("vless://")) continue
        val server = try { parseVless(entry) } catch (_: SubscriptionException) { continue }
        // add returns false for an id already seen, so the first occurrence wins.
        if (seen.add(server.id)) servers.add(server)
    }
    return servers
}

fun serversToJson(servers: List<VlessServer>): String {
    val array = JSONArray()
    for (s in servers) {
        array.put(
            JSONObject()
                .put("id", s.id)
                .put("name", s.name)
                .put("uri", s.uri)
                .put("uuid", s.uuid)
                .put("host", s.host)
                .put("port", s.port)
                .put("encryption", s.encryption)
                .put("flow", s.flow)
                .put("security", s.security)
                .put("type", s.type)
                .put("sni", s.sni)
                .put("fp", s.fp)
                .put("pbk", s.pbk)
                .put("sid", s.sid)
                .put("spx", s.spx)
                .put("path", s.path)
                .put("hostHeader", s.hostHeader)
                .put("mode", s.mode)
                .put("headerType", s.headerType),
        )
    }
    return array.toString()
}

fun serversFromJson(json: String): List<VlessServer> {
    if (json.isBlank()) return emptyList()
    // Malformed JSON throws here, and getString or getInt throw when a required key is missing.
    val array = JSONArray(json)
    val out = ArrayList<VlessServer>(array.length())
    for (i in 0 until array.length()) {
        val o = array.getJSONObject(i)
        out.add(
            VlessServer(
                id = o.getString("id"),
                name = o.getString("name"),
                uri = o.getString("uri"),
                uuid = o.getString("uuid"),
                host = o.getString("host"),
                port = o.getInt("port"),
                encryption = o.optString("encryption", "none"),
                flow = o.optString("flow"),
                security = o.optString("security", "none"),
                type = o.optString("type", "tcp"),
                sni = o.optString("sni"),
                fp = o.optString("fp", "chrome"),
                pbk = o.optString("pbk"),
                sid = o.optString("sid"),
                spx = o.optString("spx"),
                path = o.optString("path"),
                hostHeader = o.optString("hostHeader"),
                mode = o.optString("mode"),
                headerType = o.optString("headerType", "none"),
            ),
        )
    }
    return out
}

private fun queryMap(raw: String): Map<String, String> {
    if (raw.isEmpty()) return emptyMap()
    val map = mutableMapOf<String, String>()
    // A later duplicate key overwrites an earlier one, and a part without = maps its key to an
    // empty value.
    for (part in raw.split("&")) {
        if (part.isEmpty()) continue
        val eq = part.indexOf("=")
        val key = decodeComponent(if (eq >= 0) part.substring(0, eq) else part)
        val value = decodeComponent(if (eq >= 0) part.substring(eq + 1) else "")
        if (key.isNotEmpty()) map[key] = value
    }
    return map
}

private fun fragmentName(raw: String?): String {
    if (raw.isNullOrEmpty()) return ""
    return decodeComponent(raw).trim()
}

private fun decodeComponent(value: String): String =
    try {
        // URLDecoder uses form decoding, so + becomes a space; on a malformed escape the raw text
        // is kept.
        URLDecoder.decode(value, Charsets.UTF_8.name())
    } catch (e: Exception) {
        value
    }

private fun decodeBase64Payload(input: String): String? {
    val compact = input.replace(Regex("\\s+"), "")
    // At least 16 characters from the standard or URL-safe alphabet are required, with at most two
    // trailing = signs.
    if (compact.length < 16 || !compact.matches(Regex("^[A-Za-z0-9+/_-]+={0,2}$"))) return null
    val standard = compact.replace('-', '+').replace('_', '/')
    val padded = if (standard.length % 4 != 0) {
        // For example, a 10-character payload has remainder 2, so two = signs are appended.
        standard + "=".repeat((4 - standard.length % 4) % 4)
    } else {
        standard
    }
    val decoded = try {
        String(Base64.getDecoder().decode(padded), Charsets.UTF_8)
    } catch (e: Exception) {
        return null
    }
    return if (decoded.contains("vless://")) decoded else null
}
