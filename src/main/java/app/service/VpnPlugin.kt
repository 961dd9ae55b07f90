/*
 * Exposes startKernel, stopKernel and poll on the vpn channel, each launched on the main scope;
 * the two kernel calls reply false on failure.
 */
package app.service

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.syvavel.app.Application

/**
 * "vpn": the kernel start and stop without the status checks of "service".
 */
class VpnPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(binding.binaryMessenger, "net.nexgentechhub.app/vpn").setMethodCallHandler(this)
    }

    /**
     * Nothing is held, so detach has nothing to release.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val main = Application.mainScope.value as CoroutineScope
        // The launches return at once, so the reply comes later from startKernel or stopKernel.
        when (call.method) {
            "startKernel" -> main.launch { startKernel(result) }
            "stopKernel" -> main.launch { stopKernel(result) }
            // The poll answers nothing.
            "poll" -> main.launch { StatePoller().poll() }
            else -> result.notImplemented()
        }
    }
}
