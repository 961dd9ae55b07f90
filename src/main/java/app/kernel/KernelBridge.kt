/*
 * KernelBridge relays JSON messages between the UI and a native core reached through CoreBridge.
 * handleMessage answers some actions itself and forwards the rest: handleAction may first rewrite
 * the message into a core request built by buildRequest, and replies reach the caller's callback
 * through EventListenerAdapter. normalizeResult turns the core's varied replies into one {ok,
 * handledBy, error, raw} shape. startService and stopService post status changes to MainActivity
 * around KernelController calls. Those two, getTrafficStats and the forwarding branch of
 * handleMessage first check a preference flag.
 */
package app.kernel

import android.content.Intent
import android.util.Log
import app.kernel2.KernelController
import app.service.Prefs
import app.status.AlertType
import app.status.ServiceStatus
import kotlinx.coroutines.suspendCancellableCoroutine
import net.syvavel.app.Application
import net.syvavel.app.MainActivity
import net.syvavel.app.core.CoreBridge
import org.json.JSONObject

object KernelBridge {
    /**
     * Built on the first getCoreService call, then the same instance is shared by every caller.
     */
    private val coreEngine by lazy { KernelController() }

    /**
     * Registration errors come back as a failed Result instead of being thrown.
     */
    fun attachEventListener(callback: (String) -> Unit): Result<Unit> {
        return runCatching {
            CoreBridge.updateEventListener(
                EventListenerAdapter(callback)
            )
            Log.d("MateKernelCore", "Kernel event listener attached")
        }
    }

    fun getCoreService(): KernelController {
        return coreEngine
    }

    /**
     * Returns null for a null action, an unknown action or a url_test with no selected proxy, so
     * handleMessage falls back to sending the original message unchanged.
     */
    private fun handleAction(action: JSONObject?): String? {
        if (action == null) return null
        return when (action.optString("action")) {
            "select_outbound" -> buildRequest(
                "changeProxy",
                JSONObject().apply {
                    // The UI's groupTag and outboundTag become the core's group-name and
                    // proxy-name.
                    put("group-name", action.optString("groupTag"))
                    put("proxy-name", action.optString("outboundTag"))
                }
            )

            "url_test" -> {
                val groupTag = action.optString("groupTag")
                // Tests the proxy currently selected in the group, not a named one. For example,
                // selectedMap {"G":"P"} and groupTag "G" give proxy-name "P", while missing setup
                // params or an unknown group give "" and so null.
                val setupParams = getCoreService().host.sharedState.setupParams
                val selectedProxy = setupParams
                    ?.selectedMap
                    ?.get(groupTag)
                    .orEmpty()

                if (selectedProxy.isBlank()) {
                    null
                } else {
                    buildRequest(
                        "asyncTestDelay",
                        JSONObject().apply {
                            put("proxy-name", selectedProxy)
                            // A null or blank test URL in the setup params falls back to the fixed
                            // default.
                            put(
                                "test-url",
                                setupParams
                                    ?.testUrl
                                    ?.takeIf { it.isNotBlank() }
                                    ?: "https://www.gstatic.com/generate_204"
                            )
                            put("timeout", 5000)
                        }
                    )
                }
            }

            else -> null
        }
    }

