/*
 * Any intent whose action is not SERVICE_RELOAD counts as a stop, and each task runs on its own
 * service's scope, so onReceive returns at once.
 */
package app.receiver

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.bg.task.ProxyRestartTask
import app.bg.task.ProxyStopTask
import app.bg.task.VpnRestartTask
import app.bg.task.VpnStopTask
import kotlinx.coroutines.launch
import net.syvavel.app.bg.ProxyService
import net.syvavel.app.bg.VPNService

/**
 * SERVICE_CLOSE stops the service it belongs to and SERVICE_RELOAD restarts it; kind 1 is the
 * proxy service, kind 2 the VPN service.
 */
class StopReceiver(private val service: Service, private val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reload = intent.action == "net.syvavel.app.sfa.SERVICE_RELOAD"
        // Kind 1 means ProxyService; every other kind is cast to VPNService, which throws if the
        // service is not one.
        if (kind == 1) {
            val proxy = service as ProxyService
            proxy.scope.launch {
                if (reload) ProxyRestartTask(proxy).run() else ProxyStopTask(proxy).run()
            }
        } else {
            val vpn = service as VPNService
            vpn.scope.launch {
                if (reload) VpnRestartTask(vpn).run() else VpnStopTask(vpn).run()
            }
        }
    }
}
