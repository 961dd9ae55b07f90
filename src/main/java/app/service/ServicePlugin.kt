/*
 * Dispatches the service channel: file work (init, saveConfig) runs on the IO scope, start, stop
 * and profile changes run on the main scope, and syncState is answered inline.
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
 * "service": setup, start and stop, profiles, the config file and the state the Dart side syncs.
 */
class ServicePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(binding.binaryMessenger, "net.nexgentechhub.app/service").setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Both scopes come from Application's lazies, so every call shares the same two scopes.
        val main = Application.mainScope.value as CoroutineScope
        val io = Application.ioScope.value as CoroutineScope
        // Each branch answers result itself; syncState answers true on success and an error coded
        // "syncState" on failure.
        when (call.method) {
            "init" -> io.launch(block = DirectorySetup(result, null) as suspend CoroutineScope.() -> Unit)
            "start" -> main.launch { StartService(result).start() }
            "stop" -> main.launch { StopService(result).stop() }
            "applyProfile" -> main.launch { ApplyProfile(result, call).apply() }
            "saveConfig" -> io.launch { SaveConfigFile(result, call).save() }
            "syncState" -> KernelBridge.getCoreService().restoreSharedState(call.arguments.toString())
                .onSuccess { result.success(true) }
                .onFailure { result.error("syncState", it.message, null) }
            else -> result.notImplemented()
        }
    }
}
