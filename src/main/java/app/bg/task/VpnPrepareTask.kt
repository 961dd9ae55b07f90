package app.bg.task

import net.syvavel.app.bg.VPNService

/**
 * Preparation here consists only of calling stopInternal on the service.
 */
class VpnPrepareTask(private val service: VPNService) {
    suspend fun run() {
        service.stopInternal()
    }
}
