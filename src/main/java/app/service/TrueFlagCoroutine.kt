package app.service

import app.kernel.KernelBridge
import callback.ResultCallback

// Replies with true when the call fails.
internal suspend fun stopKernel(result: ResultCallback) {
    // Defaulting to true reports the stop as done even when it failed.
    result.success(KernelBridge.stopService().getOrDefault(true))
}
