/*
 * Answers a Flutter stop request. Any status other than Started is reported as true with a
 * warning; otherwise KernelBridge.stopService is called and its outcome is returned, or a stop
 * error is returned if it throws.
 */
package app.service

import android.util.Log
import app.kernel.KernelBridge
import app.status.ServiceStatus
import io.flutter.plugin.common.MethodChannel
import net.syvavel.app.MainActivity

internal class StopService(private val pendingResult: MethodChannel.Result) {
    suspend fun stop() {
        runCatching {
            // Treating "not running" as success means repeated stop requests all answer true.
            if (MainActivity.instance.statusLiveData.value != ServiceStatus.Started) {
                Log.w("A/MethodHandler", "service is not running")
                pendingResult.success(true)
                return
            }
            // A failed stop is reported as false.
            val result = KernelBridge.stopService().getOrDefault(false)
            pendingResult.success(result)
        }.onFailure { pendingResult.error("stop", it.message, null) }
    }
}
