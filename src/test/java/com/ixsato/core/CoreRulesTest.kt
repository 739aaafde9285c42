/*
 * Exercises the core rules without Android: subscription decoding and its JSON round trip, the
 * Xray config, UTC expiry dates, the subscription loader's error codes, quick slots and their
 * order, failover decisions and error texts. Loader tests go through a fake HttpTransport that
 * records every URL it is asked for and answers each request with one fixed status, body and
 * headers. Most server tests derive their links from the single reality link, changing only the
 * transport and name.
 */
package com.ixsato.core

import com.ixsato.tv.ui.messageFor
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreRulesTest {
    /**
     * Carries no type parameter, so it parses as tcp, and no encryption, so it parses as "none",
     * as the assertions on it show.
     */
    private val reality = "vless://11111111-2222-3333-4444-555555555555@203.0.113.7:443?security=reality&sni=www.example.com" +
        "&fp=chrome&pbk=PUBKEY&sid=ab12&spx=%2F&flow=xtls-rprx-vision#%F0%9F%87%A9%F0%9F%87%AA%20Germany"
    private val ws = "vless://aaaaaaaa-2222-3333-4444-555555555555@cdn.example.org:8443?type=ws&security=tls&path=%2Fws" +
        "&host=front.example.org&sni=cdn.example.org&fp=firefox#Russia%20Backup"

    /**
     * A negative status makes every exchange throw IOException, which is how the tests produce a
     * network failure; URLs are recorded before the throw, so failed requests still count.
     */
    private class Transport(val status: Int = 200, val body: String = "", val headers: Map<String, List<String>> = emptyMap()) : HttpTransport {
        val urls = mutableListOf<String>()
        override fun exchange(method: String, url: String, body: String?, headers: Map<String, String>): HttpResult {
            urls.add(url)
            if (status < 0) throw java.io.IOException("down")
            return HttpResult(status, this.body, this.headers)
        }
    }

    private fun server(name: String, type: String = "tcp") = parseVless(reality.substringBefore('#') + "&type=$type#$name")

    /**
     * Yields null when load succeeds, else the SubscriptionException code; the default transport
     * answers 200 with an empty body.
     */
    private fun loadError(input: String, transport: Transport = Transport()) =
        try { SubscriptionLoader(transport, "http://panel").load(input); null } catch (e: SubscriptionException) { e.code }

    @Test fun subscriptionDecodesDistinctServersAndSurvivesJson() {
        // The reality link appears twice and line endings mix \n and \r\n, so the expected size of
        // 2 requires the repeat to be dropped and CRLF to split like LF.
        val body = Base64.getEncoder().encodeToString("$reality\n$ws\r\n$reality\n".toByteArray())
        val servers = decodeSubscription(body)
        assertEquals(2, servers.size)
        val (r, w) = servers
        assertEquals(listOf("🇩🇪 Germany", "203.0.113.7", 443, "reality", "tcp", "www.example.com", "PUBKEY", "ab12", "/", "xtls-rprx-vision"),
            listOf(r.name, r.host, r.port, r.security, r.type, r.sni, r.pbk, r.sid, r.spx, r.flow))
        // The ws link has no encryption parameter, yet "none" is expected, so that default holds
        // for every transport.
        assertEquals(listOf("ws", "tls", "/ws", "front.example.org", "firefox", "none"), listOf(w.type, w.security, w.path, w.hostHeader, w.fp, w.encryption))
        assertEquals(serverId(r), r.id)
        // Equality of the data classes after the round trip means every field, id included, must
        // survive serversToJson.
        assertEquals(servers, serversFromJson(serversToJson(servers)))
    }

    @Test fun xrayConfigCarriesTheServerAndSplitsOnlyWhenAsked() {
        // Plain, not base64, text is passed here, so decodeSubscription must accept raw links as
        // well.
        val (r, w) = decodeSubscription("$reality\n$ws")
        val config = JSONObject(buildXrayConfig(r, true))
        assertEquals("tun", config.getJSONArray("inbounds").getJSONObject(0).getString("protocol"))
        val outbounds = config.getJSONArray("outbounds")
        // The order proxy, direct, block is fixed, so tests and routing can find outbounds by
        // index.
        assertEquals(listOf("proxy", "direct", "block"), (0 until 3).map { outbounds.getJSONObject(it).getString("tag") })
        assertEquals("freedom", outbounds.getJSONObject(1).getString("protocol"))
        val proxy = outbounds.getJSONObject(0)
        val node = proxy.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        val user = node.getJSONArray("users").getJSONObject(0)
        assertEquals(listOf("203.0.113.7", 443, r.uuid, "xtls-rprx-vision", "none"),
            listOf(node.get("address"), node.get("port"), user.get("id"), user.get("flow"), user.get("encryption")))
        val stream = proxy.getJSONObject("streamSettings")
        val realitySettings = stream.getJSONObject("realitySettings")
        assertEquals(listOf("tcp", "reality", "www.example.com", "chrome", "PUBKEY", "ab12", "/"),
            listOf(stream.get("network"), stream.get("security")) + listOf("serverName", "fingerprint", "publicKey", "shortId", "spiderX").map { realitySettings.get(it) })
        // With type ws, the path and hostHeader land in wsSettings, and sni and fp land in
        // tlsSettings.
        val wsStream = JSONObject(buildXrayConfig(w, false)).getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings")
        assertEquals(listOf("ws", "tls", "/ws", "front.example.org", "cdn.example.org", "firefox"),
            listOf(wsStream.get("network"), wsStream.get("security"), wsStream.getJSONObject("wsSettings").get("path"),
                wsStream.getJSONObject("wsSettings").get("host"), wsStream.getJSONObject("tlsSettings").get("serverName"),
                wsStream.getJSONObject("tlsSettings").get("fingerprint")))
        assertFalse(wsStream.has("realitySettings"))
        val split = buildXrayConfig(r, true)
        val plain = buildXrayConfig(r, false)
        // Checked as substrings of the whole JSON text, so the geo names must not appear anywhere
        // in the config without smart split.
        for (rule in listOf("geosite:category-ru", "geoip:ru")) {
            assertTrue(rule in split)
            assertFalse(rule in plain)
        }
        // Private addresses go direct whatever smartSplit is.
        assertTrue("geoip:private" in plain)
    }

    @Test fun expiryIsTheUtcDateOfTheExpireValue() {
        assertEquals("1970-01-01", formatUtcDate(0))
        // 951_868_799 is one second before 2000-03-01 00:00 UTC (951_868_800), so the leap day
        // must be counted.
        assertEquals("2000-02-29", formatUtcDate(951_868_799))
        // A negative epoch value must round down to the previous day, not toward zero.
        assertEquals("1969-12-31", formatUtcDate(-1))
        assertEquals("2027-06-30", expiryFromUserinfo("upload=0; download=0; expire=1814313600"))
        // expire=0 means no expiry date at all, not 1970-01-01.
        assertNull(expiryFromUserinfo("upload=0; expire=0"))
        assertEquals("2027-06-30", displayDate("2027-06-30T00:00:00Z"))
    }

    @Test fun shortKeyIsFetchedAndOtherTextIsInvalid() {
        val transport = Transport(body = reality, headers = mapOf("Subscription-Userinfo" to listOf("expire=1814313600")))
        // A bare key is fetched as the loader's base plus /sub/ and the key, as the recorded URL
        // shows.
        val bundle = SubscriptionLoader(transport, "http://panel").load("tv-demo_5k2p9x")
        assertEquals(listOf("http://panel/sub/tv-demo_5k2p9x"), transport.urls)
        assertEquals("2027-06-30", bundle.expiresAt)
        for (input in listOf("no such key", "short", "ftp://panel/sub/key")) assertEquals("invalid-subscription", loadError(input, transport))
        // Still one recorded URL: each invalid input is rejected before any request is made.
        assertEquals(1, transport.urls.size)
    }

    @Test fun loaderErrorCodes() {
        assertEquals("empty-subscription", loadError("  "))
        assertEquals("invalid-subscription", loadError("vless://no-port@host"))
        // A thrown IOException and an error status both map to fetch-failed.
        assertEquals("fetch-failed", loadError("http://panel/sub/x", Transport(500)))
        assertEquals("fetch-failed", loadError("http://panel/sub/x", Transport(-1)))
        assertEquals("fetch-failed", loadError("http://panel/sub/x", Transport(403, "Forbidden")))
        // A 403 becomes device-limit only with this body; a 403 with any other body stays
        // fetch-failed.
        assertEquals("device-limit", loadError("http://panel/sub/x", Transport(403, "Device limit reached")))
        assertEquals("invalid-subscription", loadError("http://panel/sub/x", Transport(200, "no links here")))
    }

    @Test fun slotsComeFromNamesAndFixTheOrder() {
        val expected = mapOf(
            "Russia" to QuickServer.RUSSIA_PRIMARY, "Россия основной" to QuickServer.RUSSIA_PRIMARY, "ru-msk-1" to QuickServer.RUSSIA_PRIMARY,
            "🇷🇺 Backup" to QuickServer.RUSSIA_BACKUP, "Россия резерв" to QuickServer.RUSSIA_BACKUP,
            "UAE" to QuickServer.UAE, "ОАЭ" to QuickServer.UAE, "🇦🇪 Dubai" to QuickServer.UAE,
            "Germany" to QuickServer.GERMANY, "Германия" to QuickServer.GERMANY, "🇩🇪 Berlin" to QuickServer.GERMANY,
        )
        for ((name, slot) in expected) assertEquals(name, slot, quickSlot(server(name.replace(" ", "%20"))))
        // A name that alone means Russia primary is put in the backup slot once the transport is
        // ws, unless the name says Primary.
        assertEquals(QuickServer.RUSSIA_BACKUP, quickSlot(server("Russia", "ws")))
        assertEquals(QuickServer.RUSSIA_PRIMARY, quickSlot(server("Russia%20Primary", "ws")))
        assertNull(quickSlot(server("Netherlands")))
        val names = listOf("Netherlands", "Germany", "Russia%20Backup", "UAE", "Russia")
        // Slotted servers come first, in slot order, and unslotted ones follow.
        assertEquals(listOf("Russia", "Russia Backup", "UAE", "Germany", "Netherlands"), orderedServers(names.map { server(it) }).map { it.name })
    }

    @Test fun failoverDecisions() {
        // A null latency marks a candidate that did not answer the probe.
        val others = listOf(FailoverCandidate("slow", 90), FailoverCandidate("down", null), FailoverCandidate("fast", 20))
        assertEquals(FailoverDecision.Healthy, nextFailover(1, true, true, others))
        // Switch on the same arguments with a first value of 1 shows that a first failure is held
        // once before switching.
        assertEquals(FailoverDecision.Hold(1), nextFailover(0, false, true, others))
        // Of the answering candidates the lowest latency wins; "down" is never chosen.
        assertEquals(FailoverDecision.Switch("fast"), nextFailover(1, false, true, others))
        assertEquals(FailoverDecision.Restart, nextFailover(1, true, false, others))
        // With no answering candidate there is nothing to switch to, so a pause is returned
        // instead.
        assertEquals(FailoverDecision.Pause(2), nextFailover(1, false, true, listOf(FailoverCandidate("down", null))))
    }

    @Test fun errorCodesBecomeText() {
        val en = copyFor("en")
        assertNull(messageFor(en, null))
        assertNull(messageFor(en, ""))
        assertEquals(en.errPair, messageFor(en, "expired"))
        assertEquals(en.errDevice, messageFor(en, "device-limit"))
        assertEquals(en.errInvalid, messageFor(en, "invalid-subscription"))
        // Unknown codes fall back to the generic subscription text.
        assertEquals(en.errSub, messageFor(en, "anything-else"))
        // An unsupported language gets the Russian copy.
        assertEquals(copyFor("ru"), copyFor("de"))
    }
}
