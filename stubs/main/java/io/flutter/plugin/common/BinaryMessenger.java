// Stand-in for Flutter's BinaryMessenger: the pipe between the app's channels and a Dart side played
// by the run example (no engine here). Calls are passed on on the caller's thread.
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class that hands call objects straight to handlers, unlike Flutter's BinaryMessenger, an
 * interface that sends encoded byte messages.
 */
public class BinaryMessenger {
    // What the Dart side receives from the app. Defaults: invocations are not implemented, events dropped.
    public interface DartSide {
        default void onMethodCall(String channel, MethodCall call, MethodChannel.Result callback) {
            if (callback != null) callback.notImplemented();
        }

        default void onEvent(String channel, Object event) {
        }

        default void onEventError(String channel, String errorCode, String errorMessage, Object errorDetails) {
        }

        default void onEndOfStream(String channel) {
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, Sink> activeSinks = new ConcurrentHashMap<>();
    private volatile DartSide dartSide;

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) result.notImplemented();
        else handler.onMethodCall(call, result);
    }

    // Starts the stream on the channel (a running one is cancelled first); false when no handler is set.
    public boolean listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        Sink old = activeSinks.remove(channel);
        if (old != null) {
            old.open = false;
            handler.onCancel(null);
        }
        Sink sink = new Sink(channel);
        activeSinks.put(channel, sink);
        handler.onListen(arguments, sink);
        return true;
    }

    // Stops the running stream on the channel; false when none runs.
    public boolean cancel(String channel, Object arguments) {
        Sink old = activeSinks.remove(channel);
        // Flutter's event channel answers such a cancel by sending an error back to Dart instead.
        if (old == null) return false;
        old.open = false;
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
        return true;
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call, MethodChannel.Result callback) {
        DartSide dart = dartSide;
        if (dart != null) dart.onMethodCall(channel, call, callback);
        else if (callback != null) callback.notImplemented();
    }

    private final class Sink implements EventChannel.EventSink {
        private final String channel;
        volatile boolean open = true;

        Sink(String channel) {
            this.channel = channel;
        }

        @Override
        public void success(Object event) {
            DartSide dart = dartSide;
            if (open && dart != null) dart.onEvent(channel, event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            DartSide dart = dartSide;
            if (open && dart != null) dart.onEventError(channel, errorCode, errorMessage, errorDetails);
        }

        @Override
        public void endOfStream() {
            if (!open) return;
            open = false;
            activeSinks.remove(channel, this);
            DartSide dart = dartSide;
            if (dart != null) dart.onEndOfStream(channel);
        }
    }
}
