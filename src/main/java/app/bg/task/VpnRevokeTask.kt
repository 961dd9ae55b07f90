/*
 * A suspending wrapper that hands the whole stop to the VPN service's stopInternal.
 */
package app.bg.task

import net.syvavel.app.bg.VPNService

/**
 * Delegates only to stopInternal; nothing is started here.
 */
class VpnRevokeTask(private val service: VPNService) {
    suspend fun run() {
        service.stopInternal()
    }
}
