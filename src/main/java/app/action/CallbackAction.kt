/*
 * Applied to each registered client binder, it casts the binder to ServiceCallback and sends an
 * empty item list.
 */
package app.action

import android.os.IInterface
import app.service.ServiceCallback

/**
 * Broadcast at each start: every client clears its log.
 */
class CallbackAction : (IInterface) -> Unit {
    override fun invoke(callback: IInterface) {
        (callback as ServiceCallback).onItemsChanged(emptyList())
    }
}
