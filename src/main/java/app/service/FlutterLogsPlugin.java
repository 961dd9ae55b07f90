/*
 * Flutter plugin that exposes the activity's collected log messages to Dart and lets Dart clear
 * them. On attach it registers a handler on its own method channel. getLogs replies at once with a
 * snapshot list, while clearLogs launches a coroutine on the application's main scope that
 * completes the call through clearLogs with CommandBridge.
 */
package app.service;

import java.util.ArrayList;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

import net.syvavel.app.Application;
import net.syvavel.app.MainActivity;

public final class FlutterLogsPlugin implements FlutterPlugin {
    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public final void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
    }

    @Override // io.flutter.embedding.engine.plugins.FlutterPlugin
    public final void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        Intrinsics.checkNotNullParameter(flutterPluginBinding, "flutterPluginBinding");
        // Only attach wires anything up: "service.logs" answers getLogs and clearLogs.
        new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "net.nexgentechhub.app/service.logs").setMethodCallHandler((call, result) -> {
            if ("getLogs".equals(call.method)) {
                // Copies messages into a new ArrayList, so the reply is a snapshot;
                // MainActivity.instance must already be set when the call arrives.
                result.success(new ArrayList<>(MainActivity.instance.messages));
            } else if ("clearLogs".equals(call.method)) {
                // The result is handed to the coroutine, which must answer the call; the handler
                // itself returns without replying.
                BuildersKt.launch((CoroutineScope) Application.mainScope.getValue(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> ClearLogsCoroutineKt.clearLogs(result, CommandBridge.INSTANCE, c));
            } else {
                result.notImplemented();
            }
        });
    }
}
