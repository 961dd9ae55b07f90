/*
 * Lets a plain string callback serve as the core's CoreCallback.
 */
package app.kernel

import net.syvavel.app.core.CoreCallback

/**
 * The core's callback. Without a bridge it hands core events (log lines) on as they are; with one
 * it answers a call with the bridge's normalised reply.
 */
class EventListenerAdapter(
    private val callback: (String) -> Unit,
    private val bridge: KernelBridge? = null,
) : CoreCallback {
    override fun onResult(result: String?) {
        // A null result becomes "" on the plain path; with a bridge, the raw value, null included,
        // goes to normalizeResult.
        callback(if (bridge == null) result.orEmpty() else bridge.normalizeResult(result))
    }
}
