/*
 * Stand-in for libv2ray, the Go binding of Xray-core that no reachable registry serves: a whole proxy
 * engine, so not rebuilt. It keeps only the members XrayRuntime calls, keeps the core's environment
 * and running state, refuses a config that isn't a JSON object with inbounds and outbounds, and calls
 * the handler as the core does. No traffic is carried.
 */
package libv2ray

import org.json.JSONObject

/** The binding's entry points. */
object Libv2ray {
    private var assetPath: String? = null

    /** Points the core at the directory that holds its geo files. */
    fun initCoreEnv(envPath: String, key: String) {
        assetPath = envPath
    }

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    fun checkVersionX(): String = "Lib v2ray stand-in, Xray-core stand-in (assets ${assetPath ?: "unset"})"
}

/** What the core calls back while it starts, stops and reports. */
interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(code: Long, status: String?): Long
}

/** One core instance: a loop started on a config and a tun descriptor. */
class CoreController(private val handler: CoreCallbackHandler) {
    @Volatile
    var isRunning = false
        private set

    fun startLoop(config: String, tunFd: Int) {
        val json = JSONObject(config)
        require(json.has("inbounds") && json.has("outbounds")) { "config has no inbounds or outbounds" }
        isRunning = true
        handler.startup()
        handler.onEmitStatus(0, "started on tun fd $tunFd")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        handler.shutdown()
    }
}
