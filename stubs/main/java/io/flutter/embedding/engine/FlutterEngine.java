// Stand-in for the Flutter engine: holds the messenger to the (played) Dart side and the plugin registry.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;

/**
 * Starts no Dart VM or native engine, unlike Flutter's FlutterEngine.
 */
public class FlutterEngine {
    public final BinaryMessenger dartExecutor = new BinaryMessenger();
    public final PluginRegistry pluginRegistry = new PluginRegistry(dartExecutor);
}
