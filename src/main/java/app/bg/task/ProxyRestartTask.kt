/*
 * Restarts a started proxy: stops network monitoring, sets status to Starting, then calls
 * startInternal.
 */
package app.bg.task

import app.status.ServiceStatus
import net.syvavel.app.bg.ProxyService

class ProxyRestartTask(private val service: ProxyService) {
    suspend fun run() {
        val status = service.status
        // Any other status leaves the service untouched.
        if (status.value == ServiceStatus.Started) {
            service.networkMonitor.stop()
            status.value = ServiceStatus.Starting
            service.startInternal()
        }
    }
}
