package app.bg.task;

import app.service.ServiceCallback;
import app.status.AlertType;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * Sends the stored throwable's message to a ServiceCallback as a StartService alert, and both
 * kinds send the same event. It returns Unit, so it fits wherever a one-argument Kotlin function
 * is expected.
 */
public final class ErrorCallback implements Function1 {
    public final int kind;
    public final Throwable error;

    public ErrorCallback(Throwable error, int kind) {
        this.kind = kind;
        this.error = error;
    }

    @Override
    public final Object invoke(Object obj) {
        ServiceCallback serviceCallback = (ServiceCallback) obj;
        // kind 0 reports for the proxy service, any other kind for the VPN service
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(serviceCallback, "callback");
                // getMessage may return null, and then the callback receives null text.
                serviceCallback.onEvent(this.error.getMessage(), AlertType.StartService.ordinal());
                return Unit.INSTANCE;
            default:
                Intrinsics.checkNotNullParameter(serviceCallback, "callback");
                serviceCallback.onEvent(this.error.getMessage(), AlertType.StartService.ordinal());
                return Unit.INSTANCE;
        }
    }
}
