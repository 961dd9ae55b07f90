/*
 * Starts the foreground service in vpn or proxy mode and keeps the activity's service binding in
 * step with the mode last used. The resolved mode is compared with Prefs.lastMode, which is
 * updated before rebinding. The VPN permission check and the service start both run on the main
 * dispatcher.
 */
package app.service

import android.content.Context
import android.content.Intent
import android.util.Log
import app.kernel2.LaunchSetupCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import net.syvavel.app.Application
import net.syvavel.app.MainActivity

/**
 * Launch the foreground service for the given activity.
 * Resolves the service mode and rebinds the service connection if it changed,
 * returns early while VPN permission is still required, then starts the service.
 */
internal class ServiceLauncher(private val activity: MainActivity) {
    suspend fun launch() {
        // Any mode other than vpn, or an exception while reading it, is treated as proxy.
        val mode = try {
            if (Prefs.mode() == "vpn") "vpn" else "proxy"
        } catch (e: Exception) {
            "proxy"
        }
        if (mode != Prefs.lastMode) {
            Prefs.lastMode = mode
            Log.d("ANDROID/MyActivity", "service mode rebuilt, reconnecting binder")
            val connection = activity.connection.serviceConnection
            val ctx = connection.context
            // The old binding is dropped before rebinding with the intent built by
            // LaunchSetupCoroutine. An IllegalArgumentException from a connection that was never
            // bound is swallowed.
            try {
                ctx.unbindService(connection)
            } catch (e: IllegalArgumentException) {
                // The connection was not bound
            }
            val serviceIntent = runBlocking { LaunchSetupCoroutine(connection).run() as Intent }
            ctx.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
        }
        if (Prefs.mode() == "vpn") {
            val permissionPending = withContext(
                Dispatchers.Main,
                VpnPermissionRequest(activity, null) as suspend CoroutineScope.() -> Boolean,
            )
            // True means permission is still pending, so the service is not started on this call.
            if (permissionPending) {
                Log.d("ANDROID/MyActivity", "VPN permission required")
                return
            }
        }
        val serviceIntent = Intent(Application.instance, Prefs.serviceClass())
        withContext(Dispatchers.Main, ForegroundServiceStarter(serviceIntent, null) as suspend CoroutineScope.() -> Unit)
    }
}
