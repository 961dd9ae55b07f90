// Stand-in for Flutter's generated-plugin registration: the app has no generated plugins.
package io.flutter.embedding.engine.plugins.util;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegister {
    private GeneratedPluginRegister() {
    }

    /**
     * Registers nothing, while Flutter's looks up the generated registrant and calls it.
     */
    public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
    }
}
