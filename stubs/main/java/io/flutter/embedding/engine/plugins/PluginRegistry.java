// Stand-in for the Flutter engine's plugin registry: attaches added plugins to the engine's messenger.
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.ArrayList;
import java.util.List;

public class PluginRegistry {
    private final BinaryMessenger messenger;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    public void add(FlutterPlugin plugin) {
        synchronized (plugins) {
            // Skips only the same plugin object, while Flutter's registry skips any plugin whose
            // class was already added.
            if (plugins.contains(plugin)) return;
            plugins.add(plugin);
        }
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
    }
}