    /**
     * Trimmed "", "ok" and "true" (any case) count as success. Other input is first tried as JSON
     * and then read as plain text.
     */
    fun normalizeResult(rawResult: String?): String {
        val normalized = rawResult?.trim().orEmpty()
        if (normalized.isEmpty() ||
            normalized.equals("ok", ignoreCase = true) ||
            normalized.equals("true", ignoreCase = true)
        ) {
            // The untrimmed original is passed as raw, but buildResponse drops blank values, so
            // empty input yields just {"ok":true,"handledBy":"core"}.
            return buildResponse(
                handledBy = "core",
                ok = true,
                raw = rawResult
            )
        }

        val parsed = runCatching { JSONObject(normalized) }.getOrNull()
        if (parsed != null) {
            // A key holding JSON null counts as no error.
            val hasError = parsed.has("error") && !parsed.isNull("error")
            // A result only counts when there is no non-null error, so {"result":1,"error":{}} is
            // not made ok by its result.
            val hasResult = parsed.has("result") && !(parsed.has("error") && !parsed.isNull("error"))
            // Any one of the three signals is enough, e.g. {"success":true} is ok.
            val ok = parsed.optBoolean("ok") || parsed.optBoolean("success") || hasResult
            if (ok) {
                return buildResponse(
                    handledBy = "core",
                    ok = true,
                    raw = normalized
                )
            }
            val error = when {
                // An error given as a plain string has no JSON object here, so it yields "" and
                // the whole text becomes the error below. {"ok":false} likewise reports its full
                // JSON text.
                hasError -> parsed.optJSONObject("error")?.optString("message").orEmpty()
                else -> parsed.optString("error")
            }
            return buildResponse(
                handledBy = "core",
                ok = false,
                error = error.ifBlank { normalized },
                raw = normalized
            )
        }

        // Plain-text replies count as failures when they mention a known error word
        val looksLikeStub = normalized.contains("not bundled yet", ignoreCase = true) ||
            normalized.contains("disabled", ignoreCase = true) ||
            normalized.contains("error", ignoreCase = true)

        // Plain text without those words counts as success, e.g. "pong" gives ok true.
        return buildResponse(
            handledBy = "core",
            ok = !looksLikeStub,
            error = if (looksLikeStub) normalized else null,
            raw = normalized
        )
    }

    /**
     * The id is the method name with a fixed suffix, so two calls of the same method share an id.
     * A missing arguments object is written as JSON null, so the key is always present.
     */
    private fun buildRequest(
        method: String,
        arguments: JSONObject? = null
    ): String {
        return JSONObject().apply {
            put("id", "$method#matevpn")
            put("method", method)
            put("arguments", arguments ?: JSONObject.NULL)
        }.toString()
    }

    /**
     * error and raw are only written when non-blank.
     */
    private fun buildResponse(
        handledBy: String,
        ok: Boolean,
        error: String? = null,
        raw: String? = null
    ): String {
        return JSONObject().apply {
            put("ok", ok)
            put("handledBy", handledBy)
            if (!error.isNullOrBlank()) put("error", error)
            if (!raw.isNullOrBlank()) put("raw", raw)
        }.toString()
    }

