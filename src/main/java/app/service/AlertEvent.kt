package app.service

import app.status.AlertType
import app.status.ServiceStatus

/**
 * An alert paired with the service status at the moment it was raised.
 */
data class AlertEvent(val status: ServiceStatus, val type: AlertType, val message: String?)
