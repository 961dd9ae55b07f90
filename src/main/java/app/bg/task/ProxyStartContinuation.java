/*
 * Saved frame for ProxyService.startInternal: attempt, state, mode and result persist between
 * suspensions, and each resume re-enters startInternal with this object.
 */
package app.bg.task;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import net.syvavel.app.bg.ProxyService;

public final class ProxyStartContinuation extends ContinuationImpl {
    public int attempt;
    public final ProxyService service;
    public Object state;
    public String mode;
    public Object result;
    public int label;

    public ProxyStartContinuation(ProxyService service, ContinuationImpl completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Marks the continuation as resumed before re-entering the suspending start.
        this.result = obj;
        // The OR sets only the top bit of label, so its lower bits are kept.
        this.label |= 0x80000000;
        return this.service.startInternal(this);
    }
}
