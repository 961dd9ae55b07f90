/*
 * Reads and writes the app settings the Dart side owns, and picks the service class from the mode.
 */
package app.service

import android.app.Service
import android.content.Context
import android.content.SharedPreferences
import net.syvavel.app.Application
import net.syvavel.app.bg.ProxyService
import net.syvavel.app.bg.VPNService

/**
 * The preferences shared with the Dart side. Its shared_preferences plugin writes them to
 * FlutterSharedPreferences with every key prefixed by "flutter.".
 */
object Prefs {
    /**
     * The mode the binder was last built for; kept in memory only, so the first start rebinds.
     */
    var lastMode: String? = null

    /**
     * Looked up on each call; Android caches the SharedPreferences object by name.
     */
    @JvmStatic
    fun prefs(): SharedPreferences =
        Application.instance.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    /**
     * "vpn" or "proxy"; anything else is treated as proxy by the callers.
     */
    @JvmStatic
    fun mode(): String = prefs().getString("flutter.mode", "proxy") ?: "proxy"

    /**
     * Only the exact string "vpn" picks VPNService; e.g. "VPN" gives ProxyService.
     */
    @JvmStatic
    fun serviceClass(): Class<out Service> =
        if (mode() == "vpn") VPNService::class.java else ProxyService::class.java

    fun defaultProfileName(): String = "Default"

    /**
     * Empty when no profile name has been stored.
     */
    fun profileName(): String = prefs().getString("flutter.active_profile_name", "") ?: ""

    fun setServiceRunning(running: Boolean) {
        // apply writes in the background and reports no failure.
        prefs().edit().putBoolean("flutter.service_running", running).apply()
    }
}
