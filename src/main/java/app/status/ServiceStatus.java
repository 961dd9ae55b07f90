/*
 * Its name is what LifecyclePlugin sends to the Dart side on each change.
 */
package app.status;

/**
 * Lifecycle of the VPN and proxy services. The ordinal travels over the binder, so the order is
 * part of the protocol.
 */
public enum ServiceStatus {
    Stopped,
    Starting,
    Started,
    Stopping
}
