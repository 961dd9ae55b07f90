package app.kernel2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import androidx.lifecycle.z_2;

import c2.A_2;
import c2.d0_2;
import c2.u;
import app.model.ServiceStatus;
import app.service.IService;
import app.service.IServiceCallback;
import app.service.ServiceCallbackProxy;

/**
 * Remote callbacks are kept in a RemoteCallbackList, which drops a client's entry when its process
 * dies.
 */
public final class ServiceStub extends Binder implements IService {
    public final RemoteCallbackList callbacks;
    public final k2.c_2 messageQueue;
    public final z_2 statusLiveData;
    public final h2.c_2 scope;
    public final H1.f_2 statusObserver;

    public ServiceStub(z_2 statusLiveData) {
        attachInterface(this, "net.syvavel.app.IService");
        this.statusLiveData = statusLiveData;
        this.callbacks = new RemoteCallbackList();
        this.messageQueue = new k2.c_2();
        d0_2 job = new d0_2();
        j2.e dispatcher = A_2.a;
        this.scope = u.b(a.a_2.z(job, h2.n.a.h));
        this.statusObserver = new H1.f_2(5, this);
        // The observer is registered in the constructor, so status changes are observed from the
        // moment the stub exists.
        statusLiveData.d(statusObserver);
    }

    public final void startWork(T1.l_2 block) {
        u.j(scope, null, new f_2(this, block, null), 3);
    }

    @Override // app.service.IService
    public final IBinder asBinder() {
        return this;
    }

    @Override // app.service.IService
    public final int getStatus() {
        ServiceStatus status = (ServiceStatus) this.statusLiveData.c();
        // No value yet counts as Stopped, so callers always get a valid ordinal.
        return (status == null ? ServiceStatus.Stopped : status).ordinal();
    }

    @Override // app.service.IService
    public final void registerCallback(IServiceCallback serviceCallback) {
        U1.i_2.e(serviceCallback, "callback");
        this.callbacks.register(serviceCallback);
    }

    @Override // app.service.IService
    public final void unregisterCallback(IServiceCallback serviceCallback) {
        this.callbacks.unregister(serviceCallback);
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        IServiceCallback callback = null;
        if (1 <= code && 16777215 >= code) {
            data.enforceInterface("net.syvavel.app.IService");
        }
        // INTERFACE_TRANSACTION
        if (code == 1598968902) {
            reply.writeString("net.syvavel.app.IService");
            return true;
        }
        if (code == 1) {
            // The status is written after writeNoException because the reader expects the
            // exception header first.
            int status = getStatus();
            reply.writeNoException();
            reply.writeInt(status);
            return true;
        }
        if (code == 2) {
            IBinder binder = data.readStrongBinder();
            // A null binder leaves callback null.
            if (binder != null) {
                // A callback living in this process returns its own stub. Any other binder is
                // wrapped in a proxy that forwards through remote.
                IInterface localInterface = binder.queryLocalInterface("net.syvavel.app.IServiceCallback");
                if (localInterface != null && localInterface instanceof IServiceCallback) {
                    callback = (IServiceCallback) localInterface;
                } else {
                    ServiceCallbackProxy proxy = new ServiceCallbackProxy();
                    callback = proxy;
                    proxy.remote = binder;
                }
            }
            registerCallback(callback);
            reply.writeNoException();
            return true;
        }
        if (code != 3) {
            return super.onTransact(code, data, reply, flags);
        }
        // Decoded the same way as code 2, so register and unregister see the same kind of object.
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
            IInterface localInterface = binder.queryLocalInterface("net.syvavel.app.IServiceCallback");
            if (localInterface != null && localInterface instanceof IServiceCallback) {
                callback = (IServiceCallback) localInterface;
            } else {
                ServiceCallbackProxy proxy = new ServiceCallbackProxy();
                callback = proxy;
                proxy.remote = binder;
            }
        }
        unregisterCallback(callback);
        return true;
    }
}
