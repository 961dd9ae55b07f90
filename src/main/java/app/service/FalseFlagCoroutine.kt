package app.service

import app.kernel.KernelBridge
import callback.ResultCallback

// Replies with false when the call fails.
internal suspend fun startKernel(result: ResultCallback) {
    // A failed Result becomes false; exceptions thrown by startService itself still propagate.
    result.success(KernelBridge.startService().getOrDefault(false))
}
