/*
 * Draws the app's four television screens: pairing, manual entry, home and settings. They are
 * stateless Compose functions: every value shown comes in as a parameter, and every button only
 * invokes a callback, so the caller owns the state and the navigation. Each screen creates one
 * FocusRequester, gives it to a single TvSurface and requests focus from a LaunchedEffect, so the
 * remote's cursor starts on a useful button. Texts come from the TvCopy passed in. The helpers at
 * the end turn server entries, latency maps and error codes into display strings.
 */
package com.ixsato.tv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixsato.core.PairTicket
import com.ixsato.core.TvCopy
import com.ixsato.core.VlessServer
import com.ixsato.core.displayDate
import com.ixsato.core.quickLabel
import com.ixsato.core.quickSlot
import com.ixsato.tv.vpn.TunnelPhase

/**
 * Shows a pairing code with its QR image while a ticket exists, or a waiting or failure line while
 * it does not; Retry and Manual are always offered at the bottom.
 */
@Composable
fun PairingScreen(
    copy: TvCopy,
    ticket: PairTicket?,
    waiting: Boolean,
    hint: String?,
    onRetry: () -> Unit,
    onManual: () -> Unit,
) {
    // Attached only to the Manual button, so the effect at the end of this function can move the
    // remote's focus there.
    val manualFocus = remember { FocusRequester() }
    Column(
        Modifier.fillMaxSize().padding(36.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column {
            Text(copy.pairTitle, color = paper, fontSize = 36.sp, fontWeight = FontWeight.SemiBold)
            Text(copy.pairLead, color = muted, fontSize = 18.sp, modifier = Modifier.padding(top = 8.dp).widthIn(max = 720.dp))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(36.dp), verticalAlignment = Alignment.CenterVertically) {
            // A non-null ticket means a code is ready: its qrUrl feeds the QR image and its code
            // is printed large beside it.
            if (ticket != null) {
                QrCode(ticket.qrUrl)
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(ticket.code, color = accent, fontSize = 56.sp, fontWeight = FontWeight.Bold)
                    Text(copy.pairWait, color = muted, fontSize = 18.sp)
                    hint?.let { Text(it, color = accent, fontSize = 18.sp) }
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Without a ticket, waiting decides between the waiting text and the pairing
                    // error, so waiting = false with no ticket shows errPair; the hint still
                    // appears under either line.
                    Text(if (waiting) copy.pairWait else copy.errPair, color = paper, fontSize = 22.sp)
                    hint?.let { Text(it, color = accent, fontSize = 18.sp) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TvSurface(onClick = onRetry) { color ->
                Text(copy.pairRetry, color = color, fontSize = 18.sp)
            }
            TvSurface(onClick = onManual, focusRequester = manualFocus) { color ->
                Text(copy.pairManual, color = color, fontSize = 18.sp)
            }
        }
    }
    // Keyed on the code rather than the ticket object, so focus jumps to Manual each time a
    // different code arrives and not on other recompositions; when the ticket is null no focus is
    // requested.
    LaunchedEffect(ticket?.code) { if (ticket != null) manualFocus.requestFocus() }
}

@Composable
fun ManualScreen(
    copy: TvCopy,
    value: String,
    error: String?,
    onChange: (String) -> Unit,
    onSave: () -> Unit,
    onBack: () -> Unit,
) {
    val saveFocus = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().padding(36.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Text(copy.manualTitle, color = paper, fontSize = 36.sp, fontWeight = FontWeight.SemiBold)
        Text(copy.manualLead, color = muted, fontSize = 18.sp)
        val style = TextStyle(color = paper, fontSize = 20.sp)
        // The field is controlled: it displays value and sends every edit to onChange, so the text
        // only changes when the caller passes the new string back.
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            textStyle = style,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = paper,
                unfocusedTextColor = paper,
                cursorColor = accent,
                focusedBorderColor = accent,
                unfocusedBorderColor = muted,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // The error line is shown only when error is non-null, and sits between the field and the
        // buttons.
        error?.let { Text(it, color = accent, fontSize = 18.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TvSurface(onClick = onSave, primary = true, focusRequester = saveFocus) { color ->
                Text(copy.manualSave, color = color, fontSize = 20.sp)
            }
            TvSurface(onClick = onBack) { color ->
                Text(copy.back, color = color, fontSize = 20.sp)
            }
        }
    }
    // Keyed on Unit, so Save is focused once when the screen enters composition and not again
    // after each keystroke.
    LaunchedEffect(Unit) { saveFocus.requestFocus() }
}

@Composable
fun HomeScreen(
    copy: TvCopy,
    phase: TunnelPhase,
    serverName: String,
    expiry: String?,
    servers: List<VlessServer>,
    selectedId: String?,
    latency: Map<String, Long?>,
    errorMessage: String?,
    onPower: () -> Unit,
    onSelect: (String) -> Unit,
    onSettings: () -> Unit,
) {
    val powerFocus = remember { FocusRequester() }
    // SWITCHING and PAUSED count as connected, so the power button offers Disconnect; CONNECTING,
    // IDLE and ERROR all offer Connect.
    val connected = phase == TunnelPhase.CONNECTED || phase == TunnelPhase.SWITCHING || phase == TunnelPhase.PAUSED
    val headline = when (phase) {
        TunnelPhase.CONNECTED -> copy.homeConnected
        TunnelPhase.CONNECTING -> copy.homeConnecting
        TunnelPhase.SWITCHING -> copy.homeSwitching
        TunnelPhase.PAUSED -> copy.homePaused
        TunnelPhase.IDLE -> copy.homeDisconnected
        // An error phase shows the caller's message and falls back to errCore when that message is
        // null.
        TunnelPhase.ERROR -> errorMessage ?: copy.errCore
    }
    // If selectedId is null or matches no server, selected is null and the name line falls back to
    // serverName.
    val selected = servers.firstOrNull { it.id == selectedId }
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("HALIX VPN", color = accent, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            TvSurface(onClick = onSettings) { color -> Text(copy.settings, color = color, fontSize = 18.sp) }
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(headline, color = paper, fontSize = 22.sp, textAlign = TextAlign.Center)
            Text(selected?.let { serverTitle(copy, it) } ?: serverName, color = paper, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
            // A blank result from displayDate(expiry) is replaced by expiryUnknown, so a missing
            // date never leaves an empty label.
            Text(
                "${copy.homeLatency}: ${latencyLabel(copy, latency, selectedId)}   ·   ${copy.homeExpiry}: ${displayDate(expiry).ifBlank { copy.expiryUnknown }}",
                color = muted,
                fontSize = 16.sp,
                modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
            )
            // Clipped to a 168 dp circle and drawn with primary styling, as the screen's main
            // action.
            TvSurface(onClick = onPower, modifier = Modifier.size(168.dp).clip(CircleShape), primary = true, focusRequester = powerFocus) { color ->
                Text(
                    if (connected) copy.homeDisconnect else copy.homeConnect,
                    color = color,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(copy.homeServers, color = muted, fontSize = 16.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                servers.forEach { item ->
                    val active = item.id == selectedId
                    // The selected server is drawn primary, and weight(1f) splits the row width
                    // equally, so with four servers each tile gets a quarter of the width minus
                    // the spacing.
                    TvSurface(
                        onClick = { onSelect(item.id) },
                        primary = active,
                        modifier = Modifier.weight(1f).height(72.dp),
                    ) { color ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(serverTitle(copy, item), color = color, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center, maxLines = 2)
                            Text(latencyLabel(copy, latency, item.id), color = color.copy(alpha = 0.75f), fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
    // Keyed on phase, so every state change, for example CONNECTING to CONNECTED, puts focus back
    // on the power button even if the user had moved to a server tile.
    LaunchedEffect(phase) { powerFocus.requestFocus() }
}

@Composable
fun SettingsScreen(
    copy: TvCopy,
    auto: Boolean,
    split: Boolean,
    language: String,
    onAuto: (Boolean) -> Unit,
    onSplit: (Boolean) -> Unit,
    onLanguage: (String) -> Unit,
    onRepair: () -> Unit,
    onBack: () -> Unit,
) {
    val splitFocus = remember { FocusRequester() }
    Column(Modifier.fillMaxSize().padding(36.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(copy.settings, color = paper, fontSize = 36.sp, fontWeight = FontWeight.SemiBold)
        // Each toggle passes the negated current value to its callback; the displayed ON/OFF only
        // changes once the caller recomposes with the new flag.
        TvSurface(onClick = { onSplit(!split) }, modifier = Modifier.fillMaxWidth(), focusRequester = splitFocus) { color ->
            Column {
                Text("${copy.smartSplit}  ·  ${if (split) "ON" else "OFF"}", color = color, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(copy.smartSplitHint, color = color.copy(alpha = 0.8f), fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
        TvSurface(onClick = { onAuto(!auto) }, modifier = Modifier.fillMaxWidth()) { color ->
            Column {
                Text("${copy.autoFailover}  ·  ${if (auto) "ON" else "OFF"}", color = color, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                Text(copy.autoFailoverHint, color = color.copy(alpha = 0.8f), fontSize = 16.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
        Text(copy.languageLabel, color = muted, fontSize = 16.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The button whose code equals language is drawn primary; a language outside these
            // three highlights none of them.
            listOf("ru", "en", "ar").forEach { code ->
                TvSurface(onClick = { onLanguage(code) }, primary = language == code) { color ->
                    Text(code.uppercase(), color = color, fontSize = 20.sp)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TvSurface(onClick = onRepair) { color -> Text(copy.repair, color = color, fontSize = 18.sp) }
            TvSurface(onClick = onBack) { color -> Text(copy.back, color = color, fontSize = 18.sp) }
        }
    }
    // Focus starts on the split toggle once, when the screen is first composed.
    LaunchedEffect(Unit) { splitFocus.requestFocus() }
}

/**
 * A server with a quickSlot gets the localized quick label for that slot; any other server shows
 * its own name.
 */
private fun serverTitle(copy: TvCopy, server: VlessServer): String {
    val slot = quickSlot(server) ?: return server.name
    return quickLabel(copy, slot)
}

/**
 * Tells three cases apart by the map's contents. With latency {"a" to 42, "b" to null}, id "a"
 * gives "42 ms" and "b" gives latencyDown. A missing id such as "c", or a null id, gives
 * expiryUnknown, the same text used for an unknown expiry.
 */
private fun latencyLabel(copy: TvCopy, latency: Map<String, Long?>, id: String?): String {
    if (id == null || !latency.containsKey(id)) return copy.expiryUnknown
    val ms = latency[id]
    return if (ms == null) copy.latencyDown else "$ms ms"
}

/**
 * Maps an error code to localized text or null. Both null and the empty string give null. The
 * codes "pair", "pair-failed" and "expired" share errPair, and any unrecognized code falls back to
 * errSub.
 */
fun messageFor(copy: TvCopy, code: String?): String? = when (code) {
    null -> null
    "core" -> copy.errCore
    "pair" -> copy.errPair
    "pair-failed", "expired" -> copy.errPair
    "invalid-subscription" -> copy.errInvalid
    "empty-subscription" -> copy.errEmpty
    "device-limit" -> copy.errDevice
    "fetch-failed" -> copy.errSub
    "" -> null
    else -> copy.errSub
}
