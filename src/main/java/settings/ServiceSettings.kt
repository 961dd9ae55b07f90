/*
 * Process-wide holders read by the notification code and the services.
 */
package settings

import kotlinx.coroutines.flow.MutableStateFlow
import net.syvavel.app.service.models.VpnOptions
import notification.NotificationParams

/**
 * What the kernel applies for the services: KernelHost writes both, from the default dispatcher,
 * so notificationParams is a state flow that any thread may set.
 */
object ServiceSettings {
    /**
     * Volatile, so a write from one thread is seen by readers on other threads without a lock.
     */
    @Volatile
    var vpnOptions: VpnOptions? = null

    val notificationParams = MutableStateFlow<NotificationParams?>(null)
}
