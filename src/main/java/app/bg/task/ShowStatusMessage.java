/*
 * Coroutine body that shows a message on the ProxyService's network monitor together with the
 * starting-notification string, without a refresh. invoke copies the lambda through create, giving
 * every launch its own continuation, then runs the copy at once with Unit. throwOnFailure rethrows
 * a failed incoming result before the monitor is touched, and the body completes without
 * suspending.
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

public final class ShowStatusMessage extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String message;
    public final ProxyService service;

    public ShowStatusMessage(ProxyService service, String message, Continuation continuation) {
        super(2, continuation);
        this.service = service;
        this.message = message;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ShowStatusMessage) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ShowStatusMessage(this.service, this.message, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        this.service.networkMonitor.showMessage(this.message, R.string.notification_starting);
        return Unit.INSTANCE;
    }
}
