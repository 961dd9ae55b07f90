/*
 * Polls kernel traffic counters while the scope is active and shows uplink and downlink, labelled
 * per second, in notification id 1, reposting it only when the text changes.
 */
package app.bg.task

import android.app.NotificationManager
import app.kernel.KernelBridge
import app.notification.TrafficNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import net.syvavel.app.Application

class TrafficMonitorTask(
    private val notifier: TrafficNotifier,
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            // A failed read gives an empty map, so both values fall back to 0.
            val traffic = KernelBridge.getTrafficStats()
                .getOrElse { emptyMap() }

            val uplink = (traffic["uplink"] as Long?) ?: 0L
            val downlink = (traffic["downlink"] as Long?) ?: 0L

            val text = "${TrafficNotifier.formatBytes(uplink)}/s ↑   ${TrafficNotifier.formatBytes(downlink)}/s ↓"
            // Only refresh the notification when the text changes
            if (text != notifier.lastText) {
                notifier.lastText = text
                val manager = Application.notificationManager.value as NotificationManager
                manager.notify(1, notifier.buildNotification(text, notifier.title))
            }

            // Lets other coroutines run and ends the loop on cancellation; with no delay, polling
            // is continuous.
            yield()
        }
    }
}
