/*
 * Coroutine body that starts a foreground service from the application context, using an intent
 * supplied by the caller. invoke copies the starter through create, keeping the same intent, and
 * then runs invokeSuspend. invokeSuspend logs the service class name taken from Prefs and passes
 * the intent to ContextCompat.startForegroundService.
 */
package app.service;

import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import net.syvavel.app.Application;

public final class ForegroundServiceStarter extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Intent serviceIntent;

    public ForegroundServiceStarter(Intent intent, Continuation completion) {
        super(2, completion);
        this.serviceIntent = intent;
    }

    @Override
    public Object invoke(Object object, Object object2) {
        return ((ForegroundServiceStarter) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object receiver, Continuation completion) {
        return new ForegroundServiceStarter(this.serviceIntent, completion);
    }

    @Override
    public Object invokeSuspend(Object receiver) {
        // Rethrows a failed resumption result, so nothing is logged or started.
        ResultKt.throwOnFailure(receiver);
        // Logs the class name from Prefs, not anything read from the intent.
        Log.d("ANDROID/MyActivity", "starting foreground service class=".concat(Prefs.serviceClass().getSimpleName()));
        // Starts the intent given at construction in the foreground; each copy reuses that same
        // intent.
        ContextCompat.startForegroundService(Application.instance, this.serviceIntent);
        // Returns Unit right after the start request; whether the service actually comes up is not
        // awaited here.
        return Unit.INSTANCE;
    }

}
