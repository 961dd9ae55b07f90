/*
 * Wraps the proxy service's stopInternal as a suspendable task with no added checks.
 */
package app.bg.task

import net.syvavel.app.bg.ProxyService

class ProxyStopTask(private val service: ProxyService) {
    suspend fun run() {
        service.stopInternal()
    }
}
