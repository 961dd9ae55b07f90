/*
 * Stores a config string from Flutter in preferences under config_options_json and as config.yaml
 * in the app files directory, refreshing KernelConfig between the two. It answers true, or a
 * saveConfig error.
 */
package app.service

import android.util.Log
import app.kernel.KernelConfig
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import net.syvavel.app.Application
import java.io.File

internal class SaveConfigFile(
    private val result: MethodChannel.Result,
    private val call: MethodCall,
) {
    fun save() {
        // Any exception, including a non-String argument, is answered as an error.
        runCatching {
            val config = call.arguments as String
            Prefs.prefs().edit().putString("config_options_json", config).apply()
            // The refresh runs before the file write, so a failed write is answered as an error
            // after preferences and KernelConfig have already changed.
            KernelConfig.refresh()
            // Also persist the config to a file
            val dir = Application.instance.filesDir
            val file = File(dir, "config.yaml")
            file.parentFile?.mkdirs()
            file.writeText(config)
            Log.d("A/MethodHandler", "runtime config saved: ${file.path}")
            result.success(true)
        }.onFailure { result.error("saveConfig", it.message, null) }
    }
}
