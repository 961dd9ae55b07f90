/*
 * Receives IServiceCallback transactions through Binder and forwards each one to the listener of
 * the given ServiceBinder, either through the ServiceCallback methods or directly. Status and
 * alert types cross the process boundary as enum ordinals and are turned back into ServiceStatus
 * and AlertType here by indexing their values() arrays. Messages arrive either as a single string
 * or as a string list.
 */
package app.kernel2;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import app.binder.ServiceBinder;
import app.status.AlertType;
import app.status.ServiceStatus;
import app.service.ServiceCallback;

/**
 * Each user transaction code maps to one call on the binder's ServiceListener.
 */
public final class ServiceCallbackStub extends Binder implements ServiceCallback {
    /**
     * The listener is read from this binder on every call, so whichever listener it holds at that
     * moment receives the call.
     */
    public final ServiceBinder binder;

    public ServiceCallbackStub(ServiceBinder binder) {
        // Registering under the descriptor lets queryLocalInterface in the same process return
        // this object itself instead of a proxy.
        attachInterface(this, "net.syvavel.app.IServiceCallback");
        this.binder = binder;
    }

    @Override // app.service.ServiceCallback
    public final IBinder asBinder() {
        return this;
    }

    @Override // app.service.ServiceCallback
    public final void onItemsChanged(List messages) {
        Intrinsics.checkNotNullParameter(messages, "messages");
        this.binder.listener.onMessages(messages);
    }

    @Override // app.service.ServiceCallback
    public final void onStatusChanged(int ordinal) {
        // The ordinal indexes the declared constants, so 0 gives the first one; a value outside
        // the range throws ArrayIndexOutOfBoundsException.
        ServiceStatus status = ServiceStatus.values()[ordinal];
        Intrinsics.checkNotNullParameter(status, "status");
        this.binder.listener.onStatusChanged(status);
    }

    @Override // app.service.ServiceCallback
    public final void onEvent(String message, int type) {
        // The alert type is decoded the same way as the status, so an out-of-range ordinal throws
        // here too.
        AlertType alertType = AlertType.values()[type];
        Intrinsics.checkNotNullParameter(alertType, "type");
        this.binder.listener.onAlert(alertType, message);
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only call transactions have their interface token checked.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            // A token that does not match the descriptor makes enforceInterface throw a
            // SecurityException before any code is handled.
            data.enforceInterface("net.syvavel.app.IServiceCallback");
        }
        if (code == INTERFACE_TRANSACTION) {
            // Answering the interface query with the descriptor lets callers confirm which
            // interface this binder serves.
            reply.writeString("net.syvavel.app.IServiceCallback");
            return true;
        }
        if (code == 1) {
            onStatusChanged(data.readInt());
            reply.writeNoException();
            return true;
        }
        if (code == 2) {
            // The sender writes the type before the message, and the reads must follow that same
            // order.
            int typeOrdinal = data.readInt();
            onEvent(data.readString(), typeOrdinal);
            reply.writeNoException();
            return true;
        }
        if (code == 3) {
            String message = data.readString();
            // Code 3 bypasses the ServiceCallback methods and passes the single string straight to
            // onMessage.
            this.binder.listener.onMessage(message);
            reply.writeNoException();
            return true;
        }
        // Any code not handled above falls through to Binder's default handling.
        if (code != 4) {
            return super.onTransact(code, data, reply, flags);
        }
        onItemsChanged(data.createStringArrayList());
        reply.writeNoException();
        return true;
    }
}