    fun handleMessage(message: String, callback: (String) -> Unit): Result<Unit> {
        // Unparseable text gives a null action and so the else branch, where the raw text is
        // forwarded as-is when the flag is on.
        val action = runCatching { JSONObject(message) }.getOrNull()

        // Exceptions from the callback or the core call are caught into the returned Result.
        return runCatching {
            when (action?.optString("action").orEmpty()) {
                "clear_logs" -> {
                    // Logs are cleared by sending an empty list.
                    MainActivity.instance.onMessages(ArrayList<String>())
                    callback(buildResponse(handledBy = "host", ok = true))
                }

                "restart" -> {
                    // setPackage limits the broadcast to this app's own package.
                    Application.instance.sendBroadcast(
                        Intent("net.syvavel.app.sfa.SERVICE_RELOAD")
                            .setPackage(Application.instance.packageName)
                    )
                    callback(buildResponse(handledBy = "host", ok = true))
                }

                "start_log" -> {
                    // The log actions are sent without checking the preference flag.
                    CoreBridge.invokeMethod(
                        buildRequest("startLog"),
                        EventListenerAdapter(callback, this)
                    )
                }

                "stop_log" -> {
                    CoreBridge.invokeMethod(
                        buildRequest("stopLog"),
                        EventListenerAdapter(callback, this)
                    )
                }

                else -> {
                    // With the flag off, the caller still gets a failure reply rather than
                    // silence.
                    if (!isKernelBridgeAvailable()) {
                        callback(
                            buildResponse(
                                handledBy = "controller",
                                ok = false,
                                error = "FlClash kernel bridge is disabled"
                            )
                        )
                    } else {
                        val request = handleAction(action) ?: message
                        CoreBridge.invokeMethod(
                            request,
                            EventListenerAdapter(callback, this)
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns false with the flag off, without touching the status.
     */
    suspend fun startService(): Result<Boolean> {
        return runCatching {
            if (!isKernelBridgeAvailable()) {
                false
            } else {
                MainActivity.instance.postServiceStatus(ServiceStatus.Starting)
                // getOrThrow moves a core failure into runCatching, so onFailure posts Stopped and
                // raises an alert. On success the status is left at Starting here.
                val started = getCoreService().startKernel().getOrThrow()
                if (!started) {
                    MainActivity.instance.postServiceStatus(ServiceStatus.Stopped)
                }
                started
            }
        }.onFailure {
            MainActivity.instance.postServiceStatus(ServiceStatus.Stopped)
            MainActivity.instance.onAlert(AlertType.StartService, it.message)
        }
    }

    /**
     * Returns true with the flag off, treating a disabled bridge as already stopped.
     */
    suspend fun stopService(): Result<Boolean> {
        return runCatching {
            if (!isKernelBridgeAvailable()) {
                true
            } else {
                MainActivity.instance.postServiceStatus(ServiceStatus.Stopping)
                // Suspends until the core answers stopLog. Its Result is discarded before the
                // kernel is stopped.
                stopLog()
                val stopped = getCoreService().stopKernel().getOrThrow()
                MainActivity.instance.postServiceStatus(ServiceStatus.Stopped)
                stopped
            }
        }.onFailure {
            // Unlike startService, a stop failure posts Stopped but raises no alert.
            MainActivity.instance.postServiceStatus(ServiceStatus.Stopped)
        }
    }

    private suspend fun invokeCoreMethod(method: String): Result<String> {
        // The coroutine stays suspended until InvokeCallback resumes the continuation with the
        // core's reply.
        return suspendCancellableCoroutine { continuation ->
            val request = buildRequest(method)
            Log.d("MateKernelCore", "Invoke core method: $request")
            CoreBridge.invokeMethod(request, InvokeCallback(method, continuation))
        }
    }

    suspend fun startLog(): Result<String> {
        return invokeCoreMethod("startLog")
    }

    suspend fun stopLog(): Result<String> {
        return invokeCoreMethod("stopLog")
    }

    fun getTrafficStats(): Result<Map<String, Long>> {
        return runCatching {
            // Both guards throw, so the caller gets a failed Result with that message.
            if (!isKernelBridgeAvailable()) {
                throw IllegalStateException("FlClash kernel bridge is disabled")
            }
            if (!CoreBridge.isNativeAvailable()) {
                throw IllegalStateException("FlClash core native library is unavailable")
            }

            val onlyStatisticsProxy = getCoreService().host.sharedState.onlyStatisticsProxy
            // Both queries use the same onlyStatisticsProxy setting from shared state.
            val traffic = JSONObject(CoreBridge.getTraffic(onlyStatisticsProxy))
            val totalTraffic = JSONObject(CoreBridge.getTotalTraffic(onlyStatisticsProxy))

            // Connection counts are always 0, and a missing up or down field defaults to 0.
            mapOf(
                "connections-in" to 0L,
                "connections-out" to 0L,
                "uplink" to traffic.optLong("up", 0L),
                "downlink" to traffic.optLong("down", 0L),
                "uplink-total" to totalTraffic.optLong("up", 0L),
                "downlink-total" to totalTraffic.optLong("down", 0L),
            )
        }
    }

    private fun isKernelBridgeAvailable(): Boolean {
        // The flag defaults to false, so the bridge stays off unless the preference is set.
        return Prefs.prefs().getBoolean("flutter.experimental_flclash_kernel_enabled", false)
    }
}
