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
