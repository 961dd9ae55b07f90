/*
 * Turns KernelBridge's callback style into one suspending call that ends either with the reply or
 * with the failure of handleMessage.
 */
package app.service

import app.kernel.KernelBridge
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Sends {"action": methodType, ...methodData} through KernelBridge.handleMessage and answers
 * with its reply.
 */
object CommandBridge {
    suspend fun send(methodType: String, methodData: Map<String, Any?>): String =
        suspendCancellableCoroutine { continuation ->
            val message = JSONObject(methodData).put("action", methodType).toString()
            // The message puts action last, so it overrides any "action" key already in
            // methodData.
            KernelBridge.handleMessage(message) { reply ->
                if (continuation.isActive) continuation.resume(reply)
            }.onFailure {
                // isActive guards both paths, so a reply or failure that arrives after
                // cancellation is dropped.
                if (continuation.isActive) continuation.resumeWithException(it)
            }
        }
}
