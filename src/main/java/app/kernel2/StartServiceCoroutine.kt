/*
 * Runs the host's start sequence and completes the controller's deferred with its Boolean, which
 * startKernel awaits.
 */
package app.kernel2

import kotlinx.coroutines.CompletableDeferred
import session.SessionToken

class StartServiceCoroutine(
    private val deferred: CompletableDeferred<Boolean>,
    private val host: KernelHost,
    private val token: SessionToken,
) {
    suspend fun run() {
        deferred.complete(
            KernelHost.startService(host, token),
        )
    }
}
