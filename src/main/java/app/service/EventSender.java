/*
 * Coroutine body that forwards one named event to the Dart side through the owning
 * LifecyclePlugin's method channel. invoke makes a copy through create that holds the same owner
 * and event name, then runs invokeSuspend on it. invokeSuspend calls the "event" method with the
 * name as its argument and passes no result callback, so no reply is awaited.
 */
package app.service;

import io.flutter.plugin.common.MethodChannel;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import kotlin.jvm.internal.Intrinsics;

public final class EventSender extends SuspendLambda implements Function2<Object, Object, Object> {
    public final LifecyclePlugin owner;
    public final String eventName;

    public EventSender(LifecyclePlugin owner, String eventName, Continuation completion) {
        super(2, completion);
        this.owner = owner;
        this.eventName = eventName;
    }

    @Override
    public Object invoke(Object object, Object object2) {
        return ((EventSender) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object receiver, Continuation completion) {
        return new EventSender(this.owner, this.eventName, completion);
    }

    @Override
    public Object invokeSuspend(Object receiver) {
        ResultKt.throwOnFailure(receiver);
        MethodChannel channel = this.owner.channel;
        // The owner's channel must be assigned before this runs; while it is still null, an
        // uninitialized-property exception is thrown and no event is sent.
        if (channel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("channel");
            throw null;
        }
        channel.invokeMethod("event", this.eventName, null);
        return Unit.INSTANCE;
    }

}
