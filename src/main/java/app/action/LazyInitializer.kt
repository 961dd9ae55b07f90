/*
 * Looks the service up again on each call, so it returns null whenever the system has no
 * ConnectivityManager for the service.
 */
package app.action

import android.net.ConnectivityManager
import net.syvavel.app.bg.VPNService

/**
 * Yields the VPN service's ConnectivityManager for connection-owner lookups.
 */
class LazyInitializer(private val service: VPNService) : () -> ConnectivityManager? {
    override fun invoke(): ConnectivityManager? = service.getSystemService(ConnectivityManager::class.java)
}
