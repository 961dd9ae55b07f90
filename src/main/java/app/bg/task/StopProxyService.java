/*
 * Coroutine body that stops the ProxyService. invoke builds a new instance through create for the
 * given continuation and runs it at once with Unit; throwOnFailure rethrows a failed incoming
 * result before stopSelf is reached, and the body finishes without suspending.
 */
package app.bg.task;

import kotlin.ResultKt;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import net.syvavel.app.bg.ProxyService;

public final class StopProxyService extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ProxyService service;

    public StopProxyService(ProxyService service, Continuation continuation) {
        super(2, continuation);
        this.service = service;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((StopProxyService) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new StopProxyService(this.service, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // stopSelf only asks the system to stop the service; it is not destroyed while clients are
        // still bound to it.
        this.service.stopSelf();
        return Unit.INSTANCE;
    }
}
