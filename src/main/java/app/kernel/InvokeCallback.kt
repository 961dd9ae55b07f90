/*
 * Turns the core's reply into a successful Result for the suspended caller and logs it under the
 * method name.
 */
package app.kernel

import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import net.syvavel.app.core.CoreCallback

/**
 * Resumes the coroutine waiting on a core method with the core's reply.
 */
class InvokeCallback(
    private val method: String,
    private val continuation: CancellableContinuation<Result<String>>,
) : CoreCallback {
    override fun onResult(result: String?) {
        Log.d("MateKernelCore", "Core method $method answered: $result")
        // A cancelled or already resumed waiter is skipped, since resuming a continuation twice
        // throws.
        if (continuation.isActive) {
            continuation.resume(Result.success(result.orEmpty()))
        }
    }
}
