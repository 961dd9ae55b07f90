package app.service

import callback.ResultCallback
import request.Request
import java.util.Collections

// Failures are swallowed; no reply is sent in that case.
internal suspend fun urlTest(result: ResultCallback, request: Request, bridge: CommandBridge) {
    runCatching {
        // Only groupTag is forwarded; if that key is absent, null is sent.
        result.success(bridge.send("url_test", Collections.singletonMap("groupTag", (request.arguments as Map<*, *>)["groupTag"])))
    }
}
