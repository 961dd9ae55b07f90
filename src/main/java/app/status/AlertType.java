/*
 * Kinds of alert sent to the activity and passed on to the Dart side by name.
 */
package app.status;

/**
 * Alerts the services and the kernel path raise. The ordinal travels over the binder, so
 * StartService must stay at index 5; the reserved slots keep it there.
 */
public enum AlertType {
    RequestVPNPermission,
    RequestNotificationPermission,
    Reserved2,
    Reserved3,
    Reserved4,
    StartService
}
