/*
 * Hosts the Compose UI and only connects once the system VPN consent is in place. The UI gets
 * requestVpn as a callback. It calls VpnService.prepare and either connects at once or launches
 * the consent dialog. That dialog's result callback connects only on RESULT_OK, so both paths end
 * in the same model.connect().
 */
package com.ixsato.tv

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.ixsato.core.copyFor
import com.ixsato.core.orderedServers
import com.ixsato.tv.ui.HomeScreen
import com.ixsato.tv.ui.ManualScreen
import com.ixsato.tv.ui.PairingScreen
import com.ixsato.tv.ui.SettingsScreen
import com.ixsato.tv.ui.ink
import com.ixsato.tv.ui.messageFor
import com.ixsato.tv.vpn.TunnelHub
import com.ixsato.tv.vpn.TunnelPhase

class MainActivity : ComponentActivity() {
    private val model: HalixModel by viewModels()
    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * as registerForActivityResult requires.
     */
    private val vpnPermission: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // The system grants the VPN with RESULT_OK; anything else leaves it disconnected.
            if (result.resultCode == RESULT_OK) model.connect()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { HalixApp(model, ::requestVpn) }
    }

    private fun requestVpn() {
        val intent = VpnService.prepare(this)
        // A null intent means permission was already granted earlier.
        if (intent == null) model.connect() else vpnPermission.launch(intent)
    }
}

/**
 * Renders the app's whole TV interface from state held in a HalixModel, redrawn whenever that
 * state changes. The current route picks one of four screens, and the chosen language sets both
 * the display text and the layout direction. Each screen shows values from the model and sends
 * user actions back to model methods. The home screen also reads live tunnel status from the
 * shared TunnelHub object. Connecting is handed to the caller through onRequestVpn, while
 * disconnecting goes straight to the model.
 *
 * Route and language are collected at the top, so a change to either redraws the whole tree with
 * new text and direction.
 */
@Composable
private fun HalixApp(model: HalixModel, onRequestVpn: () -> Unit) {
    val route by model.route.collectAsState()
    val language by model.language.collectAsState()
    val copy = copyFor(language)
    // Only the exact code "ar" switches to right-to-left. Every other value, including unknown
    // ones, stays left-to-right, and every screen below inherits this direction.
    val direction = if (language == "ar") LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        Box(Modifier.fillMaxSize().background(ink), contentAlignment = Alignment.TopStart) {
            // Each branch collects its own flows, so a screen's state is watched only while that
            // screen is on display.
            when (route) {
                Route.PAIR -> {
                    val ticket by model.ticket.collectAsState()
                    val busy by model.busy.collectAsState()
                    val error by model.error.collectAsState()
                    // The raw error passes through messageFor with the current copy, so switching
                    // language also translates a message already on screen.
                    PairingScreen(
                        copy = copy,
                        ticket = ticket,
                        waiting = busy,
                        hint = messageFor(copy, error),
                        onRetry = { model.startPairing() },
                        onManual = model::openManual,
                    )
                }

                Route.MANUAL -> {
                    val manual by model.manual.collectAsState()
                    val error by model.error.collectAsState()
                    ManualScreen(
                        copy = copy,
                        value = manual,
                        error = messageFor(copy, error),
                        onChange = model::updateManual,
                        onSave = { model.saveManual() },
                        onBack = model::backHome,
                    )
                }

                Route.HOME -> {
                    // Phase, server name, latency and detail come from TunnelHub rather than the
                    // model, so this screen follows the live tunnel state.
                    val phase by TunnelHub.phase.collectAsState()
                    val serverName by TunnelHub.serverName.collectAsState()
                    val hubSelected by TunnelHub.selectedId.collectAsState()
                    val selected by model.selectedId.collectAsState()
                    val servers by model.servers.collectAsState()
                    val expiry by model.expiresAt.collectAsState()
                    val latency by TunnelHub.latency.collectAsState()
                    val detail by TunnelHub.detail.collectAsState()
                    // The hub's selection wins whenever it is set. For example, if hubSelected is
                    // null and the model holds "de1", "de1" is highlighted. The toggle starts a
                    // connection only from IDLE or ERROR. Any other phase, such as one still
                    // connecting, disconnects instead.
                    HomeScreen(
                        copy = copy,
                        phase = phase,
                        serverName = serverName,
                        expiry = expiry,
                        servers = orderedServers(servers),
                        selectedId = hubSelected ?: selected,
                        latency = latency,
                        errorMessage = messageFor(copy, detail),
                        onPower = {
                            if (phase == TunnelPhase.IDLE || phase == TunnelPhase.ERROR) onRequestVpn() else model.disconnect()
                        },
                        onSelect = model::select,
                        onSettings = model::openSettings,
                    )
                }

                // A language change made here goes through setLanguage and reaches the top-level
                // language value, which redraws every screen.
                Route.SETTINGS -> {
                    val auto by model.auto.collectAsState()
                    val smart by model.smartSplit.collectAsState()
                    SettingsScreen(
                        copy = copy,
                        auto = auto,
                        split = smart,
                        language = language,
                        onAuto = model::setAuto,
                        onSplit = model::setSmartSplit,
                        onLanguage = model::setLanguage,
                        onRepair = model::logout,
                        onBack = model::backHome,
                    )
                }
            }
        }
    }
}
