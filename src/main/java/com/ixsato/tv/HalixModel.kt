/*
 * Holds the TV app's screen route and subscription state in state flows seeded from SessionStore;
 * screens observe these flows and call its methods. Pairing creates a ticket and polls it every 3
 * seconds until it is linked. A linked URL or manual entry goes through accept, which loads the
 * subscription, saves it, picks a server and switches to HOME. Connect and disconnect only send
 * intents to IxsaToService, and tunnel phase and latency are shared through TunnelHub.
 */
package com.ixsato.tv

import android.app.Application
import android.content.Intent
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixsato.core.HalixDefaults
import com.ixsato.core.JvmHttpTransport
import com.ixsato.core.PairPoll
import com.ixsato.core.PairTicket
import com.ixsato.core.PairingClient
import com.ixsato.core.SubscriptionException
import com.ixsato.core.SubscriptionLoader
import com.ixsato.core.preferredServer
import com.ixsato.tv.data.SessionStore
import com.ixsato.tv.vpn.IxsaToService
import com.ixsato.tv.vpn.TunnelHub
import com.ixsato.tv.vpn.TunnelPhase
import com.ixsato.tv.vpn.probeLatency
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * App-wide state for the TV app. Routes between pairing, home, manual entry
 * and settings, owns the pairing poll loop, the server list/selection, the
 * per-server latency probe, and Connect/Disconnect orchestration.
 */
class HalixModel(app: Application) : AndroidViewModel(app) {
    private val store = SessionStore(app)
    private val transport = JvmHttpTransport()
    /** The panel's origin: the JVM property `halix.api` when set, else [HalixDefaults.API_BASE]. */
    private val apiBase = System.getProperty("halix.api", HalixDefaults.API_BASE)
    private val pairing = PairingClient(transport, apiBase)
    private val loader = SubscriptionLoader(transport, apiBase)
    /**
     * Keeps the running pairing coroutine so startPairing can cancel it before launching another,
     * leaving at most one poll loop alive.
     */
    private var pollJob: Job? = null

    /**
     * The first screen depends only on whether a subscription is stored: HOME if it is, PAIR
     * otherwise.
     */
    val route = MutableStateFlow(if (store.hasSubscription()) Route.HOME else Route.PAIR)
    val language = MutableStateFlow(store.language())
    val auto = MutableStateFlow(store.autoFailover())
    val smartSplit = MutableStateFlow(store.smartSplitTunneling())
    val servers = MutableStateFlow(store.servers())
    val selectedId = MutableStateFlow<String?>(store.selectedId())
    val expiresAt = MutableStateFlow<String?>(store.expiresAt())
    val ticket = MutableStateFlow<PairTicket?>(null)
    val error = MutableStateFlow<String?>(null)
    val manual = MutableStateFlow("")
    val busy = MutableStateFlow(false)

    init {
        // With a stored subscription the server list is reloaded in the background; without one,
        // pairing starts at once.
        if (store.hasSubscription()) viewModelScope.launch { refresh() } else startPairing()
        // Light per-server latency polling so the list shows live ping.
        viewModelScope.launch {
            while (isActive) {
                // Latency is only probed on HOME while the tunnel is IDLE, so probes never run
                // while a tunnel is up or starting.
                if (route.value == Route.HOME && TunnelHub.phase.value == TunnelPhase.IDLE) publishLatency()
                delay(HalixDefaults.WATCH_INTERVAL_MS)
            }
        }
    }

    // ---- pairing ----

    fun startPairing() {
        pollJob?.cancel()
        error.value = null
        busy.value = true
        pollJob = viewModelScope.launch {
            val ticket = try {
                withContext(Dispatchers.IO) { pairing.create() }
            } catch (e: Exception) {
                // If ticket creation fails, the job ends with error key "pair" and busy cleared,
                // and no polling starts.
                error.value = "pair"
                busy.value = false
                return@launch
            }
            this@HalixModel.ticket.value = ticket
            busy.value = false
            // The loop ends as soon as the route leaves PAIR, for example after openManual, and
            // backHome restarts pairing when it returns to PAIR with no loop running.
            while (isActive && route.value == Route.PAIR) {
                val result = withContext(Dispatchers.IO) { pairing.poll(ticket.code) }
                when (result) {
                    is PairPoll.Linked -> {
                        // accept runs inside this coroutine, so polling stops whether or not the
                        // link loads successfully.
                        accept(result.subscriptionUrl, result.expiresAt)
                        return@launch
                    }
                    is PairPoll.Failed -> {
                        // An "expired" failure only sets the error; polling continues with the
                        // same code every 3 seconds, and other reasons are retried silently.
                        if (result.reason == "expired") error.value = "expired"
                        delay(HalixDefaults.PAIR_POLL_MS)
                    }
                    PairPoll.Pending -> delay(HalixDefaults.PAIR_POLL_MS)
                }
            }
        }
    }

