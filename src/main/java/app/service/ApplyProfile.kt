/*
 * Records the profile path and name chosen from Flutter in preferences, then restarts the service
 * by a stop followed by a start, but only when its status reads Started. The call is answered with
 * a boolean, or with an applyProfile error on any exception.
 */
package app.service

import app.kernel.KernelBridge
import app.status.ServiceStatus
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import net.syvavel.app.MainActivity

internal class ApplyProfile(
    private val pendingResult: MethodChannel.Result,
    private val call: MethodCall,
) {
    suspend fun apply() {
        runCatching {
            // Null or non-map arguments become an empty map, so both values fall back to the
            // stored path and the default profile name.
            val args = call.arguments as? Map<*, *> ?: emptyMap<String, Any?>()
            val prefs = Prefs.prefs()
            val pathValue = args["path"] as String? ?: prefs.getString("flutter.active_config_path", "")!!
            prefs.edit().putString("flutter.active_config_path", pathValue).apply()
            val nameValue = (args["name"] as String?) ?: Prefs.defaultProfileName()
            prefs.edit().putString("flutter.active_profile_name", nameValue).apply()
            // Any status other than Started skips the restart, but the preferences saved above are
            // kept.
            if (MainActivity.instance.statusLiveData.value != ServiceStatus.Started) {
                pendingResult.success(true)
                return
            }
            // Restart the running service so the new profile is used
            val stopped = KernelBridge.stopService().getOrDefault(false)
            // A failed Result or a false stop ends the call here, without trying to start.
            if (!stopped) {
                pendingResult.success(false)
                return
            }
            pendingResult.success(KernelBridge.startService().getOrDefault(false))
        }.onFailure { pendingResult.error("applyProfile", it.message, null) }
    }
}
