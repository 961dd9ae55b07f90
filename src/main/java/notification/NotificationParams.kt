/*
 * The text and flags TrafficNotifier reads when it builds the notification.
 */
package notification

data class NotificationParams(
    val title: String,
    val stopText: String,
    val onlyStatisticsProxy: Boolean,
    val showStopAction: Boolean,
)
