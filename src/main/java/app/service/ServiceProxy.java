/*
 * Client-side Binder proxy for IService that turns each call into a transaction on the remote
 * IBinder. getStatus and registerCallback wait for a reply, read back any remote exception and
 * recycle both parcels. unregisterCallback is sent one-way with only a data parcel. The
 * transaction codes are 1 for status, 2 for register and 3 for unregister.
 */
package app.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ServiceProxy implements IService {
    public IBinder remote;

    @Override
    public final void unregisterCallback(ServiceCallback callback) throws RemoteException {
        // FLAG_ONEWAY: a failure on the remote side is never reported back here.
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("net.syvavel.app.IService");
            data.writeStrongInterface(callback);
            // One-way call: no reply parcel.
            this.remote.transact(3, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }

    @Override
    public final int getStatus() {
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("net.syvavel.app.IService");
                this.remote.transact(1, data, reply, 0);
                reply.readException();
                // The status is read only after readException, so a failure reported by the remote
                // side is thrown before any int is read.
                return reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable e) {
            // getStatus declares no checked exception, so a RemoteException is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void registerCallback(ServiceCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("net.syvavel.app.IService");
            // Sends the callback's binder object, which the remote side can use to call back into
            // this process.
            data.writeStrongInterface(callback);
            this.remote.transact(2, data, reply, 0);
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

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
