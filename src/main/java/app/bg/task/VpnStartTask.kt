/*
 * Wraps the VPN service's startInternal as a suspendable task with no added checks.
 */
package app.bg.task

import net.syvavel.app.bg.VPNService

class VpnStartTask(private val service: VPNService) {
    suspend fun run() {
        service.startInternal()
    }
}