    // ---- navigation ----

    fun openManual() { error.value = null; route.value = Route.MANUAL }
    fun openSettings() { route.value = Route.SETTINGS }
    fun backHome() {
        route.value = if (store.hasSubscription()) Route.HOME else Route.PAIR
        if (route.value == Route.PAIR && pollJob?.isActive != true) startPairing()
    }
    fun updateManual(value: String) { manual.value = value }
    /**
     * Manual entry passes no hinted expiry, so the stored expiry comes only from the loaded
     * bundle.
     */
    fun saveManual() { viewModelScope.launch { busy.value = true; error.value = null; accept(manual.value.trim(), null); busy.value = false } }

    fun setLanguage(code: String) { store.setLanguage(code); language.value = code }
    fun setAuto(enabled: Boolean) { store.setAuto(enabled); auto.value = enabled }
    fun setSmartSplit(enabled: Boolean) {
        store.setSmartSplitTunneling(enabled)
        smartSplit.value = enabled
        // A tunnel that is running or starting is restarted so the new split setting takes effect;
        // IDLE and ERROR are left alone.
        if (TunnelHub.phase.value != TunnelPhase.IDLE && TunnelHub.phase.value != TunnelPhase.ERROR) connect()
    }

    // ---- server selection & connection ----

    fun select(id: String) {
        selectedId.value = id
        store.setSelected(id)
        // Live switch while connected: restart the tunnel onto the new node.
        if (TunnelHub.phase.value != TunnelPhase.IDLE) connect()
    }

    fun connect() {
        val app = getApplication<Application>()
        val intent = Intent(app, IxsaToService::class.java).setAction(IxsaToService.ACTION_CONNECT)
        // API 26 and newer need startForegroundService to start the service from the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) app.startForegroundService(intent) else app.startService(intent)
    }

    fun disconnect() {
        val app = getApplication<Application>()
        app.startService(Intent(app, IxsaToService::class.java).setAction(IxsaToService.ACTION_DISCONNECT))
    }

    /** Sign out: stop the tunnel, wipe credentials, return to the pair screen. */
    fun logout() {
        disconnect()
        store.clear()
        servers.value = emptyList()
        selectedId.value = null
        expiresAt.value = null
        ticket.value = null
        manual.value = ""
        error.value = null
        // After clear, the split flag is read back from the store, so it shows the store's
        // default.
        smartSplit.value = store.smartSplitTunneling()
        route.value = Route.PAIR
        startPairing()
    }

    // ---- loading helpers ----

    private suspend fun refresh() {
        val url = store.subscriptionUrl() ?: return
        try {
            val bundle = withContext(Dispatchers.IO) { loader.load(url, deviceHeaders()) }
            // When the bundle has no expiry, the previously stored expiry is kept.
            store.save(url, bundle.servers, bundle.expiresAt ?: store.expiresAt())
            servers.value = bundle.servers
            expiresAt.value = store.expiresAt()
            // The selection changes only if preferredServer finds a match; this update is not
            // written back to the store.
            if (preferredServer(bundle.servers, selectedId.value) != null) {
                selectedId.value = preferredServer(bundle.servers, selectedId.value)?.id
            }
        } catch (e: Exception) {
        }
    }

    private suspend fun accept(input: String, hintedExpiry: String?) {
        if (input.isBlank()) { error.value = "empty-subscription"; return }
        val bundle = try {
            withContext(Dispatchers.IO) { loader.load(input, deviceHeaders()) }
        } catch (e: SubscriptionException) {
            error.value = e.code
            return
        } catch (e: Exception) {
            error.value = "fetch-failed"
            return
        }
        if (bundle.servers.isEmpty()) { error.value = "invalid-subscription"; return }

        // The input itself is stored as the URL, whether a link, a bare token or an inline link
        // list, so a later refresh reloads what was entered.
        store.save(input, bundle.servers, bundle.expiresAt ?: hintedExpiry)
        servers.value = bundle.servers
        expiresAt.value = store.expiresAt()
        // The preferred server is picked with no prior preference, so a fresh link always resets
        // the selection.
        preferredServer(bundle.servers, null)?.let { selectedId.value = it.id; store.setSelected(it.id) }
        route.value = Route.HOME
        publishLatency()
    }

    private suspend fun publishLatency() {
        val current = servers.value
        if (current.isEmpty()) return
        // Servers are probed in list order, and the complete map replaces TunnelHub.latency in one
        // assignment.
        TunnelHub.latency.value = current.associate { it.id to probeLatency(it) }
    }

    /**
     * These headers go with every subscription load and identify the device by the store's hwid.
     */
    private fun deviceHeaders(): Map<String, String> = mapOf(
        "X-HWID" to store.hwid(),
        "X-Device-OS" to "android-tv",
        "X-Device-Model" to "Android TV",
    )
}
