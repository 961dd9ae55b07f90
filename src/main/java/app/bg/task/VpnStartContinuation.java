/*
 * Saved frame for VPNService.startInternal: attempt, mode, options, state and result persist
 * between suspensions, and each resume re-enters startInternal with this object.
 */
package app.bg.task;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import net.syvavel.app.bg.VPNService;
import net.syvavel.app.service.models.VpnOptions;

public final class VpnStartContinuation extends ContinuationImpl {
    public int attempt;
    public String mode;
    public VpnOptions options;
    public final VPNService service;
    public Object state;
    public Object result;
    public int label;

    public VpnStartContinuation(VPNService service, ContinuationImpl completion) {
        super(completion);
        this.service = service;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Marks the continuation as resumed before re-entering the suspending start.
        this.result = obj;
        // The OR sets only the top bit of label and keeps its lower bits.
        this.label |= 0x80000000;
        return this.service.startInternal(this);
    }
}
