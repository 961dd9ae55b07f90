/*
 * Passes each callback registered in the owner's callback list to the consumer. The owner's
 * broadcast lock keeps broadcasts made through this class from overlapping.
 */
package app.kernel2

import android.os.IInterface

class BroadcastCoroutine(
    private val owner: ServiceStub,
    private val consumer: (IInterface) -> Unit,
) {
    suspend fun run() {
        // Locking before beginBroadcast matters because the callback list allows only one active
        // broadcast at a time.
        owner.broadcastLock.lock()

        try {
            val count = owner.callbacks.beginBroadcast()

            try {
                repeat(count) {
                    try {
                        val callback = owner.callbacks.getBroadcastItem(it)
                        consumer(callback)
                    } catch (error: Exception) {
                        // A failing callback must not stop the broadcast to the others.
                    }
                }
            } finally {
                // Every beginBroadcast must be paired with this call, even when an Error escapes
                // the per-callback catch.
                owner.callbacks.finishBroadcast()
            }
        } finally {
            owner.broadcastLock.unlock()
        }
    }
}
