/*
 * Builds the Xray-core JSON config that IxsaToService hands to the core with the tun descriptor: the
 * tun inbound, one VLESS outbound for the selected server with its transport and security, direct
 * and block outbounds, DNS, and routing that keeps private addresses off the proxy and, with smart
 * split, Russian sites and addresses too.
 */
package com.ixsato.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Xray config for [server]. With [smartSplit] true, `geosite:category-ru` and `geoip:ru` (from the
 * geosite.dat and geoip.dat files XrayRuntime copies) go direct; with it false they go through
 * the proxy like everything but private and LAN addresses.
 */
fun buildXrayConfig(server: VlessServer, smartSplit: Boolean): String {
    val rules = JSONArray().put(directRule("ip", "geoip:private"))
    if (smartSplit) {
        rules.put(directRule("domain", "geosite:category-ru"))
        rules.put(directRule("ip", "geoip:ru"))
    }
    return JSONObject()
        .put("log", JSONObject().put("loglevel", "warning"))
        .put("dns", JSONObject().put("servers", JSONArray().put("1.1.1.1").put("8.8.8.8")))
        .put(
            "inbounds",
            JSONArray().put(
                JSONObject()
                    .put("tag", "tun-in")
                    .put("protocol", "tun")
                    .put("settings", JSONObject().put("name", "xray0").put("mtu", 1500))
                    // Tun traffic arrives as addresses: sniffing recovers its domain for the geosite rule.
                    .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls").put("quic"))),
            ),
        )
        .put(
            "outbounds",
            JSONArray()
                .put(proxyOutbound(server))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                .put(JSONObject().put("tag", "block").put("protocol", "blackhole")),
        )
        .put("routing", JSONObject().put("domainStrategy", "IPIfNonMatch").put("rules", rules))
        .toString()
}

/** A routing rule sending what matches [field] = [value] to the direct outbound. */
private fun directRule(field: String, value: String): JSONObject =
    JSONObject().put("type", "field").put(field, JSONArray().put(value)).put("outboundTag", "direct")

private fun proxyOutbound(server: VlessServer): JSONObject {
    val user = JSONObject().put("id", server.uuid).put("encryption", server.encryption).put("flow", server.flow)
    val node = JSONObject().put("address", server.host).put("port", server.port).put("users", JSONArray().put(user))
    // Each transport reads its own settings object, named after the network: wsSettings, grpcSettings...
    val transport = when (server.type) {
        "ws", "httpupgrade" -> JSONObject().put("path", server.path).put("host", server.hostHeader)
        "xhttp", "splithttp" -> JSONObject().put("path", server.path).put("host", server.hostHeader).put("mode", server.mode)
        "grpc" -> JSONObject().put("serviceName", server.path).put("multiMode", server.mode == "multi")
        else -> JSONObject().put("header", JSONObject().put("type", server.headerType))
    }
    val stream = JSONObject()
        .put("network", server.type)
        .put("security", server.security)
        .put("${server.type}Settings", transport)
    when (server.security) {
        "tls" -> stream.put("tlsSettings", JSONObject().put("serverName", server.sni).put("fingerprint", server.fp))
        "reality" -> stream.put(
            "realitySettings",
            JSONObject()
                .put("serverName", server.sni)
                .put("fingerprint", server.fp)
                .put("publicKey", server.pbk)
                .put("shortId", server.sid)
                .put("spiderX", server.spx),
        )
    }
    return JSONObject()
        .put("tag", "proxy")
        .put("protocol", "vless")
        .put("settings", JSONObject().put("vnext", JSONArray().put(node)))
        .put("streamSettings", stream)
}
