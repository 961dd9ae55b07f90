/*
 * Forwards a clear_logs command with no arguments to the bridge, replies with its answer, then
 * hands the activity an empty message list.
 */
package app.service

import io.flutter.plugin.common.MethodChannel
import java.util.ArrayList
import net.syvavel.app.MainActivity

// A failure is answered as an error.
internal suspend fun clearLogs(result: MethodChannel.Result, bridge: CommandBridge) {
    runCatching {
        result.success(bridge.send("clear_logs", emptyMap()))
        MainActivity.instance.onMessages(ArrayList<String>())
    }.onFailure { result.error("clearLogs", it.message, null) }
}
