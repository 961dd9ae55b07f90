/*
 * Sends url_test through the bridge with the call's groupTag and replies with its answer.
 */
package app.service

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Collections

// A failure is answered as an error.
internal suspend fun urlTest(result: MethodChannel.Result, request: MethodCall, bridge: CommandBridge) {
    runCatching {
        // Non-map arguments fail the cast and become an error reply; a missing groupTag is sent as
        // null.
        result.success(bridge.send("url_test", Collections.singletonMap("groupTag", (request.arguments as Map<*, *>)["groupTag"])))
    }.onFailure { result.error("urlTest", it.message, null) }
}
