/*
 * Links a bind to the service's status: on connect it resolves the binder to an IService,
 * registers the callback if asked, and reports the current status to the listener.
 */
package app.kernel2

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.bg.task.ServiceIntentBuilder
import app.binder.ServiceBinder
import app.service.IService
import app.service.ServiceProxy
import app.status.ServiceStatus

/**
 * The connection an activity binds with. pending builds the bind intent for the current mode.
 */
class KernelConnection(
    @JvmField val context: ContextWrapper,
    private val binder: ServiceBinder,
) : ServiceConnection {
    @Suppress("UNCHECKED_CAST")
    val pending = ServiceIntentBuilder(context, null) as suspend () -> Intent

    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        // A service in this process hands out its own stub; any other binder is wrapped in a proxy.
        val remote = service.queryLocalInterface("net.syvavel.app.IService") as? IService
            ?: ServiceProxy().apply { this.remote = service }
        // Only a listening binder registers, so a bind made just to read the status gets no
        // callbacks.
        if (binder.listen) {
            remote.registerCallback(binder.callback)
        }
        // status is an ordinal, e.g. 2 is Started; a value outside 0..3 throws.
        binder.listener.onStatusChanged(ServiceStatus.values()[remote.status])
    }

    override fun onServiceDisconnected(name: ComponentName?) {
    }
}
