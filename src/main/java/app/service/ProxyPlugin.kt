/*
 * Routes calls on the proxy channel: group selection and URL tests run as coroutines on the main
 * scope, and raw messages go straight to KernelBridge.
 */
package app.service

import app.kernel.KernelBridge
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.syvavel.app.Application

/**
 * "proxy": proxy groups and raw kernel messages.
 */
class ProxyPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(binding.binaryMessenger, "net.nexgentechhub.app/proxy").setMethodCallHandler(this)
    }

    /**
     * Nothing to undo on detach, since the channel is never stored.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Read from the lazy on each call; the lazy builds the scope only once.
        val main = Application.mainScope.value as CoroutineScope
        // The message path answers from the bridge callback, and a failed handleMessage becomes an
        // error coded "message".
        when (call.method) {
            "selectOutbound" -> main.launch { SelectOutbound(result, call, CommandBridge).select() }
            "urlTest" -> main.launch { urlTest(result, call, CommandBridge) }
            "message" -> KernelBridge.handleMessage(call.arguments.toString()) { result.success(it) }
                .onFailure { result.error("message", it.message, null) }
            else -> result.notImplemented()
        }
    }
}
