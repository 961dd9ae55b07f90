/*
 * Coroutine body that shows a message on the ProxyService's network monitor next to the
 * running-notification string and then refreshes the monitor. invoke builds a fresh copy through
 * create, so each launch has its own continuation, and runs it immediately with Unit. A failed
 * incoming result is rethrown by throwOnFailure before anything is shown, and the body never
 * suspends.
 */
package app.bg.task;

import kotlin.ResultKt;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import net.syvavel.app.R;
import net.syvavel.app.bg.ProxyService;

public final class ShowStatusAndRefresh extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String message;
    public final ProxyService service;

    public ShowStatusAndRefresh(ProxyService service, String message, Continuation continuation) {
        super(2, continuation);
        this.service = service;
        this.message = message;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowStatusAndRefresh) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ShowStatusAndRefresh(this.service, this.message, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        this.service.networkMonitor.showMessage(this.message, R.string.notification_running);
        this.service.networkMonitor.refresh();
        return Unit.INSTANCE;
    }
}
