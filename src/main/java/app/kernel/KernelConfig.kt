/*
 * Triggers a reload by broadcast only; setPackage keeps the intent inside this app, where
 * StopReceiver turns it into a restart.
 */
package app.kernel

import android.content.Intent
import net.syvavel.app.Application

object KernelConfig {
    /**
     * Asks a running service to reload the saved config; a stopped one ignores it.
     */
    fun refresh() {
        val application = Application.instance
        application.sendBroadcast(Intent("net.syvavel.app.sfa.SERVICE_RELOAD").setPackage(application.packageName))
    }
}
