/*
 * Runs the app's user flows under Robolectric: MainActivity and its Compose screens, with a
 * PanelServer on loopback whose base URL goes into the halix.api system property and NodePort
 * listeners on the ports that servers' links name. Started-service intents are not run by
 * Robolectric, so runServices hands each one to a single IxsaToService controller. TunnelHub state
 * and ShadowVpnService outlive a test, so setUp resets them, and tearDown closes services,
 * activities, node ports and the panel in that order. Texts are found through the Russian copy,
 * which a fresh start shows.
 */
package com.ixsato.tv

import android.app.Notification
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.ixsato.core.copyFor
import com.ixsato.core.decodeSubscription
import com.ixsato.stubs.NodePort
import com.ixsato.stubs.PanelServer
import com.ixsato.stubs.screen
import com.ixsato.tv.data.SessionStore
import com.ixsato.tv.vpn.IxsaToService
import com.ixsato.tv.vpn.TunnelHub
import com.ixsato.tv.vpn.TunnelPhase
import java.net.URL
import libv2ray.CoreController
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** The jobs as a user runs them: MainActivity, HalixModel and IxsaToService against the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * The rule sets no content: activities come from Robolectric, and the rule only reads their
     * Compose trees.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ru = copyFor("ru")
    private lateinit var panel: PanelServer
    private val nodes = mutableListOf<NodePort>()
    private val activities = mutableListOf<ActivityController<MainActivity>>()
    private var service: ServiceController<IxsaToService>? = null
    /**
     * Built on the test's Application, so it reads what the app stored in that run.
     */
    private val store by lazy { SessionStore(RuntimeEnvironment.getApplication()) }

    @Before fun setUp() {
        // Robolectric makes a new Application for each test, but this factory keeps the first one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        panel = PanelServer()
        System.setProperty("halix.api", panel.base)
        // TunnelHub is shared, static state that would otherwise carry one test's tunnel into the
        // next.
        TunnelHub.phase.value = TunnelPhase.IDLE
        TunnelHub.selectedId.value = null
        TunnelHub.latency.value = emptyMap()
        // A null prepare result tells the app that VPN consent is already given, so no consent
        // screen opens.
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun tearDown() {
        service?.destroy()
        activities.forEach { it.pause().stop().destroy() }
        nodes.forEach { it.close() }
        panel.stop()
    }

    /**
     * Also drops the controller from the list so that tearDown does not destroy it a second time.
     */
    private fun finish(activity: ActivityController<MainActivity>) = activity.pause().stop().destroy().also { activities.remove(activity) }
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { activities.add(it) }
    private fun count(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().size
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(20_000) { count(text, substring) > 0 }
    private fun click(text: String) = waitFor(text).also { compose.onNodeWithText(text).performClick() }
    /**
     * Advances the main looper's clock, running posted work due within that time, such as the 3 s
     * wait between pairing polls.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Takes the last match because a selected slot's label shows up twice.
     */
    private fun left(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().last().boundsInRoot.left
    private fun node(port: Int) = NodePort(port).also { nodes.add(it) }
    /**
     * Servers are told apart by the loopback port in their link.
     */
    private fun serverOn(port: Int) = store.servers().first { it.port == port }

    /** Types [key] on the manual screen and saves it. */
    private fun enterKey(key: String) {
        // Only the manual screen's key field takes text input, so the matcher finds exactly one
        // node.
        compose.onNode(hasSetTextAction()).performTextReplacement(key)
        click(ru.manualSave)
    }

    /** From a fresh start to HOME with the demo subscription, as the manual screen does it. */
    private fun openHome(): ActivityController<MainActivity> = launch().also {
        click(ru.pairManual)
        enterKey("tv-demo-5k2p9x")
        waitFor("${ru.homeExpiry}: 2027-06-30", substring = true)
    }

    /** The host's part of running the service: hands it each intent the app started it with. */
    private fun runServices() {
        val app = RuntimeEnvironment.getApplication()
        // Drains every queued start intent, creating the service on the first one and reusing it
        // for the rest.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(IxsaToService::class.java, intent).create().also { service = it }
            controller.get().onStartCommand(intent, 0, 0)
        }
    }

    /** Reads the QR code off the screen, as a phone would. */
    private fun qrUrl(activity: MainActivity): String {
        val shot = screen(activity)
        // The screenshot's pixels go to zxing, so the code must be readable as rendered, margin
        // and contrast included.
        val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, pixels)))).text
    }

    private fun connect() {
        click(ru.homeConnect)
        runServices()
        waitFor(ru.homeConnected)
    }

    @Test fun startWithNothingStoredPairsByCodeAndQr() {
        val activity = launch().get()
        waitFor(ru.pairWait)
        compose.onNodeWithText(ru.pairTitle).assertExists()
        val first = qrUrl(activity)
        click(ru.pairRetry)
        // Retry must replace the code: the old code's text has to vanish while the waiting text
        // stays.
        compose.waitUntil(20_000) { count(first.substringAfterLast('/')) == 0 && count(ru.pairWait) == 1 }
        val second = qrUrl(activity)
        click(ru.pairManual)
        // The poll that was under way returns, then its 3 s wait ends on MANUAL and the loop stops.
        Thread.sleep(500)
        advance(3)
        click(ru.back)
        // Back from the manual screen starts a fresh code, so the old code's text has to vanish
        // again.
        compose.waitUntil(20_000) { count(second.substringAfterLast('/')) == 0 && count(ru.pairWait) == 1 }
        val qrUrl = qrUrl(activity)
        assertTrue(qrUrl, qrUrl.startsWith("${panel.base}/bot/start/"))
        compose.onNodeWithText(qrUrl.substringAfterLast('/')).assertExists()
        // Opening the bot link with no token links the code to the panel's first subscription; the
        // next poll, after advance(3), sees it linked.
        URL(qrUrl).readText()
        advance(3)
        waitFor("${ru.homeExpiry}: 2027-06-30", substring = true)
        assertEquals(5, store.servers().size)
        compose.onNodeWithText(ru.slotGermany).assertExists()
    }

    @Test fun pairingErrorsShowThePairingText() {
        // With the panel down the pair request fails, so the error shows and the waiting text
        // never does.
        panel.stop()
        val down = launch()
        waitFor(ru.errPair)
        assertEquals(0, count(ru.pairWait))
        finish(down)
        // With a zero TTL the code expires at once: the waiting text appears, then the poll gets
        // 404 and shows the pairing error.
        panel = PanelServer(codeTtlSeconds = 0)
        System.setProperty("halix.api", panel.base)
        launch()
        waitFor(ru.pairWait)
        waitFor(ru.errPair)
    }

    @Test fun manualKeyErrorsBackAndSave() {
        store.save("${panel.base}/sub/tv-old-subscription", emptyList(), null)
        launch()
        click(ru.pairManual)
        // Saving an empty field must give the empty-key error without a request.
        click(ru.manualSave)
        waitFor(ru.errEmpty)
        enterKey("no such key!")
        waitFor(ru.errInvalid)
        // A well-formed key the panel does not know gets 404, which shows the generic subscription
        // error.
        enterKey("tv-unknown-key")
        waitFor(ru.errSub)
        // Another device takes the token's slot first, so the app's own X-HWID gets the 403
        // device-limit reply.
        URL("${panel.base}/sub/tv-limit-1slot").openConnection().apply { setRequestProperty("X-HWID", "another-tv") }.getInputStream().close()
        enterKey("tv-limit-1slot")
        waitFor(ru.errDevice)
        click(ru.back)
        waitFor(ru.pairTitle)
        click(ru.pairManual)
        enterKey("tv-demo-5k2p9x")
        waitFor("${ru.homeExpiry}: 2027-06-30", substring = true)
        // The key as typed replaces the stored subscription URL.
        assertEquals("tv-demo-5k2p9x", store.subscriptionUrl())
    }

    @Test fun homeOrdersProbesAndKeepsTheSelection() {
        node(47101)
        val uaeNode = node(47103)
        val home = openHome()
        val labels = listOf(ru.slotRussiaPrimary, ru.slotRussiaBackup, ru.slotUae, ru.slotGermany, "🇳🇱 Netherlands")
        // Left edges already ascending means the row shows the slots in their fixed order.
        assertEquals(labels.map(::left).sorted(), labels.map(::left))
        compose.waitUntil(20_000) { count(" ms", substring = true) == 3 }
        assertEquals(3, count(ru.latencyDown))
        uaeNode.close()
        // A later probe round must notice the closed UAE port and mark it down too.
        advance(15)
        compose.waitUntil(20_000) { count(ru.latencyDown) == 4 }
        click(ru.slotUae)
        compose.waitUntil { count(ru.slotUae) == 2 }
        // The selection is stored and, after a relaunch, shown again as selected.
        assertEquals(serverOn(47103).id, store.selectedId())
        finish(home)
        launch()
        compose.waitUntil { count(ru.slotUae) == 2 }
    }

    @Test fun startWithAStoredSubscriptionOpensHomeAndReloadsIt() {
        val stale = decodeSubscription("vless://8a747c03-45a7-445c-831c-c8854aca0731@127.0.0.1:47199#Old%20node")
        // A stale list and expiry are stored under the demo key; the app must open home at once
        // and then replace both from the panel.
        store.save("${panel.base}/sub/tv-demo-5k2p9x", stale, "2026-01-01")
        launch()
        compose.onNodeWithText("HALIX VPN").assertExists()
        assertEquals(0, count(ru.pairTitle))
        waitFor("${ru.homeExpiry}: 2027-06-30", substring = true)
        assertEquals(0, count("Old node"))
        assertEquals(5, store.servers().size)
    }

    @Test fun connectShowsTheServerSwitchesOnSelectAndDisconnects() {
        openHome()
        connect()
        val primary = serverOn(47101)
        assertEquals(primary.name, TunnelHub.serverName.value)
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        // The foreground notification names the connected server, like TunnelHub.
        assertEquals(primary.name, notification.extras.getString(Notification.EXTRA_TEXT))
        click(ru.slotUae)
        runServices()
        // Selecting another slot while connected starts the service again, which reconnects onto
        // that server.
        compose.waitUntil(10_000) { TunnelHub.serverName.value == serverOn(47103).name && TunnelHub.phase.value == TunnelPhase.CONNECTED }
        compose.waitUntil { count(ru.slotUae) == 2 }
        click(ru.homeDisconnect)
        runServices()
        waitFor(ru.homeDisconnected)
        assertEquals(TunnelPhase.IDLE, TunnelHub.phase.value)
        click(ru.slotRussiaBackup)
        compose.waitUntil { count(ru.slotRussiaBackup) == 2 }
        // Connect and at once disconnect: the connection work still on its way must open nothing.
        click(ru.homeConnect)
        val app = RuntimeEnvironment.getApplication()
        val stop = Intent(app, IxsaToService::class.java).setAction(IxsaToService.ACTION_DISCONNECT)
        // Hands over the queued connect intent and at once a disconnect; the one-second sleep lets
        // the connect work finish before the check.
        service!!.get().run { onStartCommand(shadowOf(app).nextStartedService, 0, 0); onStartCommand(stop, 0, 0) }
        Thread.sleep(1_000)
        assertEquals(TunnelPhase.IDLE, TunnelHub.phase.value)
    }

    @Test fun failoverHoldsOnceThenSwitchesAndWithItOffAStoppedCoreEndsTheTunnel() {
        val primaryNode = node(47101)
        node(47103)
        openHome()
        connect()
        val primary = serverOn(47101)
        primaryNode.close()
        // The primary's latency key is present but null once a probe finds it down; selection
        // stays on it because the first failure is held.
        compose.waitUntil(40_000) { TunnelHub.latency.value.let { primary.id in it && it[primary.id] == null } }
        assertEquals(primary.id, TunnelHub.selectedId.value)
        compose.waitUntil(40_000) { TunnelHub.selectedId.value == serverOn(47103).id && TunnelHub.phase.value == TunnelPhase.CONNECTED }
        compose.waitUntil { count(ru.slotUae) == 2 }
        click(ru.settings)
        click("${ru.autoFailover}  ·  ON")
        click(ru.back)
        // Reaches the service's lazy runtime through the field Kotlin generates for by lazy, then
        // stops its core loop directly.
        val runtime = (IxsaToService::class.java.getDeclaredField("runtime\$delegate").apply { isAccessible = true }.get(service!!.get()) as Lazy<*>).value!!
        (runtime.javaClass.getDeclaredField("controller").apply { isAccessible = true }.get(runtime) as CoreController).stopLoop()
        // With failover off, a stopped core ends the tunnel in ERROR rather than switching or
        // restarting.
        compose.waitUntil(40_000) { TunnelHub.phase.value == TunnelPhase.ERROR }
        waitFor(ru.errCore)
    }

    @Test fun settingsAreStoredRestartTheTunnelSwitchLanguageAndPairAgain() {
        openHome()
        connect()
        val hwid = store.hwid()
        click(ru.settings)
        click("${ru.smartSplit}  ·  ON")
        waitFor("${ru.smartSplit}  ·  OFF")
        assertFalse(store.smartSplitTunneling())
        // Peeking leaves the connect intent in the queue for runServices; changing split while
        // connected restarts the tunnel with the new config.
        assertEquals(IxsaToService.ACTION_CONNECT, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().action)
        runServices()
        click("${ru.autoFailover}  ·  ON")
        waitFor("${ru.autoFailover}  ·  OFF")
        assertFalse(store.autoFailover())
        val ar = copyFor("ar")
        val en = copyFor("en")
        click("AR")
        waitFor(ar.smartSplitHint)
        // Arabic lays the screen out right to left, so the settings label moves to the right side.
        assertTrue(left(ar.settings) > 480)
        click("RU")
        waitFor(ru.smartSplitHint)
        click("EN")
        waitFor(en.smartSplitHint)
        assertTrue(left(en.settings) < 100)
        click(en.back)
        waitFor(en.homeServers)
        click(en.settings)
        click(en.repair)
        // Pairing again stops the tunnel through a service intent and clears the subscription.
        runServices()
        waitFor(en.pairWait)
        assertEquals(TunnelPhase.IDLE, TunnelHub.phase.value)
        assertFalse(store.hasSubscription())
        // HWID, language and the split setting survive pairing again.
        assertEquals(listOf(hwid, "en", false), listOf(store.hwid(), store.language(), store.smartSplitTunneling()))
    }
}
