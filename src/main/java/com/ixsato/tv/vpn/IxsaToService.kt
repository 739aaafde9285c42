/*
 * Runs the device VPN as a foreground service. A start command picks a stored server, builds the
 * tun interface, hands its descriptor to the xray runtime and starts a watchdog coroutine.
 * openTunnel, stopTunnel and the watchdog share the tun descriptor, the active server and the
 * watch job, and every state change is written to TunnelHub. The watchdog loops only while active
 * is non-null, so any path that clears active also ends it. A disconnect action, a revocation or
 * destruction all go through stopTunnel to the idle phase.
 */
package com.ixsato.tv.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.ixsato.core.FailoverCandidate
import com.ixsato.core.FailoverDecision
import com.ixsato.core.HalixDefaults
import com.ixsato.core.VlessServer
import com.ixsato.core.buildXrayConfig
import com.ixsato.core.copyFor
import com.ixsato.core.nextFailover
import com.ixsato.core.preferredServer
import com.ixsato.tv.MainActivity
import com.ixsato.tv.data.SessionStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The VPN itself.
 *
 * Opens the tun interface, runs xray on it and publishes its state through
 * [TunnelHub]. While connected, a watchdog probes the servers every 15s and
 * applies the failover decision.
 */
class IxsaToService : VpnService() {

    /**
     * SupervisorJob keeps one failed child from cancelling the others; onDestroy cancels the whole
     * scope, which ends the watchdog too.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val store by lazy { SessionStore(this) }
    private val runtime by lazy { XrayRuntime(this) }

    private var tun: ParcelFileDescriptor? = null
    /**
     * Set only after xray starts on the current tun, and cleared by every stop or failed start;
     * the watchdog loop tests it.
     */
    @Volatile private var active: VlessServer? = null
    private var watch: Job? = null
    /** Set by stopTunnel and cleared by a connect command, so a start still on its way after a stop opens nothing. */
    @Volatile private var stopped = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, or one without an action, is treated as a connect request.
        val action = intent?.action ?: ACTION_CONNECT
        if (action == ACTION_DISCONNECT) {
            stopTunnel(TunnelPhase.IDLE)
            stopSelf()
            return START_NOT_STICKY
        }
        // The notification goes up before the connection work is launched, showing the connecting
        // text in the stored language until openTunnel replaces it with the server name.
        promoteForeground(copyFor(store.language()).homeConnecting)
        stopped = false
        scope.launch { connectSelected() }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Android takes the tunnel away (user revoked in settings or a
        // competing VPN came up). We drop our own state cleanly.
        stopTunnel(TunnelPhase.IDLE)
        stopSelf()
    }

