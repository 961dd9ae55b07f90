/*
 * Gives callers start, stop and state-restore entry points, each returning its outcome wrapped in
 * a Result. Start and stop first install a fresh session token on the host. They then launch the
 * matching coroutine in the host scope and suspend until it reports a Boolean. Because the token
 * is set before the launch, a newer request makes an older one still waiting for the host mutex
 * return false. Restore parses JSON into a SharedState, stores it on the host and applies its
 * profile before returning it.
 */
package app.kernel2

import com.google.gson.JsonSyntaxException
import com.google.gson.Gson
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import net.syvavel.app.service.runtime.SharedState
import session.SessionToken

class KernelController {
    val host = KernelHost()
    val gson = Gson()

    @JvmName("startKernel")
    suspend fun startKernel(): Result<Boolean> =
        runCatching {
            val token = SessionToken()
            host.tokenHolder.current.set(token)

            val deferred = CompletableDeferred<Boolean>()

            host.scope.launch {
                StartServiceCoroutine(
                    deferred,
                    host,
                    token,
                ).run()
            }

            deferred.await()
        }

    @JvmName("stopKernel")
    suspend fun stopKernel(): Result<Boolean> =
        runCatching {
            val token = SessionToken()
            host.tokenHolder.current.set(token)

            val deferred = CompletableDeferred<Boolean>()

            host.scope.launch {
                StopServiceCoroutine(
                    deferred,
                    host,
                    token,
                ).run()
            }

            deferred.await()
        }

    fun restoreSharedState(json: String): Result<SharedState> =
        runCatching {
            // For empty input Gson yields null, and that null becomes an IllegalStateException
            // instead of being stored as the host state.
            val state = gson.fromJson(json, SharedState::class.java)
                ?: throw IllegalStateException("Shared state payload is empty")

            host.sharedState = state
            host.applyProfile()

            state
        }.recoverCatching {
            // Only JsonSyntaxException failures are rewrapped as invalid JSON; everything else propagates
            // unchanged.
            if (it is JsonSyntaxException) {
                throw IllegalArgumentException("Invalid shared state json", it)
            }
            throw it
        }
}
