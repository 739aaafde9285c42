/*
 * Runs a proxy core inside the app process, feeding it a config and a TUN file descriptor. start
 * prepares the data directory only on its first call, then reuses one lazily created controller
 * and stops any running loop before starting the new config. stop and running read that same
 * controller, so both do nothing before the first start.
 */
package com.ixsato.tv.vpn

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

// In-process Xray-core driven through libv2ray.
class XrayRuntime(context: Context) {
    private val appContext = context.applicationContext
    private var controller: CoreController? = null
    /**
     * Set only after initCoreEnv returns, so the asset copy and init run once per instance.
     */
    private var ready = false

    fun start(config: String, tunFd: Int) {
        ensureEnv()
        val ctrl = controller ?: Libv2ray.newCoreController(Callbacks()).also { controller = it }
        // A second start replaces the running loop rather than calling startLoop on a live
        // controller.
        if (ctrl.isRunning) ctrl.stopLoop()
        ctrl.startLoop(config, tunFd)
        Log.i(TAG, Libv2ray.checkVersionX())
    }

    fun stop() {
        val ctrl = controller ?: return
        if (!ctrl.isRunning) return
        try { ctrl.stopLoop() } catch (e: Exception) { Log.w(TAG, "stopLoop", e) }
    }

    val running: Boolean get() = controller?.isRunning == true

    private fun ensureEnv() {
        if (ready) return
        val dir = File(appContext.filesDir, "xray").apply { mkdirs() }
        // Copy the bundled geo assets into the core's data dir, skipping files that already exist.
        for (name in ASSETS) {
            val out = File(dir, name)
            // A missing or zero-length file is copied again, so an empty file from an earlier
            // failed copy gets retried.
            if (out.isFile && out.length() > 0) continue
            try {
                appContext.assets.open(name).use { input -> FileOutputStream(out).use { input.copyTo(it) } }
            } catch (e: Exception) { Log.w(TAG, "asset $name", e) }
        }
        Libv2ray.initCoreEnv(dir.absolutePath, "")
        ready = true
    }

    private class Callbacks : CoreCallbackHandler {
        /**
         * Every callback returns 0, and status events are only logged.
         */
        override fun startup(): Long = 0
        override fun shutdown(): Long = 0
        override fun onEmitStatus(code: Long, status: String?): Long {
            Log.i(TAG, "$code ${status ?: ""}")
            return 0
        }
    }

    private companion object {
        private const val TAG = "HalixXray"
        private val ASSETS = listOf("geoip.dat", "geosite.dat", "geoip-only-cn-private.dat")
    }
}
