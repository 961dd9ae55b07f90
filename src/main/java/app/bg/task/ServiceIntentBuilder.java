package app.bg.task;

import android.content.ContextWrapper;
import android.content.Intent;

import app.service.Prefs;

import kotlin.ResultKt;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

/**
 * One-argument suspend function that produces the explicit intent for the service class configured
 * in Prefs. Each invoke makes a new instance, so calls never share a continuation.
 */
public final class ServiceIntentBuilder extends SuspendLambda implements Function1<Object, Object> {
    public final ContextWrapper context;

    public ServiceIntentBuilder(ContextWrapper context, Continuation continuation) {
        super(1, continuation);
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj) {
        return new ServiceIntentBuilder(this.context, (Continuation) obj).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // The intent already names its class, so the class alone decides the target and the action
        // is extra.
        Intent intent = new Intent(this.context, Prefs.serviceClass()).setAction("net.syvavel.app.SERVICE");
        Intrinsics.checkNotNullExpressionValue(intent, "setAction(...)");
        return intent;
    }
}
