package app.service

import android.util.Log
import app.kernel.KernelBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import net.syvavel.app.MainActivity

// Polls traffic stats for as long as the scope is active and a listener is attached.
internal suspend fun pollStats(scope: CoroutineScope, channel: StatsPlugin) {
    // eventSink is rechecked on every pass, so polling stops once the listener detaches.
    while (scope.isActive && channel.eventSink != null) {
        val stats = KernelBridge.getTrafficStats()
        if (stats.isSuccess) {
            val map = stats.getOrThrow()
            MainActivity.instance.runOnUiThread { channel.eventSink?.success(map) }
        } else {
            Log.d("A/StatsChannel", "stats poll failed: ${stats.exceptionOrNull()?.message}")
        }
        // Lets cancellation and other coroutines in; there is no delay between polls.
        yield()
    }
}
