/*
 * Runs the host's stop sequence and completes the controller's deferred with its Boolean, which
 * stopKernel awaits.
 */
package app.kernel2

import kotlinx.coroutines.CompletableDeferred
import session.SessionToken

class StopServiceCoroutine(
    private val deferred: CompletableDeferred<Boolean>,
    private val host: KernelHost,
    private val token: SessionToken,
) {
    suspend fun run() {
        deferred.complete(
            KernelHost.stopService(host, token),
        )
    }
}
