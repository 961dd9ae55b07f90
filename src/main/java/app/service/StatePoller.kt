package app.service

import app.kernel.KernelBridge

/**
 * Each poll triggers a service start and reads nothing back.
 */
internal class StatePoller {
    // Starts the service; the result is ignored
    suspend fun poll() {
        KernelBridge.startService()
    }
}
