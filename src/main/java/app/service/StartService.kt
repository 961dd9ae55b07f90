/*
 * Answers a Flutter start request. When the status already reads Started, it reports true without
 * calling the kernel. Otherwise it answers with the outcome of KernelBridge.startService: a failed
 * Result becomes false, and a thrown exception becomes a start error.
 */
package app.service

import android.util.Log
import app.kernel.KernelBridge
import app.status.ServiceStatus
import io.flutter.plugin.common.MethodChannel
import net.syvavel.app.MainActivity

internal class StartService(private val pendingResult: MethodChannel.Result) {
    suspend fun start() {
        runCatching {
            if (MainActivity.instance.statusLiveData.value == ServiceStatus.Started) {
                Log.w("A/MethodHandler", "service is already running")
                pendingResult.success(true)
                return
            }
            val result = KernelBridge.startService().getOrDefault(false)
            pendingResult.success(result)
        }.onFailure { pendingResult.error("start", it.message, null) }
    }
}
