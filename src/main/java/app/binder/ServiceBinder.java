/*
 * Holds the pieces one binding shares: the context and listener passed in, a callback stub and a
 * KernelConnection, both of which get this binder back.
 */
package app.binder;

import android.content.ContextWrapper;

import app.bg.task.ServiceListener;
import app.kernel2.KernelConnection;
import app.kernel2.ServiceCallbackStub;

/**
 * Ties an activity to the running service: serviceConnection binds it, and callback carries the
 * service's status, alerts and log back to the activity when listen is true.
 */
public final class ServiceBinder {
    public final ContextWrapper context;
    public final ServiceListener listener;
    public final boolean listen;
    public final ServiceCallbackStub callback = new ServiceCallbackStub(this);
    public final KernelConnection serviceConnection;

    public ServiceBinder(ContextWrapper context, ServiceListener listener, boolean listen) {
        this.context = context;
        this.listener = listener;
        this.listen = listen;
        // Built last, after listen and listener are set, because the connection reads them and
        // callback from this binder once the service connects.
        this.serviceConnection = new KernelConnection(context, this);
    }
}
