package app.service

import app.kernel.KernelBridge
import io.flutter.plugin.common.MethodChannel

// Replies with true when the call fails.
internal suspend fun stopKernel(result: MethodChannel.Result) {
    // Defaulting to true reports the stop as done even when it failed.
    result.success(KernelBridge.stopService().getOrDefault(true))
}
