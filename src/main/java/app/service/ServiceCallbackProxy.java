/*
 * Client-side Binder proxy that turns ServiceCallback calls into transactions on the remote
 * IBinder. Each method obtains a data parcel and a reply parcel and writes the IServiceCallback
 * interface token and its arguments. It then transacts with a fixed code and reads back any
 * exception the remote side wrote, recycling both parcels in finally. remote must be set before
 * any call.
 */
package app.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public final class ServiceCallbackProxy implements ServiceCallback {
    public IBinder remote;

    @Override
    public final void onItemsChanged(List<String> items) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("net.syvavel.app.IServiceCallback");
            data.writeStringList(items);
            // Code 4 is the items transaction, while onStatusChanged uses 1 and onEvent uses 2;
            // the receiving side must dispatch on these same codes.
            this.remote.transact(4, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this.remote;
    }

    @Override
    public final void onStatusChanged(int status) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("net.syvavel.app.IServiceCallback");
                data.writeInt(status);
                this.remote.transact(1, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable e) {
            // This method declares no checked exception, so a RemoteException from transact or
            // readException is rethrown unchecked, without wrapping.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onEvent(String message, int type) {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("net.syvavel.app.IServiceCallback");
                // Writes type before message, so the receiver must read an int and then a string.
                data.writeInt(type);
                data.writeString(message);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
