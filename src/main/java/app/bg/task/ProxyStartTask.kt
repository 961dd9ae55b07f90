/*
 * Wraps the proxy service's startInternal as a suspendable task with no added checks.
 */
package app.bg.task

import net.syvavel.app.bg.ProxyService

class ProxyStartTask(private val service: ProxyService) {
    suspend fun run() {
        service.startInternal()
    }
}
