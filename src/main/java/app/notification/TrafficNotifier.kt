/*
 * Makes the service's ongoing notification on one low-importance channel, and formats byte counts
 * for its traffic text.
 */
package app.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import java.util.Locale
import net.syvavel.app.Application
import settings.ServiceSettings

/**
 * Builds the service's foreground notification: the profile as title, a status or traffic line as
 * text, and a stop action when the notification params ask for one.
 */
class TrafficNotifier(private val service: Service) {
    var title = ""
    var lastText = ""

    init {
        // Channels exist only from API 26; creating one that already exists with the same id does
        // not add a second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (Application.notificationManager.value as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Service", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    fun buildNotification(text: String, title: String): Notification {
        // Ongoing and alert-once, so frequent traffic updates make no sound after the first and
        // the user cannot swipe the notification away.
        val builder = NotificationCompat.Builder(service, CHANNEL_ID)
            .setSmallIcon(service.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
        // Read on every build, so a change to the params shows on the next update.
        val params = ServiceSettings.notificationParams.value
        if (params != null && params.showStopAction) {
            val close = Intent("net.syvavel.app.SERVICE_CLOSE").setPackage(service.packageName)
            // Request code 0 with an immutable flag: every stop action shares this one pending
            // intent.
            val pending = PendingIntent.getBroadcast(service, 0, close, PendingIntent.FLAG_IMMUTABLE)
            // Icon 0 means the action has no icon.
            builder.addAction(0, params.stopText, pending)
        }
        return builder.build()
    }

    companion object {
        private const val CHANNEL_ID = "service"

        /**
         * 1024-based units, one decimal from KB on: 512 gives "512 B", 1536 gives "1.5 KB".
         */
        fun formatBytes(bytes: Long): String {
            if (bytes < 1024) {
                return "$bytes B"
            }
            var value = bytes.toDouble()
            var unit = 0
            // Stops at TB, so larger values stay in TB, e.g. 2^50 bytes divides four times to 1024
            // and gives "1024.0 TB".
            while (value >= 1024 && unit < UNITS.size - 1) {
                value /= 1024
                unit++
            }
            // Locale.ROOT keeps the dot as decimal mark on every device, e.g. 1048576 gives "1.0
            // MB".
            return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit])
        }

        private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")
    }
}
