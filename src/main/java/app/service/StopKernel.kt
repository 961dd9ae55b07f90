package app.service

import app.kernel.KernelBridge
import io.flutter.plugin.common.MethodChannel

// Replies with false when the call fails.
internal suspend fun stopKernel(result: MethodChannel.Result) {
    // A failed Result becomes false, so a failed stop is not reported as done.
    result.success(KernelBridge.stopService().getOrDefault(false))
}
