package app.bg.task;

import app.util.Results;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import net.syvavel.app.bg.VPNService;

/**
 * Coroutine body that stops the VPN service with stopSelf. create captures only the service, so
 * every launch stops the same instance.
 */
public final class StopVpnService extends SuspendLambda implements Function2 {
    public final VPNService this$0;

    public StopVpnService(VPNService vPNService, Continuation continuation) {
        super(2, continuation);
        this.this$0 = vPNService;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((StopVpnService) create((Continuation) obj2, (CoroutineScope) obj)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Continuation continuation, Object obj) {
        return new StopVpnService(this.this$0, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed resume value is rethrown, and the service is left running.
        Results.throwOnFailure(obj);
        this.this$0.stopSelf();
        return Unit.INSTANCE;
    }
}
