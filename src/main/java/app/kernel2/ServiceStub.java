/*
 * Serves IService over Binder, exposing a ServiceStatus held in LiveData and pushing every status
 * change to the registered callbacks. The constructor attaches an observer for as long as the
 * object lives. Each status change calls broadcast, which launches a BroadcastCoroutine on the
 * main dispatcher inside a supervisor scope. onTransact decodes transaction codes 1 to 3 into
 * getStatus, registerCallback and unregisterCallback, turning incoming binders into
 * ServiceCallback objects along the way.
 */
package app.kernel2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import kotlin.Unit;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import app.status.ServiceStatus;
import app.service.IService;
import app.service.ServiceCallback;
import app.service.ServiceCallbackProxy;

public final class ServiceStub extends Binder implements IService {
    /**
     * RemoteCallbackList holds the client callbacks and drops those whose hosting process dies.
     */
    public final RemoteCallbackList callbacks;
    public final Mutex broadcastLock;
    public final MutableLiveData statusLiveData;
    public final CoroutineScope scope;
    public final Observer statusObserver;

    public ServiceStub(MutableLiveData statusLiveData) {
        attachInterface(this, "net.syvavel.app.IService");
        this.statusLiveData = statusLiveData;
        this.callbacks = new RemoteCallbackList();
        // The mutex is created unlocked.
        this.broadcastLock = MutexKt.Mutex(false);
        // A SupervisorJob keeps one failed broadcast from cancelling the scope or any other
        // broadcast running in it.
        CompletableJob job = SupervisorKt.SupervisorJob(null);
        // The immediate main dispatcher runs a launch at once when the caller is already on the
        // main thread, and posts it to that thread otherwise.
        this.scope = CoroutineScopeKt.CoroutineScope(job.plus(Dispatchers.getMain().getImmediate()));
        // Each status change goes to every registered callback as its ordinal.
        this.statusObserver = status -> broadcast(callback -> {
            ((ServiceCallback) callback).onStatusChanged(((ServiceStatus) status).ordinal());
            return Unit.INSTANCE;
        });
        // observeForever ties the observer to no lifecycle, so status changes keep arriving until
        // it is removed.
        statusLiveData.observeForever(statusObserver);
    }

    public final void broadcast(Function1 block) {
        // Every call starts its own coroutine and returns without waiting for the block to be
        // applied to the callbacks.
        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> new BroadcastCoroutine(this, block).run(c));
    }

    @Override // app.service.IService
    public final IBinder asBinder() {
        return this;
    }

    @Override // app.service.IService
    public final int getStatus() {
        ServiceStatus status = (ServiceStatus) this.statusLiveData.getValue();
        // When the LiveData holds no value yet, the ordinal of Stopped is reported.
        return (status == null ? ServiceStatus.Stopped : status).ordinal();
    }

    @Override // app.service.IService
    public final void registerCallback(ServiceCallback serviceCallback) {
        Intrinsics.checkNotNullParameter(serviceCallback, "callback");
        this.callbacks.register(serviceCallback);
    }

    @Override // app.service.IService
    public final void unregisterCallback(ServiceCallback serviceCallback) {
        this.callbacks.unregister(serviceCallback);
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The callback stays null when the parcel carries a null binder. For code 2 that null then
        // makes registerCallback's check throw.
        ServiceCallback callback = null;
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface("net.syvavel.app.IService");
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("net.syvavel.app.IService");
            return true;
        }
        if (code == 1) {
            int status = getStatus();
            reply.writeNoException();
            // The client reads the exception header before the result, so writeNoException must
            // come before writeInt.
            reply.writeInt(status);
            return true;
        }
        if (code == 2) {
            IBinder binder = data.readStrongBinder();
            if (binder != null) {
                // A callback from the same process is used as it is; a callback from another
                // process is wrapped in a ServiceCallbackProxy pointing at its binder.
                IInterface localInterface = binder.queryLocalInterface("net.syvavel.app.IServiceCallback");
                if (localInterface != null && localInterface instanceof ServiceCallback) {
                    callback = (ServiceCallback) localInterface;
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
        IBinder binder = data.readStrongBinder();
        if (binder != null) {
            IInterface localInterface = binder.queryLocalInterface("net.syvavel.app.IServiceCallback");
            if (localInterface != null && localInterface instanceof ServiceCallback) {
                callback = (ServiceCallback) localInterface;
            } else {
                ServiceCallbackProxy proxy = new ServiceCallbackProxy();
                callback = proxy;
                proxy.remote = binder;
            }
        }
        // RemoteCallbackList matches entries by their binder, so a freshly built proxy around the
        // same binder still removes the earlier registration.
        unregisterCallback(callback);
        return true;
    }
}
