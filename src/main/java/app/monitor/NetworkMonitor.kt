/*
 * Owns the service's foreground notification and one traffic job: showMessage puts up a fixed
 * line, refresh restarts the job, and stop cancels it and removes the notification.
 */
package app.monitor

import android.app.Service
import androidx.core.app.ServiceCompat
import app.bg.task.TrafficMonitorTask
import app.notification.TrafficNotifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import net.syvavel.app.Application

/**
 * Keeps the service in the foreground with notification 1, and while refreshed keeps its traffic
 * line current.
 */
class NetworkMonitor(private val service: Service) {
    private val notifier = TrafficNotifier(service)
    private var job: Job? = null

    fun showMessage(title: String, resId: Int) {
        notifier.title = title
        notifier.lastText = service.getString(resId)
        service.startForeground(1, notifier.buildNotification(notifier.lastText, title))
    }

    fun refresh() {
        // Cancelling first keeps at most one traffic job per monitor.
        job?.cancel()
        // The job lives in the app's default scope rather than the service's, so stop or another
        // refresh must end it.
        job = (Application.defaultScope.value as CoroutineScope).launch {
            TrafficMonitorTask(notifier).run(this)
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }
}
