/*
 * Holds the kernel's shared state and runs the start and stop sequences against the platform
 * bridge and the core. Both sequences lock the same mutex, so they run one at a time. Each one
 * returns false at once if its session token is no longer current in the token gate. Starting
 * checks the stored options and setup params, applies the profile, runs the core quick setup and
 * then asks the platform to start the service.
 */
package app.kernel2

import android.net.VpnService
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import gate.TokenGate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import net.syvavel.app.Application
import net.syvavel.app.core.CoreBridge
import net.syvavel.app.service.runtime.SetupParams
import net.syvavel.app.service.runtime.SharedState
import notification.NotificationParams
import platform.PlatformBridge
import session.SessionToken
import settings.ServiceSettings
import kotlin.coroutines.resume

class KernelHost {
    val platform: PlatformBridge = PlatformBridge
    /**
     * The SupervisorJob stops one failed start or stop coroutine from cancelling the scope that
     * later requests still need.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val json = Gson()

    val mutex = Mutex()
    val tokenHolder = TokenGate()

    /**
     * Marked volatile because restoreSharedState replaces it from the caller's thread, while the
     * start sequence reads it on Default dispatcher threads.
     */
    @Volatile
    var sharedState = SharedState()

    fun applyProfile() {
        // Options are copied only when present, so a state without vpnOptions keeps the earlier
        // ones in ServiceSettings. The notification params are always replaced.
        sharedState.vpnOptions?.let { options ->
            ServiceSettings.vpnOptions = options
        }

        ServiceSettings.notificationParams.value =
            NotificationParams(
                sharedState.currentProfileName,
                sharedState.stopText,
                sharedState.onlyStatisticsProxy,
                sharedState.showStopAction,
            )
    }

    suspend fun runQuickSetup(params: SetupParams): String {
        val initParams = InitParams(
            Application.instance.getFilesDir().getPath(),
            Build.VERSION.SDK_INT,
        )

        // Turns the core's callback into a suspension. startService treats the returned string as
        // an error message, with an empty string meaning success.
        return suspendCancellableCoroutine<String> { continuation ->
            CoreBridge.quickSetup(
                json.toJson(initParams),
                json.toJson(params),
            ) { result ->
                continuation.resume(result)
            }
        }
    }

    companion object {
        suspend fun startService(host: KernelHost, token: SessionToken): Boolean {
            host.mutex.lock()

            try {
                // A newer start or stop request has replaced this one.
                if (host.tokenHolder.current.get() !== token) {
                    return false
                }

                val opts = host.sharedState.vpnOptions

                if (opts == null) {
                    host.platform.reportError("No configuration found.")

                    // The failure paths that follow the token check release the token. The
                    // stale-token return does not release it, because this token is no longer
                    // current.
                    host.tokenHolder.release(token)
                    return false
                }

                val params = host.sharedState.setupParams

                if (params == null) {
                    host.platform.reportError("No configuration found.")

                    host.tokenHolder.release(token)
                    return false
                }

                if (opts.enable) {
                    // When VPN permission is still needed, the service is started without core
                    // setup and true is returned, and the token is left unreleased.
                    if (VpnService.prepare(Application.instance) != null) {
                        Log.d("MateKernelHost", "VPN permission is required before starting service")
                        host.platform.startService(host.sharedState)
                        return true
                    }
                }

                host.applyProfile()

                val error = host.runQuickSetup(params)

                // Any non-empty result counts as failure, and a whitespace-only message is
                // replaced. For example, a result of " " reports "Invalid configuration.".
                if (error.length > 0) {
                    Log.d("MateKernelHost", "Core setup failed: $error")

                    host.platform.reportError(
                        if (error.isBlank()) {
                            "Invalid configuration."
                        } else {
                            error
                        },
                    )

                    host.tokenHolder.release(token)
                    return false
                }

                val started = host.platform.startService(host.sharedState)

                if (!started) {
                    host.tokenHolder.release(token)
                    Log.d(
                        "MateKernelHost",
                        "Service start request was not accepted",
                    )
                }

                return started
            } finally {
                // Unlocking in finally means an exception from setup or the platform cannot leave
                // later start and stop requests blocked.
                host.mutex.unlock()
            }
        }

        suspend fun stopService(host: KernelHost, token: SessionToken): Boolean {
            host.mutex.lock()

            try {
                if (host.tokenHolder.current.get() !== token) {
                    return false
                }

                // The result of the platform stop is not used. The return value depends only on
                // whether the token is still current.
                host.platform.stopService()

                // Checked again because the controller can set a new token while the platform stops the
                // service, outside this mutex.
                return host.tokenHolder.current.get() === token
            } finally {
                host.mutex.unlock()
            }
        }
    }
}
