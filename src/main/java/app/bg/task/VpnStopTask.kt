/*
 * Wraps the VPN service's stopInternal as a suspendable task with no added checks.
 */
package app.bg.task

import net.syvavel.app.bg.VPNService

class VpnStopTask(private val service: VPNService) {
    suspend fun run() {
        service.stopInternal()
    }
}