    override fun onDestroy() {
        stopTunnel(TunnelPhase.IDLE)
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun connectSelected() {
        val servers = store.servers()
        // When preferredServer yields nothing, the service reports an error with detail core and
        // never opens a tunnel.
        val target = preferredServer(servers, store.selectedId())
        if (target == null) {
            stopTunnel(TunnelPhase.ERROR, "core")
            return
        }
        store.setSelected(target.id)
        openTunnel(target, TunnelPhase.CONNECTING)
        // The watchdog starts even if openTunnel failed, but its loop exits at once because active
        // stays null.
        watch(servers)
    }

    // openTunnel and stopTunnel run on the IO and main threads and hold the service's lock, so a
    // stop never lands halfway through an open.
    @Synchronized
    private fun openTunnel(server: VlessServer, phase: TunnelPhase) {
        if (stopped) return
        TunnelHub.phase.value = phase
        TunnelHub.serverName.value = server.name
        TunnelHub.selectedId.value = server.id
        TunnelHub.detail.value = null
        // The previous runtime and tun are released first, so a restart or switch replaces the
        // tunnel instead of stacking a second one.
        runtime.stop()
        closeTun()

        val builder = Builder()
            .setSession("HALIX VPN")
            .setMtu(1500)
            .addAddress("10.10.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
        // IPv6 is optional: failures are logged and the tunnel stays IPv4-only.
        try {
            builder.addAddress("fd00:10:10::2", 64)
            builder.addRoute("::", 0)
        } catch (e: Exception) {
            Log.w(TAG, "ipv6", e)
        }
        try {
            // Excluding this app keeps its own sockets, such as the watchdog's latency probes,
            // outside the tunnel; a failure is only logged.
            builder.addDisallowedApplication(packageName)
        } catch (e: Exception) { Log.w(TAG, "disallow self", e) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        // establish returns null when the VPN permission is not granted; the phase then falls back
        // to idle with no error detail, and active is cleared so the watchdog ends.
        val established = builder.establish()
        if (established == null) {
            active = null
            TunnelHub.phase.value = TunnelPhase.IDLE
            return
        }
        tun = established

        try {
            val config = buildXrayConfig(server, store.smartSplitTunneling())
            runtime.start(config, established.fd)
            // active is set only after xray starts, which is what lets the watchdog loop run.
            active = server
            TunnelHub.phase.value = TunnelPhase.CONNECTED
            promoteForeground(server.name)
        } catch (e: Exception) {
            Log.e(TAG, "xray start", e)
            // On a start failure the new tun is torn down too, leaving no half-open tunnel, only
            // an error phase with detail core.
            runtime.stop()
            closeTun()
            active = null
            TunnelHub.phase.value = TunnelPhase.ERROR
            TunnelHub.detail.value = "core"
        }
    }

    private fun watch(initialServers: List<VlessServer>) {
        watch?.cancel()
        watch = scope.launch {
            var servers = initialServers
            var streak = 0
            while (isActive && active != null) {
                delay(HalixDefaults.WATCH_INTERVAL_MS)
                // Re-read every cycle because a switch replaces active with the alternate server.
                val server = active ?: return@launch
                val fresh = store.servers()
                // An empty stored list keeps the previous one, so probing never runs on nothing.
                if (fresh.isNotEmpty()) servers = fresh

                val samples = mutableMapOf<String, Long?>()
                // Probes run one after another, each up to the 3 second timeout, so four
                // unreachable servers stretch a cycle to about 15 + 4 × 3 = 27 seconds; a null
                // sample marks an unreachable server.
                for (s in servers) samples[s.id] = probeLatency(s)
                TunnelHub.latency.value = samples

                val running = runtime.running
                // With auto failover off, only a stopped runtime ends the tunnel; latency is still
                // published and strikes never build up.
                if (!store.autoFailover()) {
                    if (!running) {
                        stopTunnel(TunnelPhase.ERROR, "core")
                        break
                    }
                    streak = 0
                    continue
                }

                // Candidates are all other servers with their fresh samples; the current server's
                // own reachability is passed to nextFailover separately.
                val candidates = servers
                    .filter { it.id != server.id }
                    .map { FailoverCandidate(it.id, samples[it.id]) }
                // streak carries the strike count between cycles: Hold and Pause keep the count
                // nextFailover returns, while Healthy, Restart and Switch reset it to zero.
                when (val decision = nextFailover(streak, samples[server.id] != null, running, candidates)) {
                    FailoverDecision.Healthy -> {
                        if (TunnelHub.phase.value != TunnelPhase.CONNECTED) {
                            TunnelHub.phase.value = TunnelPhase.CONNECTED
                        }
                        streak = 0
                    }
                    is FailoverDecision.Hold -> streak = decision.strikes
                    is FailoverDecision.Pause -> {
                        streak = decision.strikes
                        TunnelHub.phase.value = TunnelPhase.PAUSED
                    }
                    FailoverDecision.Restart -> {
                        // If rebuilding on the same server fails, active becomes null and the loop
                        // ends.
                        openTunnel(server, TunnelPhase.SWITCHING)
                        streak = 0
                    }
                    is FailoverDecision.Switch -> {
                        // A decision naming a server no longer in the list switches nothing but
                        // still resets the strikes.
                        val alternate = servers.firstOrNull { it.id == decision.serverId }
                        if (alternate != null) {
                            TunnelHub.phase.value = TunnelPhase.SWITCHING
                            store.setSelected(alternate.id)
                            openTunnel(alternate, TunnelPhase.SWITCHING)
                        }
                        streak = 0
                    }
                }
            }
        }
    }

    @Synchronized
    private fun stopTunnel(phase: TunnelPhase, detail: String? = null) {
        // When called from the watchdog itself this cancels its own job, so the caller breaks
        // right after.
        stopped = true
        watch?.cancel()
        watch = null
        runtime.stop()
        closeTun()
        active = null
        TunnelHub.phase.value = phase
        TunnelHub.detail.value = detail
        // Only the idle phase clears the server name and the tunnel's selection, so an error still
        // shows which server failed, while after a disconnect HOME highlights the model's selection.
        if (phase == TunnelPhase.IDLE) {
            TunnelHub.serverName.value = ""
            TunnelHub.selectedId.value = null
        }
    }

    private fun closeTun() {
        // Close errors are ignored and tun is cleared either way, so repeated calls are harmless.
        try { tun?.close() } catch (_: Exception) {}
        tun = null
    }

    private fun promoteForeground(serverName: String) {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "HALIX VPN", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val intent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("HALIX VPN")
            .setContentText(serverName)
            .setSmallIcon(com.ixsato.tv.R.drawable.ic_stat)
            .setContentIntent(intent)
            .setOngoing(true)
            .build()
        // From Android 14 a foreground service type must be given; reusing NOTIFICATION_ID makes
        // each call update the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            @Suppress("InlinedApi")
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        const val ACTION_CONNECT = "com.ixsato.tv.CONNECT"
        const val ACTION_DISCONNECT = "com.ixsato.tv.DISCONNECT"
        private const val CHANNEL = "halix-vpn"
        private const val NOTIFICATION_ID = 7
        private const val TAG = "IxsaTo"
    }
}
