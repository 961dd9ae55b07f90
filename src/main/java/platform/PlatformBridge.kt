/*
 * Each call that touches the activity runs on the main thread; stop needs no activity and only
 * broadcasts.
 */
package platform

import android.content.Intent
import app.status.AlertType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.syvavel.app.Application
import net.syvavel.app.MainActivity
import net.syvavel.app.service.runtime.SharedState

/**
 * How the kernel reaches the app: errors become StartService alerts, starts go through
 * MainActivity, stops are a SERVICE_CLOSE broadcast.
 */
object PlatformBridge {
    suspend fun reportError(message: String) {
        withContext(Dispatchers.Main) {
            // With no activity, the error is dropped.
            MainActivity.instance?.onAlert(AlertType.StartService, message)
        }
    }

    /**
     * False when no activity is there to start the service.
     */
    suspend fun startService(state: SharedState): Boolean =
        withContext(Dispatchers.Main) {
            val activity = MainActivity.instance ?: return@withContext false
            activity.requestStart()
            // true means the request was passed on, not that the service is running.
            true
        }

    fun stopService() {
        val application = Application.instance
        // setPackage keeps the broadcast inside this app, where StopReceiver stops the matching
        // service.
        application.sendBroadcast(Intent("net.syvavel.app.SERVICE_CLOSE").setPackage(application.packageName))
    }
}
