/*
 * Forwards a Flutter request to pick an outbound within a group to the CommandBridge as a
 * select_outbound command. It answers with whatever the bridge returns, or with a selectOutbound
 * error.
 */
package app.service

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class SelectOutbound(
    private val pendingResult: MethodChannel.Result,
    private val call: MethodCall,
    private val invoker: CommandBridge,
) {
    suspend fun select() {
        runCatching {
            // Non-map arguments throw, are caught, and are answered as an error.
            val args = call.arguments as Map<*, *>
            // Missing keys do not fail the call; they go into the command data as null values.
            val groupTag = args["groupTag"]
            val outboundTag = args["outboundTag"]
            val result = invoker.send(
                methodType = "select_outbound",
                methodData = mapOf("groupTag" to groupTag, "outboundTag" to outboundTag),
            )
            pendingResult.success(result)
        }.onFailure { pendingResult.error("selectOutbound", it.message, null) }
    }
}
