/*
 * Routes core log lines to the activity; a line that arrives while no MainActivity instance exists
 * is dropped.
 */
package app.kernel

import net.syvavel.app.MainActivity

object Kernel {
    /**
     * Attaches the core's event listener: each log line goes to the UI log on the main thread.
     */
    @JvmStatic
    fun setup() {
        KernelBridge.attachEventListener { line ->
            MainActivity.instance?.let { activity -> activity.runOnUiThread { activity.onMessage(line) } }
        }
    }
}
