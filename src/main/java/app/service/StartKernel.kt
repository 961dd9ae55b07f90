package app.service

import app.kernel.KernelBridge
import io.flutter.plugin.common.MethodChannel

// Replies with false when the call fails.
internal suspend fun startKernel(result: MethodChannel.Result) {
    // A failed Result becomes false; exceptions thrown by startService itself still propagate.
    result.success(KernelBridge.startService().getOrDefault(false))
}
