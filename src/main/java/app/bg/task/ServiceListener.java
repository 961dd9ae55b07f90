/*
 * Service-update callback: implementers must supply onStatusChanged, while the message,
 * message-list and alert hooks default to no-ops, the list one null-checking.
 */
package app.bg.task;

import java.util.List;

import app.status.AlertType;
import app.status.ServiceStatus;

import kotlin.jvm.internal.Intrinsics;

public interface ServiceListener {
    void onStatusChanged(ServiceStatus status);

    default void onMessage(String message) {
    }

    default void onMessages(List messages) {
        Intrinsics.checkNotNullParameter(messages, "messages");
    }

    default void onAlert(AlertType alert, String message) {
    }
}
